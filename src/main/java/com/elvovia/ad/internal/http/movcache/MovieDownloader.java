/*
 * Downloads one movie asset into a cache file entry, resuming from a stored byte offset and
 * passing each newly received slice to the registered listeners. The scheduler starts a request
 * through startIfIdle, and the request's callbacks then update shared state under one lock. Those
 * callbacks report range or length headers, data chunks, and the end, cancellation or failure of
 * the request, and each outcome is reported back through onDownloaderUpdated. targetOffset counts
 * the bytes already stored, while downloadedBytes follows the position inside the current response
 * so that overlapping bytes are skipped. When a range ends, another request is chained while some
 * active listener wants more, until the last range marks the entry COMPLETE and the cache is read
 * back. A FAILED download returns to IDLE through the retry callback, and getRetryDelay gives a
 * back-off based on priority.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.MovieAsset;
import com.elvovia.ad.internal.cache.CacheFileEntry;
import com.elvovia.ad.internal.http.DownloadPriority;
import com.elvovia.ad.internal.http.client.MovieRequest;
import com.elvovia.ad.internal.http.client.MovieRequestListener;
import com.elvovia.ad.internal.http.connection.ConnectionProvider;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own cache read callback, request listener and file writer listener, so every
 * callback for this asset arrives on one object.
 */
final class MovieDownloader implements CacheFileEntry.ReadCallback, MovieRequestListener, FileWriter.Listener {
    @NonNull
    final MovieAsset asset;
    @NonNull
    final RetryCallback retryCallback;
    @NonNull
    private final CacheFileEntry movieCache;
    @NonNull
    private final ConnectionProvider connectionProvider;
    @NonNull
    private final MovieDownloadScheduler scheduler;
    private final int rangeSize;
    /**
     * Guards every mutable field; calls out to the writer, the request, the listeners and the
     * scheduler are made after leaving it.
     */
    @NonNull
    final Object lock;
    /**
     * The request in flight, cleared when it is cancelled, fails or completes; cancelRequest reads
     * it to cancel.
     */
    MovieRequest activeRequest;
    /**
     * Opened on the first new byte of a request and closed asynchronously when that request ends.
     */
    private FileWriter writer;
    List<DownloadListener> listeners;
    /**
     * Set when a response reaches the end of the content; onRequestFinished uses it to choose
     * between completing and chaining another request.
     */
    private boolean finished;
    int retryCount;
    /**
     * When true, requests are started with 0 instead of rangeSize as the second argument.
     */
    boolean resuming;
    /**
     * Count of bytes already stored, from the start of the file; the next request starts here.
     */
    int targetOffset;
    /**
     * Absolute position reached in the current response, reset to the range start by
     * onRangeResponse or to 0 by onFullResponse.
     */
    private int downloadedBytes;
    boolean isCached;
    int state;

    /**
     * IDLE waits for the scheduler, REQUESTING has a request in flight, FAILED waits for the retry
     * callback, PAUSED is set by cancellation and errors, and COMPLETE means the file is cached.
     */
    static final class DownloadState {
        public static final int IDLE = 1;
        public static final int REQUESTING = 2;
        public static final int FAILED = 3;
        public static final int COMPLETE = 4;
        public static final int PAUSED = 5;
    }

    MovieDownloader(@NonNull MovieAsset asset, @NonNull CacheFileEntry cacheFileEntry, int initialOffset, @NonNull ConnectionProvider connectionProvider, @NonNull MovieDownloadScheduler scheduler, int rangeSize) {
        this.asset = asset;
        this.movieCache = cacheFileEntry;
        this.connectionProvider = connectionProvider;
        this.scheduler = scheduler;
        this.rangeSize = rangeSize;
        this.lock = new Object();
        this.activeRequest = null;
        this.writer = null;
        this.listeners = new ArrayList<>();
        this.finished = false;
        this.retryCount = 0;
        this.resuming = false;
        this.targetOffset = initialOffset;
        this.isCached = cacheFileEntry.isReady();
        // An entry that is already ready starts as COMPLETE, so startIfIdle never starts a request
        // for it.
        this.state = this.isCached ? DownloadState.COMPLETE : DownloadState.IDLE;
        // Retrying only moves a FAILED download back to IDLE and asks the scheduler to schedule,
        // through resumeAfterDelay.
        this.retryCallback = new RetryCallback() {
            @Override
            public final void retry() {
                MovieDownloader.this.resumeAfterDelay();
            }
        };
    }

    @Override
    public void onReady() {
        // Reached after readAsync in onRequestFinished has read the cache back, so the scheduler
        // learns of the completed entry.
        this.scheduler.onDownloaderUpdated(this);
    }

    @Override
    public void onContentLength(int contentLength) {
        synchronized (this.lock) {
            // For a full-body response, if the stored bytes already reach the content length there
            // is nothing new, so it is marked finished; otherwise the request is cancelled.
            if (this.targetOffset >= contentLength) {
                this.finished = true;
                return;
            }
        }
        cancelRequest();
    }

    @Override
    public void onError2(@NonNull AdError error) {
        // Moves to PAUSED before the scheduler is told.
        markStopped();
        this.scheduler.onDownloaderUpdated(this);
    }

    @Override
    public void onDataReceived(@NonNull byte[] data, int length) {
        int previousOffset;
        FileWriter fileWriter;
        int previousDownloaded;
        List<DownloadListener> currentListeners;
        synchronized (this.lock) {
            previousOffset = this.targetOffset;
            int downloadedBefore = this.downloadedBytes;
            this.downloadedBytes += length;
            // Example: with 1000 bytes stored, a range started at 800 and a 500-byte chunk, the
            // count becomes 1300, so targetOffset becomes 1300, the skip is 200 and 300 bytes are
            // written at position 1000. A chunk that ends at or before the stored offset is
            // dropped whole.
            if (this.downloadedBytes > this.targetOffset) {
                fileWriter = this.writer;
                this.targetOffset = this.downloadedBytes;
                previousDownloaded = downloadedBefore;
                currentListeners = this.listeners;
            } else {
                return;
            }
        }
        // The writer opens at previousOffset, the position of the first byte not yet stored; if it
        // cannot be opened the request is cancelled.
        if (fileWriter == null) {
            Result<FileWriter> writerResult = this.movieCache.openWriter(previousOffset, this);
            if (!writerResult.success) {
                cancelRequest();
                return;
            }
            fileWriter = writerResult.value;
            synchronized (this.lock) {
                this.writer = fileWriter;
            }
        }
        // Skip the part of the chunk that is already stored.
        int skip = previousOffset - previousDownloaded;
        int writeLength = length - skip;
        fileWriter.write(data, skip, writeLength);
        // Each listener gets the same new slice along with its absolute file position.
        for (DownloadListener listener : currentListeners) {
            listener.onDataReceived(data, skip, writeLength, previousOffset);
        }
    }

    @Override
    public void onError(@NonNull AdError error) {
        // Cancels, which leaves the download PAUSED.
        cancelRequest();
    }

    @Override
    public void onFullResponse() {
        synchronized (this.lock) {
            // A full body starts at byte 0, so counting restarts there and this response is
            // treated as the last one.
            this.finished = true;
            this.downloadedBytes = 0;
        }
    }

    @Override
    public void onRequestCancelled() {
        FileWriter fileWriter;
        synchronized (this.lock) {
            this.activeRequest = null;
            fileWriter = this.writer;
            this.writer = null;
            // Only REQUESTING falls back to IDLE; the PAUSED state set by cancelRequest stays, so
            // startIfIdle will not restart it.
            if (this.state == DownloadState.REQUESTING) {
                this.state = DownloadState.IDLE;
            }
        }
        if (fileWriter != null) {
            fileWriter.closeAsync();
        }
        this.scheduler.onDownloaderUpdated(this);
    }

    @Override
    public void onRequestFailed(@NonNull AdError error) {
        FileWriter fileWriter;
        synchronized (this.lock) {
            this.activeRequest = null;
            fileWriter = this.writer;
            this.writer = null;
            // A lost connection is retried; a response that cannot be used stops the download.
            if (this.state == DownloadState.REQUESTING && error.code == ErrorCode.MOVIE_REQUEST_CONNECTION_ERROR) {
                this.state = DownloadState.FAILED;
            } else {
                this.state = DownloadState.PAUSED;
            }
        }
        if (fileWriter != null) {
            fileWriter.closeAsync();
        }
        this.scheduler.onDownloaderUpdated(this);
    }

    @Override
    public void onRequestFinished() {
        FileWriter fileWriter;
        int offset;
        boolean wasFinished;
        boolean wasResuming;
        List<DownloadListener> currentListeners;
        List<DownloadListener> completedListeners;
        synchronized (this.lock) {
            // Returns early when cancellation or a failure has already moved the state away from
            // REQUESTING.
            if (this.state != DownloadState.REQUESTING) {
                return;
            }
            FileWriter writerSnapshot = this.writer;
            int offsetSnapshot = this.targetOffset;
            boolean finishedSnapshot = this.finished;
            boolean resumingSnapshot = this.resuming;
            List<DownloadListener> listenerSnapshot = this.listeners;
            // On the last range, the download is marked COMPLETE and cached. After the listeners
            // are told, the cache is read back, and onReady then notifies the scheduler.
            if (this.finished) {
                this.state = DownloadState.COMPLETE;
                this.isCached = true;
                this.activeRequest = null;
                this.writer = null;
                fileWriter = writerSnapshot;
                offset = offsetSnapshot;
                wasFinished = finishedSnapshot;
                wasResuming = resumingSnapshot;
                currentListeners = listenerSnapshot;
                completedListeners = listenerSnapshot;
            } else {
                fileWriter = writerSnapshot;
                offset = offsetSnapshot;
                wasFinished = finishedSnapshot;
                wasResuming = resumingSnapshot;
                currentListeners = listenerSnapshot;
                completedListeners = listenerSnapshot;
            }
        }
        // On completion the writer is closed and the listeners are told before the cache is read
        // back.
        if (wasFinished) {
            if (fileWriter != null) {
                fileWriter.closeAsync();
            }
            for (DownloadListener listener : completedListeners) {
                listener.onDownloadCompleted();
            }
            this.movieCache.readAsync(this);
            return;
        }
        // Keep downloading only while some active listener still wants the data.
        boolean shouldContinue = false;
        // Looks for the first listener that is active and still wants data from offset.
        Iterator<DownloadListener> iterator = currentListeners.iterator();
        while (true) {
            if (iterator.hasNext()) {
                DownloadListener listener = iterator.next();
                if (listener.isActive() && listener.shouldContinue(offset)) {
                    shouldContinue = true;
                    break;
                }
            } else {
                break;
            }
        }
        if (shouldContinue) {
            // Chains the next request from the stored offset, and the state stays REQUESTING.
            MovieRequest request = new MovieRequest(this.asset, this, this.connectionProvider);
            synchronized (this.lock) {
                this.activeRequest = request;
            }
            request.start(offset, !wasResuming ? this.rangeSize : 0);
            return;
        }
        synchronized (this.lock) {
            // When no listener wants more, the download becomes FAILED and waits for the retry
            // callback.
            this.state = DownloadState.FAILED;
            this.activeRequest = null;
            this.writer = null;
        }
        if (fileWriter != null) {
            fileWriter.closeAsync();
        }
        for (DownloadListener listener : currentListeners) {
            listener.onDownloadFailed();
        }
        this.scheduler.onDownloaderUpdated(this);
    }

    @Override
    public void onRangeResponse(int start, int end, int total) {
        AdError discontinuityError;
        synchronized (this.lock) {
            // Example: with 1000 bytes stored, a range starting at 1200 would leave bytes 1000 to
            // 1199 missing, so the request is cancelled.
            discontinuityError = this.targetOffset < start ? new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_DISCONTINUOUS_RESPONSE_DATA) : null;
            // The last range ends right before the total length.
            boolean lastRange = end + 1 == total;
            this.finished = lastRange;
            // Example: a range of bytes 500 to 999 out of 2000 is not the last, and counting
            // restarts at 500.
            this.downloadedBytes = start;
        }
        if (discontinuityError != null) {
            cancelRequest();
        }
    }

    /**
     * Inactive listeners are ignored, and an empty list, or one with no active listener, yields
     * DEFAULT.
     */
    private static DownloadPriority highestActivePriority(List<DownloadListener> list) {
        DownloadPriority priority = DownloadPriority.DEFAULT;
        for (DownloadListener listener : list) {
            if (listener.isActive() && DownloadPriority.compare(priority, listener.getPriority()) < 0) {
                priority = listener.getPriority();
            }
        }
        return priority;
    }

    private void cancelRequest() {
        // The state is set to PAUSED before cancelling, so onRequestCancelled leaves it PAUSED and
        // onRequestFinished returns early.
        markStopped();
        MovieRequest request;
        synchronized (this.lock) {
            request = this.activeRequest;
        }
        if (request != null) {
            request.cancel();
        }
    }

    private void markStopped() {
        synchronized (this.lock) {
            this.state = DownloadState.PAUSED;
        }
    }

    final DownloadPriority getBestPriority() {
        List<DownloadListener> list;
        synchronized (this.lock) {
            list = this.listeners;
        }
        return highestActivePriority(list);
    }

    final boolean hasActiveListener() {
        List<DownloadListener> list;
        synchronized (this.lock) {
            // A completed download never reports an active listener.
            if (this.state == DownloadState.COMPLETE) {
                return false;
            }
            list = this.listeners;
        }
        for (DownloadListener listener : list) {
            if (listener.isActive()) {
                return true;
            }
        }
        return false;
    }

    final boolean isStopped() {
        synchronized (this.lock) {
            return this.state == DownloadState.PAUSED;
        }
    }

    final boolean isIdle() {
        synchronized (this.lock) {
            return this.state == DownloadState.IDLE;
        }
    }

    final boolean startIfIdle() {
        int offset;
        boolean wasResuming;
        synchronized (this.lock) {
            if (this.state != DownloadState.IDLE) {
                return false;
            }
            offset = this.targetOffset;
            wasResuming = this.resuming;
        }
        MovieRequest request = new MovieRequest(this.asset, this, this.connectionProvider);
        // The request is built outside the lock, then recorded together with the REQUESTING state.
        synchronized (this.lock) {
            this.state = DownloadState.REQUESTING;
            this.activeRequest = request;
        }
        request.start(offset, !wasResuming ? this.rangeSize : 0);
        return true;
    }

    final long getRetryDelay() {
        List<DownloadListener> list;
        int retries;
        synchronized (this.lock) {
            list = this.listeners;
            retries = this.retryCount;
        }
        // 15000 ms applies to any priority other than PLAYING and LOADED.
        long delay = 15000L;
        switch (highestActivePriority(list)) {
            case PLAYING:
                delay = 200L;
                break;
            case LOADED:
                delay = 1000L;
                break;
            default:
                break;
        }
        // Exponential back-off, capped at 2^10 times the base delay.
        return delay << Math.min(retries, 10);
    }

    final void resumeAfterDelay() {
        synchronized (this.lock) {
            // Only a FAILED download moves back to IDLE; other states are left unchanged and no
            // scheduling is requested.
            if (this.state != DownloadState.FAILED) {
                return;
            }
            this.state = DownloadState.IDLE;
        }
        this.scheduler.schedule();
    }
}
