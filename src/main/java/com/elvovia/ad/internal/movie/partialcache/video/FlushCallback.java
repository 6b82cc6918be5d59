/*
 * Flushes the codec, discarding its buffered input and output and the pending output indices, then
 * runs onFlushed, even when there is no codec.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;

public final class FlushCallback implements StateCallback {
    final Runnable onFlushed;

    public FlushCallback(VideoDecoder decoder, Runnable onFlushed) {
        this.onFlushed = onFlushed;
    }

    @Override
    public final void invoke(Object obj) {
        DecodeState state = (DecodeState)obj;
        if (state.codec != null) {
            state.codec.codec.flush();
            state.pendingOutputs.clear();
            final SampleQueue sampleQueue = state.sampleQueue;
            // Move the samples sent to the codec back to the head of the input queue.
            while (!sampleQueue.outputQueue.isEmpty()) {
                MediaSample sample = sampleQueue.outputQueue.pollLast();
                sampleQueue.inputQueue.addFirst(sample);
            }
        }
        onFlushed.run();
    }
}
