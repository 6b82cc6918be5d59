package com.elvovia.ad.internal.http.movcache;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdSession;
import com.elvovia.ad.internal.ad.MovieAsset;
import com.elvovia.ad.internal.cache.CacheFileEntry;
import com.elvovia.ad.internal.http.DownloadPriority;
import com.elvovia.ad.internal.http.connection.ConnectionProvider;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one MovieDownloader per cached movie and runs one download at a time: the one whose
 * active listeners have the highest priority. A download that its listeners stopped is retried
 * after its back-off delay (at once if a listener is waiting for data), or when a new listener
 * joins it; one stopped by an error is reported to its listeners as failed.
 */
public final class MovieDownloadScheduler {
    @NonNull
    private final ConnectionProvider connectionProvider;
    @NonNull
    private final Handler handler;
    private final int rangeSize;
    private final Object lock = new Object();
    private final Map<String, MovieDownloader> downloaders = new HashMap<>();

    public MovieDownloadScheduler(@NonNull ConnectionProvider connectionProvider, @NonNull Handler handler, int rangeSize) {
        this.connectionProvider = connectionProvider;
        this.handler = handler;
        this.rangeSize = rangeSize;
    }

    /**
     * Downloads the movie into entry, going on from the bytes already cached, for as long as
     * session is active and downloadHandler (held weakly) wants more.
     */
    public void download(@NonNull MovieAsset asset, @NonNull CacheFileEntry entry, @NonNull AdSession session, @NonNull ProgressiveDownloadHandler downloadHandler) {
        MovieDownloader downloader;
        synchronized (lock) {
            downloader = downloaders.get(entry.key);
            // A downloader stopped by an error never starts again; a new one takes its place.
            if (downloader == null || downloader.isStopped()) {
                Result<Integer> size = entry.getFileSize();
                downloader = new MovieDownloader(asset, entry, size.success ? size.value : 0, connectionProvider, this, rangeSize);
                downloaders.put(entry.key, downloader);
            }
        }
        DownloadListener listener = new WeakDownloadListener(session, downloadHandler);
        boolean complete;
        synchronized (downloader.lock) {
            // The downloader reads its list outside the lock, so the list is replaced, not changed.
            List<DownloadListener> listeners = new ArrayList<>(downloader.listeners);
            listeners.add(listener);
            downloader.listeners = listeners;
            complete = downloader.state == MovieDownloader.DownloadState.COMPLETE;
        }
        if (complete) {
            listener.onDownloadCompleted();
        }
        // A download that earlier listeners left (FAILED) starts again for the new one.
        downloader.resumeAfterDelay();
        schedule();
    }

    void onDownloaderUpdated(@NonNull final MovieDownloader downloader) {
        int state;
        int position;
        List<DownloadListener> listeners;
        synchronized (downloader.lock) {
            state = downloader.state;
            position = downloader.targetOffset;
            listeners = downloader.listeners;
        }
        // A downloader stopped by an error (PAUSED) never goes on: its listeners are told.
        if (state == MovieDownloader.DownloadState.PAUSED) {
            for (DownloadListener listener : listeners) {
                listener.onDownloadFailed();
            }
        }
        if (state == MovieDownloader.DownloadState.FAILED && downloader.hasActiveListener()) {
            boolean waiting = false;
            for (DownloadListener listener : listeners) {
                waiting |= listener.isActive() && listener.isWaitingForData();
            }
            long delay = waiting ? 0 : downloader.getRetryDelay();
            synchronized (downloader.lock) {
                downloader.retryCount++;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloader.retryCallback.retry();
                }
            }, delay);
            for (DownloadListener listener : listeners) {
                if (listener.isActive()) {
                    listener.onRetryRequested(position, waiting, downloader.retryCallback, true);
                }
            }
        }
        schedule();
    }

    void schedule() {
        List<MovieDownloader> list;
        synchronized (lock) {
            list = new ArrayList<>(downloaders.values());
        }
        MovieDownloader best = null;
        for (MovieDownloader downloader : list) {
            synchronized (downloader.lock) {
                if (downloader.state == MovieDownloader.DownloadState.REQUESTING) {
                    return;
                }
            }
            if (downloader.isIdle() && downloader.hasActiveListener()
                    && (best == null || DownloadPriority.compare(best.getBestPriority(), downloader.getBestPriority()) < 0)) {
                best = downloader;
            }
        }
        if (best != null) {
            best.startIfIdle();
        }
    }
}
