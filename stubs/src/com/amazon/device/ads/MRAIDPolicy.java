/*
 * Plain stand-in for Amazon Publisher Services' MRAID policy, com.amazon.device.ads.MRAIDPolicy.
 * The SDK is not served on Maven Central.
 */
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
