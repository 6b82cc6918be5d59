/*
 * Stops and releases the codec and clears the reference, so the null checks in later callbacks
 * skip codec work. onStopped runs whether or not a codec existed.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.StateCallback;

public final class StopCallback implements StateCallback {
    final Runnable onStopped;

    public StopCallback(VideoDecoder decoder, Runnable onStopped) {
        this.onStopped = onStopped;
    }

    @Override
    public final void invoke(Object obj) {
        DecodeState state = (DecodeState)obj;
        if (state.codec != null) {
            state.codec.codec.stop();
            state.codec.codec.release();
            state.codec = null;
        }
        onStopped.run();
    }
}
