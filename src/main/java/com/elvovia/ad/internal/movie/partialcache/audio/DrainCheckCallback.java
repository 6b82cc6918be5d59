/*
 * Re-checks the decoder state each time it is posted. With a drain pending, it keeps skipping
 * samples up to drainUntilTime. Otherwise it tops up the queue and fires the one-shot buffered
 * runnable once the queue is full.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;

public final class DrainCheckCallback implements StateCallback {
    final AudioDecoder decoder;

    public DrainCheckCallback(AudioDecoder audioDecoder) {
        decoder = audioDecoder;
    }

    @Override
    public final void invoke(Object obj) {
        AudioDecoderState audioDecoderState = (AudioDecoderState) obj;
        if (audioDecoderState.drainCallback != null) {
            while (!audioDecoderState.samples.isEmpty()) {
                MediaSample head = audioDecoderState.samples.peekFirst();
                // Example: with drainUntilTime 5000 and queued times 1000, 3000 and 6000, the
                // first two are dropped and 6000 ends the drain.
                if (head.endOfStream || head.presentationTimeUs >= audioDecoderState.drainUntilTime) {
                    decoder.finishPending(audioDecoderState);
                    return;
                }
                audioDecoderState.samples.pollFirst();
            }
            MediaSample sample;
            do {
                sample = decoder.sampleSource.nextSample();
                if (sample == null) {
                    // The source ran dry before reaching the target. drainCallback stays set, so a
                    // later run of this callback continues from here.
                    return;
                }
            } while (!sample.endOfStream && sample.presentationTimeUs < audioDecoderState.drainUntilTime);
            AudioDecoder.addSample(audioDecoderState, sample);
            decoder.finishPending(audioDecoderState);
            return;
        }
        decoder.fillQueue(audioDecoderState);

        if (audioDecoderState.bufferedCallback != null && audioDecoderState.isQueueFull()) {
            Runnable runnable = audioDecoderState.bufferedCallback;
            audioDecoderState.bufferedCallback = null;
            runnable.run();
        }
    }
}
