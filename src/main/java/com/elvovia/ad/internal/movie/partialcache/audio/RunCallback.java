/*
 * Runs the task when invoked and ignores the decoder state it is given.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.StateCallback;

public final class RunCallback implements StateCallback {
    final Runnable task;
    public RunCallback(AudioDecoder audioDecoder, Runnable runnable) {
        task = runnable;
    }
    @Override
    public final void invoke(Object obj) {
        task.run();
    }
}
