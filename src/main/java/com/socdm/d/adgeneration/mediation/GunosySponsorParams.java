/*
 * Map holding one value entry copied from the JSON's pr_sponsor_text string; absence throws
 * JSONException.
 */
package com.socdm.d.adgeneration.mediation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class GunosySponsorParams extends HashMap {

    GunosySponsorParams(GunosyAdsMediation mediation, JSONObject json) throws JSONException {
        put("value", json.getString("pr_sponsor_text"));
    }

}
