/*
 * Stand-in for the Ad Generation SDK's AJA native-ad mediation
 * (com.socdm.d.adgeneration.mediation.AJAMediation), which no registry serves. It requests
 * nothing (no ad server here); parseNativeAd turns a response {"ads":[{...}]} into an ADGNativeAd
 * through the AJA parameter maps, or null when the response holds no ad.
 */
package com.socdm.d.adgeneration.mediation;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AJAMediation {
    public MediationListener listener;
    public boolean callNativeAdTrackers;

    public static ADGNativeAd parseNativeAd(AJAMediation mediation, String response) throws JSONException {
        JSONArray ads = new JSONObject(response).optJSONArray("ads");
        if (ads == null || ads.length() == 0) {
            return null;
        }
        JSONObject json = ads.getJSONObject(0);
        ADGNativeAd ad = new ADGNativeAd(imptrackers(json));
        ad.setAsset("title", new AJATitleParams(mediation, json));
        ad.setAsset("description", new AJADescriptionParams(mediation, json));
        ad.setAsset("ctatext", new AJACallToActionParams(mediation, json));
        ad.setAsset("icon", new AJASquareImageParams(mediation, json));
        ad.setAsset("main", new AJACardImageParams(mediation, json));
        return ad;
    }

    /** The optional "imptrackers" array of urls. */
    static List<String> imptrackers(JSONObject json) throws JSONException {
        List<String> urls = new ArrayList<>();
        JSONArray array = json.optJSONArray("imptrackers");
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.getString(i));
        }
        return urls;
    }
}
