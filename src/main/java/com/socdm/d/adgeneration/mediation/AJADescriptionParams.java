/*
 * Map holding one entry, value, taken from the JSON's description string; getString throws
 * JSONException if it is absent.
 */
package com.socdm.d.adgeneration.mediation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AJADescriptionParams extends HashMap {

    AJADescriptionParams(AJAMediation mediation, JSONObject json) throws JSONException {
        put("value", json.getString("description"));
    }

}
