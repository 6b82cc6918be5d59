package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

/**
 * What identifies an ad's creative; ccid is the creative id.
 */
public final class AdInfo {
    @NonNull
    private final String ccid;

    public AdInfo(@NonNull String ccid) {
        this.ccid = ccid;
    }

    @NonNull
    public String getCcid() {
        return ccid;
    }
}
