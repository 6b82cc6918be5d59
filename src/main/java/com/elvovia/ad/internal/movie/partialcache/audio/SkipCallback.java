/*
 * Drops queued samples whose time is before baseTime plus skipTime, after first topping up the
 * queue. An end-of-stream sample also stops the skip and is itself dropped. Example: baseTime 2000
 * and skipTime 500 drop samples earlier than 2500.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;

public final class SkipCallback implements StateCallback {
    final AudioDecoder decoder;
    final long skipTime;

    public SkipCallback(AudioDecoder audioDecoder, long skipTime) {
        decoder = audioDecoder;
        this.skipTime = skipTime;
    }

    @Override
    public final void invoke(Object obj) {
        AudioDecoderState audioDecoderState = (AudioDecoderState) obj;
        if (audioDecoderState.codec == null) {
            return;
        }
        long newPosition = audioDecoderState.baseTime + skipTime;

        // Only samples already queued are checked; samples that come from the source later are not
        // filtered.
        decoder.fillQueue(audioDecoderState);

        while (!audioDecoderState.samples.isEmpty() && audioDecoderState.samples.peekFirst().presentationTimeUs < newPosition) {
            MediaSample first = audioDecoderState.samples.pollFirst();
            if (first.endOfStream) {
                return;
            }
        }
        audioDecoderState.samples.isEmpty();
    }
}
