/*
 * Map holding a single text entry copied from the JSON's title string; a missing key throws
 * JSONException.
 */
package com.socdm.d.adgeneration.mediation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class GunosyTitleParams extends HashMap {

    GunosyTitleParams(GunosyAdsMediation mediation, JSONObject json) throws JSONException {
        put("text", json.getString("title"));
    }

}
