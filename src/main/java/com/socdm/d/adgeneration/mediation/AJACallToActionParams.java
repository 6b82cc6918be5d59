/*
 * Map holding one entry, value, copied from the JSON's link_text string; a missing key throws
 * JSONException.
 */
package com.socdm.d.adgeneration.mediation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AJACallToActionParams extends HashMap {

    AJACallToActionParams(AJAMediation mediation, JSONObject json) throws JSONException {
        put("value", json.getString("link_text"));
    }

}
