/*
 * Runs on the decoder's handler thread against the shared DecodeState and picks one job in
 * priority order: a pending seek, then a pending drain, then feeding the codec. The seek branch
 * repeats SeekCallback's loop, so a seek that gave up after its retries resumes here. The drain
 * branch mirrors SetDrainCallback. Each call returns after bounded work and leaves further
 * progress to later invocations.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec.BufferInfo;

import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;

/** Drives the decoder: continues a pending seek or drain, or else feeds input. */
public final class DriveCallback implements StateCallback {
    final VideoDecoder decoder;

    public DriveCallback(VideoDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public final void invoke(Object obj) {
        DecodeState state = (DecodeState)obj;
        if (state.codec == null) {
            // The codec may already be released when this arrives.
            return;
        }
        // A non-null seekCallback means a seek was started and no frame at or after its target has
        // been rendered yet.
        if (state.seekCallback != null) {
            // Counts consecutive empty output polls. Feeding an input or dropping an early frame
            // resets it to zero.
            int outRetry = 0;
            while (true) {
                boolean fed = false;
                if (state.sampleQueue.hasInput()) {
                    fed = VideoDecoder.feedCodecInput(state);
                    if (fed) {
                        outRetry = 0;
                    }
                } else if (!state.inputEnded) {
                    final MediaSample sample = decoder.sampleSource.nextSample();
                    if (sample != null) {
                        state.sampleQueue.enqueue(sample);
                        fed = true;
                        if (sample.endOfStream) {
                            state.inputEnded = true;
                        }
                    }
                }
                // Output is polled only when no input could be fed or fetched, so input is pushed
                // as fast as the codec accepts it.
                if (!fed) {
                    final BufferInfo info = new BufferInfo();
                    final int outputIndex = state.codec.dequeueOutput(info, 10 * 1000);
                    // Each poll waits up to 10 ms (10 * 1000 µs). After six empty polls in a row
                    // the seek stays pending and the method returns, so a stall costs about 60 ms
                    // per call.
                    if (outputIndex < 0) {
                        if (outRetry < 5) {
                            ++outRetry;
                            continue;
                        }
                        return;
                    } else {
                        // Frames before the target are decoded but discarded. For example, with a
                        // target of 5000000 µs, a frame at 4960000 is released without rendering.
                        if (info.presentationTimeUs < state.targetTimeUs) {
                            state.codec.releaseOutput(outputIndex, false);
                            state.sampleQueue.releaseUpTo(info.presentationTimeUs);
                            outRetry = 0;
                            continue;
                        }
                        // The first frame at or after the target is rendered. The clock then jumps
                        // to that frame before the seek callback runs.
                        state.codec.releaseOutput(outputIndex, true);
                        state.outputTimeUs = info.presentationTimeUs;
                        state.lastOutputTimeUs = state.outputTimeUs;
                        state.sampleQueue.releaseUpTo(state.outputTimeUs);
                        state.clockUs = state.outputTimeUs;
                        VideoDecoder.runSeekCallback(state);
                        return;
                    }
                }
            }
        }
        // A drain only refills the queue and returns without feeding the codec. It completes once
        // input has ended or the queued span exceeds maxBufferUs.
        if (state.drainCallback != null) {
            decoder.queueSamples(state);
            if (state.inputEnded || state.sampleQueue.isFull()) {
                state.drainCallback.run();
                state.drainCallback = null;
            }
            return;
        }
        decoder.feedDecoder(state);
    }
}
