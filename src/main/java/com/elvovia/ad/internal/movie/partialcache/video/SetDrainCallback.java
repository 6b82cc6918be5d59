/*
 * Registers onDrained and fills the sample queue from the source. If input has ended or the queue
 * is full, it runs and clears the callback at once. Otherwise DriveCallback keeps refilling and
 * runs it later.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.StateCallback;

public final class SetDrainCallback implements StateCallback {
    final VideoDecoder decoder;
    final Runnable onDrained;

    public SetDrainCallback(VideoDecoder decoder, Runnable onDrained) {
        this.decoder = decoder;
        this.onDrained = onDrained;
    }

    @Override
    public final void invoke(Object obj) {
        DecodeState state = (DecodeState)obj;
        state.drainCallback = onDrained;
        decoder.queueSamples(state);
        if (state.inputEnded || state.sampleQueue.isFull()) {
            state.drainCallback.run();
            state.drainCallback = null;
        }
    }
}
