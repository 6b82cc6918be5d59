package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

/**
 * The player side of a progressive movie download: gets each new chunk at its file position,
 * says whether it wants more, and may call the RetryCallback at once when it needs data.
 */
public interface ProgressiveDownloadHandler {
    void onDownloadFailed();

    void onDownloadCompleted();

    void onDataReceived(byte[] data, int offset, int length, int position);

    boolean shouldContinue();

    void onRetryRequested(int position, boolean immediate, @NonNull RetryCallback callback, boolean resumable);
}
