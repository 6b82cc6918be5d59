package com.elvovia.ad.internal.http.client;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

/**
 * Events of one MovieRequest, on its thread. First one of onRangeResponse (206), onFullResponse
 * (200) or onContentLength (416: the range starts at or past the end), then the data, then one of
 * onRequestFinished, onRequestCancelled or onRequestFailed.
 */
public interface MovieRequestListener {
    void onContentLength(int contentLength);

    void onRangeResponse(int start, int end, int total);

    void onFullResponse();

    void onDataReceived(@NonNull byte[] data, int length);

    void onRequestFinished();

    void onRequestCancelled();

    void onRequestFailed(@NonNull AdError error);
}
