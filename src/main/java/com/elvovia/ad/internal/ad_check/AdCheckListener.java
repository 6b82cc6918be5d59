package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;

/**
 * Receives the result of one ad check, or an error code.
 */
public interface AdCheckListener {
    void onAdCheckResult(@NonNull AdCheckResult result);
    void onError(ErrorCode code);
}
