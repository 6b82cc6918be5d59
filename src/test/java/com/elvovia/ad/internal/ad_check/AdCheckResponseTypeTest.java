/*
 * Checks fromCode for the three known codes. Code 4 must throw an InternalException that carries
 * the unknown-type error code.
 */
package com.elvovia.ad.internal.ad_check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.InternalException;

import org.junit.Test;

/** The ad server's check code: 1, 2 and 3 name what to show; anything else is refused. */
public class AdCheckResponseTypeTest {
    @Test
    public void codesMapToTypesAndUnknownCodesAreRefused() throws Exception {
        assertEquals(AdCheckResponseType.SHOW_NEW_AD, AdCheckResponseType.fromCode(1));
        assertEquals(AdCheckResponseType.SHOW_CACHED_AD, AdCheckResponseType.fromCode(2));
        assertEquals(AdCheckResponseType.NOT_SHOW, AdCheckResponseType.fromCode(3));
        try {
            AdCheckResponseType.fromCode(4);
            fail();
        } catch (InternalException e) {
            assertEquals(ErrorCode.ENUM_UNKNOWN_AD_CHECK_RESPONSE_TYPE, e.code);
            // The rejected code itself is kept in the exception's value field.
            assertEquals(4, e.value);
        }
    }
}
