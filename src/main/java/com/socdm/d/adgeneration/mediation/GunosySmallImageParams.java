/*
 * Map describing a small image: a fixed 160 by 160 size and the URL from the JSON's small_image
 * string.
 */
package com.socdm.d.adgeneration.mediation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class GunosySmallImageParams extends HashMap {

    GunosySmallImageParams(GunosyAdsMediation mediation, JSONObject json) throws JSONException {
        put("w", 160);
        put("h", 160);
        put("url", json.getString("small_image"));
    }

}
