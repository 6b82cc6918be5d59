/*
 * Starts a drain by recording the target time and runnable in the state. It then drops samples
 * earlier than the target, first from the queue and then from the source. Once a sample at or past
 * the target, or the end of stream, is at the head, the runnable runs through finishPending. With
 * no codec, the runnable runs at once.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;

public final class DrainUntilCallback implements StateCallback {
    final AudioDecoder decoder;
    final Runnable onDrained;
    final long untilTime;

    public DrainUntilCallback(AudioDecoder audioDecoder, Runnable runnable, long untilTime) {
        decoder = audioDecoder;
        onDrained = runnable;
        this.untilTime = untilTime;
    }

    @Override
    public final void invoke(Object obj) {
        AudioDecoderState audioDecoderState = (AudioDecoderState) obj;
        if (audioDecoderState.codec == null) {
            onDrained.run();
            return;
        } else {
            audioDecoderState.drainCallback = onDrained;
            audioDecoderState.drainUntilTime = untilTime;
            // This is false only when a null runnable was passed, and then nothing is dropped.
            if (audioDecoderState.drainCallback != null) {
                // Drop queued samples before the target time.
                while (!audioDecoderState.samples.isEmpty()) {
                    MediaSample head = audioDecoderState.samples.peekFirst();
                    if (head.endOfStream || head.presentationTimeUs >= audioDecoderState.drainUntilTime) {
                        decoder.finishPending(audioDecoderState);
                        return;
                    }
                    audioDecoderState.samples.pollFirst();
                }
                // Skip source samples until one reaches the target time or ends the stream.
                MediaSample sample;
                do {
                    sample = decoder.sampleSource.nextSample();
                    if (sample == null) {
                        // The drain is left pending for DrainCheckCallback to finish when more
                        // samples arrive.
                        return;
                    }
                } while (!sample.endOfStream && sample.presentationTimeUs < audioDecoderState.drainUntilTime);
                // The first sample at or past the target is kept; every sample skipped before it
                // is discarded.
                AudioDecoder.addSample(audioDecoderState, sample);
                decoder.finishPending(audioDecoderState);
                return;
            }
        }
    }
}
