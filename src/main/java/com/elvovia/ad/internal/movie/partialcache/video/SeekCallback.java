/*
 * Starts a seek on the decoder thread. It records the target time and completion callback in
 * DecodeState, then alternates feeding input and polling output until a frame at or after the
 * target is rendered. Earlier frames are decoded and dropped. With no codec, the callback runs at
 * once. If output stalls, the seek is left pending for DriveCallback to continue.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec.BufferInfo;

import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;

public final class SeekCallback implements StateCallback {
    final VideoDecoder decoder;
    final long seekTimeUs;
    final Runnable onSeekDone;

    public SeekCallback(VideoDecoder decoder, long seekTimeUs, Runnable onSeekDone) {
        this.decoder = decoder;
        this.seekTimeUs = seekTimeUs;
        this.onSeekDone = onSeekDone;
    }

    @Override
    public final void invoke(Object obj) {
        DecodeState state = (DecodeState)obj;
        state.targetTimeUs = seekTimeUs;
        // Set before the codec check so that runSeekCallback can run and clear it on every
        // completion path.
        state.seekCallback = onSeekDone;
        if (state.codec == null) {
            VideoDecoder.runSeekCallback(state);
            return;
        }
        int outRetry = 0;
        while (true) {
            boolean fed = false;
            // Queued samples go to the codec first. Otherwise one sample is fetched from the
            // source, which counts as progress so the next pass can feed it.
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
            if (!fed) {
                final BufferInfo info = new BufferInfo();
                // Waits up to 10 ms per poll. After six empty polls in a row the method returns.
                final int outputIndex = state.codec.dequeueOutput(info, 10 * 1000);
                if (outputIndex < 0) {
                    if (outRetry < 5) {
                        ++outRetry;
                        continue;
                    }
                    // Leave the seek pending; a later drive continues it.
                    return;
                } else {
                    if (info.presentationTimeUs < state.targetTimeUs) {
                        state.codec.releaseOutput(outputIndex, false);
                        // Dropped frames still advance the sample queue trimming, so sent samples
                        // before a passed key frame are freed.
                        state.sampleQueue.releaseUpTo(info.presentationTimeUs);
                        outRetry = 0;
                        continue;
                    }
                    state.codec.releaseOutput(outputIndex, true);
                    state.outputTimeUs = info.presentationTimeUs;
                    state.lastOutputTimeUs = state.outputTimeUs;
                    state.sampleQueue.releaseUpTo(state.outputTimeUs);
                    // The clock moves to the rendered frame, so DrainOutputCallback's lookahead is
                    // measured from the seek point.
                    state.clockUs = state.outputTimeUs;
                    VideoDecoder.runSeekCallback(state);
                    return;
                }
            }
        }
    }
}
