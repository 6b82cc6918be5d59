package com.elvovia.ad.internal.ad_check;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.InternalException;

public enum AdCheckResponseType {
    SHOW_NEW_AD(1),
    SHOW_CACHED_AD(2),
    NOT_SHOW(3);

    public final int code;

    AdCheckResponseType(int code) {
        this.code = code;
    }

    /**
     * Maps a numeric code back to its type. Any value other than 1, 2 or 3 throws
     * InternalException.
     */
    public static AdCheckResponseType fromCode(int value) throws InternalException {
        for (AdCheckResponseType type: AdCheckResponseType.values()) {
            if (type.code == value) {
                return type;
            }
        }
        throw new InternalException(ErrorCode.ENUM_UNKNOWN_AD_CHECK_RESPONSE_TYPE, value);
    }

}
