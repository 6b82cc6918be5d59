package com.elvovia.ad.internal.http.movcache;

/**
 * Lets a stopped download go on.
 */
public interface RetryCallback {
    void retry();
}
