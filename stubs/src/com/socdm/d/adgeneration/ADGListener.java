/*
 * Stand-in for the Ad Generation SDK's ad listener (com.socdm.d.adgeneration.ADGListener).
 */
package com.socdm.d.adgeneration;

import com.socdm.d.adgeneration.utils.LogUtils;

public abstract class ADGListener {
    public abstract void onReceiveAd();

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
        LogUtils.d("onFailedToReceiveAd: " + code);
    }
}
