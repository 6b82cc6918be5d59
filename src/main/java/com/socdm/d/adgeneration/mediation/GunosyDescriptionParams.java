/*
 * Map holding one value entry taken from the JSON's content string; a missing key throws
 * JSONException.
 */
package com.socdm.d.adgeneration.mediation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class GunosyDescriptionParams extends HashMap {

    GunosyDescriptionParams(GunosyAdsMediation mediation, JSONObject json) throws JSONException {
        put("value", json.getString("content"));
    }

}
