/*
 * Ends playback once OutputCallback finds the output finished. It stops and releases the track and
 * codec and nulls them, so later output and input steps do nothing.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.StateCallback;

final class ReleaseOnEndCallback implements StateCallback {
    ReleaseOnEndCallback(OutputCallback outputCallback) {
    }

    @Override
    public final void invoke(Object obj) {
        AudioDecoderState state = (AudioDecoderState) obj;

        AudioDecoder.releaseAudioTrack(state);
        if (state.codec != null) {
            state.codec.stop();
            state.codec.release();
            state.codec = null;
        }
    }
}
