/*
 * Handles the asynchronous result of a Gunosy ad request. A non-empty response string is parsed
 * into a native ad and handed to the mediation's listener. Its impression trackers are then called
 * when the mediation enables them. Error callbacks, null or empty responses and JSON failures each
 * end in onFailedToReceiveAd.
 */
package com.socdm.d.adgeneration.mediation;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;
import com.socdm.d.adgeneration.utils.AsyncTaskListener;
import com.socdm.d.adgeneration.utils.LogUtils;

import org.json.JSONException;

class GunosyResponseListener implements AsyncTaskListener {

    final GunosyAdsMediation mediation;

    GunosyResponseListener(GunosyAdsMediation mediation) {
        this.mediation = mediation;
    }

    @Override
    public void onSuccess(Object result) {
        handleResponse((String)result);
    }

    @Override
    public void onError(Exception exception) {
        LogUtils.d(exception.getMessage());
        mediation.listener.onFailedToReceiveAd();
    }

    public void handleResponse(String response){
        if(response == null || response.equals("")) {
            LogUtils.d("result is null");
        }
        else {
            try {
                ADGNativeAd ad = GunosyAdsMediation.parseNativeAd(mediation, response);
                //成功
                mediation.listener.onReceiveAd(ad);
                if (mediation.callNativeAdTrackers) {
                    ADGNativeAd.callTrackers(ad.getImptrackers(), true);
                }
                // Returning here skips the shared failure call below, which the empty-response and
                // JSON-error paths both fall through to.
                return;
            } catch (JSONException e) {
                LogUtils.d(e.getMessage());
                e.printStackTrace();
            }
        }
        mediation.listener.onFailedToReceiveAd();
    }

}
