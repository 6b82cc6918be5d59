/*
 * Stand-in for the Ad Generation SDK's interstitial listener
 * (com.socdm.d.adgeneration.interstitial.ADGInterstitialListener).
 */
package com.socdm.d.adgeneration.interstitial;

import com.socdm.d.adgeneration.ADGListener;

public abstract class ADGInterstitialListener extends ADGListener {
    public void onCloseInterstitial() {
    }
}
