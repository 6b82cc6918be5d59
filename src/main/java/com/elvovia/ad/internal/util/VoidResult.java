/*
 * A Result without a value, returned by ByteChain's seek and read: ok() marks success with no
 * error, and the failed factories wrap an AdError or an ErrorCode.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

public final class VoidResult extends Result<Void> {
    private VoidResult(boolean success, AdError error) {
        super(success, error, null);
    }

    public static VoidResult ok() {
        return new VoidResult(true, null);
    }

    public static VoidResult failed(AdError error) {
        return new VoidResult(false, error);
    }

    public static VoidResult failedWithCode(ErrorCode errorCode) {
        return failed(new AdError(errorCode));
    }
}
