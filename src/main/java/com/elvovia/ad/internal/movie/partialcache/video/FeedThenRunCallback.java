/*
 * Refills the sample queue and feeds the codec, skipping both once the codec has been released,
 * and then runs onDone in either case. DrainOutputCallback posts it with a no-op after each
 * decoded output.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.StateCallback;

final class FeedThenRunCallback implements StateCallback {
    final VideoDecoder decoder;
    final Runnable onDone;

    FeedThenRunCallback(VideoDecoder decoder, Runnable onDone) {
        this.decoder = decoder;
        this.onDone = onDone;
    }

    @Override
    public final void invoke(Object obj) {
        DecodeState state = (DecodeState)obj;
        if (state.codec != null) {
            decoder.feedDecoder(state);
        }
        onDone.run();
    }
}
