/*
 * Starts the output loop only when a codec exists and no track is playing. This keeps it from
 * starting a second loop while one already owns a track.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.StateCallback;

public final class StartOutputCallback implements StateCallback {
    final AudioDecoder decoder;

    public StartOutputCallback(AudioDecoder audioDecoder) {
        decoder = audioDecoder;
    }

    @Override
    public final void invoke(Object obj) {
        AudioDecoderState audioDecoderState = (AudioDecoderState) obj;
        if (audioDecoderState.codec != null && audioDecoderState.audioTrack == null) {
            decoder.queueInput(new OutputCallback(decoder, false));
        }
    }
}
