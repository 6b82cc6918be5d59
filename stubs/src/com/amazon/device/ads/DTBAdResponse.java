/*
 * Plain stand-in for Amazon Publisher Services' bid response (com.amazon.device.ads.DTBAdResponse),
 * which no registry serves; here only the type that ADG.addHeaderBiddingParamsWithAmznAdResponse takes.
 */
package com.amazon.device.ads;

public class DTBAdResponse {
}
