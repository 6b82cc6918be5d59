/*
 * Stand-in for the Ad Generation SDK's Gunosy Ads native-ad mediation
 * (com.socdm.d.adgeneration.mediation.GunosyAdsMediation), which no registry serves. It requests
 * nothing (no ad server here); parseNativeAd turns a response holding one ad object into an
 * ADGNativeAd through the Gunosy parameter maps; a missing field throws JSONException.
 */
package com.socdm.d.adgeneration.mediation;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;

import org.json.JSONException;
import org.json.JSONObject;

public class GunosyAdsMediation {
    public MediationListener listener;
    public boolean callNativeAdTrackers;

    public static ADGNativeAd parseNativeAd(GunosyAdsMediation mediation, String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        ADGNativeAd ad = new ADGNativeAd(AJAMediation.imptrackers(json));
        ad.setAsset("title", new GunosyTitleParams(mediation, json));
        ad.setAsset("description", new GunosyDescriptionParams(mediation, json));
        ad.setAsset("sponsored", new GunosySponsorParams(mediation, json));
        ad.setAsset("icon", new GunosySmallImageParams(mediation, json));
        ad.setAsset("main", new GunosyBigImageParams(mediation, json));
        return ad;
    }
}
