/*
 * Stops and releases the track and codec and nulls both, so later callbacks see no codec and
 * return early. It then runs the task, even when nothing was held.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.StateCallback;

public final class ReleaseAndRunCallback implements StateCallback {
    final Runnable task;

    public ReleaseAndRunCallback(AudioDecoder audioDecoder, Runnable runnable) {
        task = runnable;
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

        task.run();
    }
}
