/*
 * Map describing a card image: a fixed width of 576, a height of 304, and the URL from the JSON's
 * required img_card string.
 */
package com.socdm.d.adgeneration.mediation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AJACardImageParams extends HashMap {

    AJACardImageParams(AJAMediation mediation, JSONObject json) throws JSONException {
        put("w", 576);
        put("h", 304);
        put("url", json.getString("img_card"));
    }

}
