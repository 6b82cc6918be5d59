/*
 * Stand-in for the Ad Generation SDK's listener of a native-ad mediation (the type of
 * AJAMediation.listener and GunosyAdsMediation.listener): the ad, or that none came.
 */
package com.socdm.d.adgeneration.mediation;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;

public interface MediationListener {
    void onReceiveAd(ADGNativeAd ad);

    void onFailedToReceiveAd();
}
