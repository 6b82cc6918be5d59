/*
 * Map describing a square image: a fixed width and height of 300 plus the URL from the JSON's
 * img_square string.
 */
package com.socdm.d.adgeneration.mediation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AJASquareImageParams extends HashMap {

    AJASquareImageParams(AJAMediation mediation, JSONObject json) throws JSONException {
        put("w", 300);
        put("h", 300);
        put("url", json.getString("img_square"));
    }

}
