/*
 * Plain stand-in for the Ad Generation SDK's interstitial
 * (com.socdm.d.adgeneration.interstitial.ADGInterstitial), which no registry serves: no ad ever
 * fills. preload() reports NO_AD to the listener on the main looper; show() has nothing to show.
 */
package com.socdm.d.adgeneration.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.utils.LogUtils;

public class ADGInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String locationId;
    private ADGInterstitialListener listener;

    public ADGInterstitial(Context context) {
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdListener(ADGInterstitialListener listener) {
        this.listener = listener;
    }

    public void preload() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("no interstitial for location " + locationId);
                if (listener != null) {
                    listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
                }
            }
        });
    }

    /** Nothing was loaded, so nothing is shown. */
    public void show() {
    }
}
