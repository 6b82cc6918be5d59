package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.http.DownloadPriority;

/**
 * One party that wants a movie download: it gets the new bytes and the outcome, and tells how
 * much more it wants and how urgently.
 */
interface DownloadListener {
    void onDownloadFailed();

    void onDownloadCompleted();

    void onDataReceived(byte[] data, int offset, int length, int position);

    boolean isActive();

    boolean isWaitingForData();

    @NonNull
    DownloadPriority getPriority();

    boolean shouldContinue(int offset);

    void onRetryRequested(int position, boolean immediate, @NonNull RetryCallback callback, boolean resumable);
}
