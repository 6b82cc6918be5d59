/*
 * Plain stand-in for the Five ad network's AdMob custom event adapter,
 * com.elvovia.dfpfivecustomevent.DfpFiveCustomEventAdapter. Not served on Maven Central.
 * Five never fills here: every banner request gets onAdFailedToLoad(NO_FILL).
 */
package com.elvovia.dfpfivecustomevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class DfpFiveCustomEventAdapter implements CustomEventBanner {
    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                                AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
