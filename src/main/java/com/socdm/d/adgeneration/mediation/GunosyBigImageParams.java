/*
 * Map describing a large image: a fixed width of 600, a height of 360, and the URL from the JSON's
 * big_image string.
 */
package com.socdm.d.adgeneration.mediation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class GunosyBigImageParams extends HashMap {

    GunosyBigImageParams(GunosyAdsMediation mediation, JSONObject json) throws JSONException {
        put("w", 600);
        put("h", 360);
        put("url", json.getString("big_image"));
    }

}
