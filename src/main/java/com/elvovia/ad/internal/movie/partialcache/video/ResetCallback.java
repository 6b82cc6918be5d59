/*
 * Unlike FlushCallback, which requeues the samples already sent, this replaces the sample queue
 * with an empty one that has the same maxBufferUs. onReset runs even when there is no codec.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.StateCallback;

/** Flushes the codec and drops all queued samples. */
public final class ResetCallback implements StateCallback {
    final Runnable onReset;

    public ResetCallback(VideoDecoder decoder, Runnable onReset) {
        this.onReset = onReset;
    }

    @Override
    public final void invoke(Object obj) {
        DecodeState state = (DecodeState)obj;
        if (state.codec != null) {
            state.codec.codec.flush();
            state.pendingOutputs.clear();
            // inputEnded and the timestamps are left unchanged. Only the queued samples are
            // dropped.
            state.sampleQueue = new SampleQueue(state.sampleQueue.maxBufferUs);
        }
        onReset.run();
    }
}
