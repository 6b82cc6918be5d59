/*
 * Plain stand-in for Amazon Publisher Services' bid response, com.amazon.device.ads.DTBAdResponse.
 * The SDK is not served on Maven Central. No bid is ever made here, so none of these is created.
 */
package com.amazon.device.ads;

public class DTBAdResponse {
}
