package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdInfo;

/**
 * Outcome of an ad check. ad and adInfo may be null, so check them before use.
 */
public final class AdCheckResult {

    @NonNull
    public final AdCheckResponseType type;

    @Nullable
    public final Ad ad;

    @Nullable
    public final AdInfo adInfo;

    public AdCheckResult(
            @NonNull AdCheckResponseType type, @Nullable Ad ad, @Nullable AdInfo adInfo) {
        this.type = type;
        this.ad = ad;
        this.adInfo = adInfo;
    }
}
