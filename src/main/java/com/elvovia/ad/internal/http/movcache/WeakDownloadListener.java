/*
 * Adapts a ProgressiveDownloadHandler to the DownloadListener interface while holding it only
 * through a weak reference, so the listener does not keep the handler reachable. Once the handler
 * is collected, its callbacks are dropped and shouldContinue reports false. Activity, data
 * readiness and priority come from an AdLoadState built with the session and PLAYING priority.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdSession;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.http.AdLoadState;
import com.elvovia.ad.internal.http.DownloadPriority;

import java.lang.ref.WeakReference;

final class WeakDownloadListener implements DownloadListener {
    /**
     * Each callback reads this reference again and does nothing once the reference returns null.
     */
    private final WeakReference<ProgressiveDownloadHandler> handlerRef;
    private final AdLoadState loadState;

    WeakDownloadListener(AdSession session, ProgressiveDownloadHandler handler) {
        this.loadState = new AdLoadState(null, session, DownloadPriority.PLAYING);
        this.handlerRef = new WeakReference<>(handler);
    }

    @Override
    public final void onDownloadFailed() {
        ProgressiveDownloadHandler handler = this.handlerRef.get();
        if (handler != null) {
            handler.onDownloadFailed();
        }
    }

    @Override
    public final void onDownloadCompleted() {
        ProgressiveDownloadHandler handler = this.handlerRef.get();
        if (handler != null) {
            handler.onDownloadCompleted();
        }
    }

    @Override
    public final void onDataReceived(byte[] data, int offset, int length, int position) {
        ProgressiveDownloadHandler handler = this.handlerRef.get();
        if (handler != null) {
            handler.onDataReceived(data, offset, length, position);
        }
    }

    @Override
    public final boolean isActive() {
        return this.loadState.isActive();
    }

    @Override
    public final boolean isWaitingForData() {
        AdResource resource = this.loadState.getResource();
        // True only when a resource exists, the load state is active and the resource's data is
        // not yet ready.
        return resource != null && this.loadState.isActive() && !resource.isDataReady();
    }

    @Override
    @NonNull
    public final DownloadPriority getPriority() {
        return this.loadState.priority;
    }

    @Override
    public final boolean shouldContinue(int offset) {
        ProgressiveDownloadHandler handler = this.handlerRef.get();
        if (handler != null) {
            return handler.shouldContinue();
        }
        return false;
    }

    @Override
    public final void onRetryRequested(int position, boolean immediate, @NonNull RetryCallback callback, boolean resumable) {
        ProgressiveDownloadHandler handler = this.handlerRef.get();
        if (handler != null) {
            handler.onRetryRequested(position, immediate, callback, resumable);
        }
    }
}
