/*
 * Stand-in for the Ad Generation SDK's constants (com.socdm.d.adgeneration.ADGConsts): the error
 * codes that a failed ad load reports.
 */
package com.socdm.d.adgeneration;

public final class ADGConsts {
    private ADGConsts() {
    }

    public enum ADGErrorCode { NO_AD, NEED_CONNECTION, EXCEED_LIMIT }
}
