/*
 * Handles the result of an asynchronous AJA ad request and reports it to the mediation's listener.
 * A non-empty response string is parsed into a native ad and passed to onReceiveAd. After that,
 * its impression trackers are called if the mediation enables them. Error callbacks, null or empty
 * responses, a null parse result and JSON failures each end in onFailedToReceiveAd.
 */
package com.socdm.d.adgeneration.mediation;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;
import com.socdm.d.adgeneration.utils.AsyncTaskListener;
import com.socdm.d.adgeneration.utils.LogUtils;

import org.json.JSONException;

class AJAResponseListener implements AsyncTaskListener {

    final AJAMediation mediation;

    AJAResponseListener(AJAMediation mediation) {
        this.mediation = mediation;
    }

    @Override
    public void onSuccess(Object result) {
        // The result is cast to String, so a result of any other type throws ClassCastException
        // here.
        handleResponse((String) result);
    }

    @Override
    public void onError(Exception exception) {
        LogUtils.d(exception.getMessage());
        mediation.listener.onFailedToReceiveAd();
    }

    public void handleResponse(String response) {
        if (response == null || response.equals("")) {
            LogUtils.w("ad not found.");
            mediation.listener.onFailedToReceiveAd();
            return;
        }

        try {
            ADGNativeAd ad = AJAMediation.parseNativeAd(mediation, response);
            if (ad == null) {
                LogUtils.w("ad not found.");
                mediation.listener.onFailedToReceiveAd();
                return;
            }

            mediation.listener.onReceiveAd(ad);
            // Trackers fire only after the listener has been handed the ad.
            if (mediation.callNativeAdTrackers) {
                ADGNativeAd.callTrackers(ad.getImptrackers(), false);
            }
        } catch (JSONException e) {
            LogUtils.d(e.getMessage());
            e.printStackTrace();
            mediation.listener.onFailedToReceiveAd();
        }
    }

}
