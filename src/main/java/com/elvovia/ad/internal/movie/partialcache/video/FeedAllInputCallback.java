/*
 * Feeds queued samples into the codec until the queue empties or no input buffer is free, then
 * runs onFed. It pulls nothing new from the sample source.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.StateCallback;

public final class FeedAllInputCallback implements StateCallback {
    final Runnable onFed;

    public FeedAllInputCallback(VideoDecoder decoder, Runnable onFed) {
        this.onFed = onFed;
    }

    @Override
    public final void invoke(Object obj) {
        DecodeState state = (DecodeState)obj;
        VideoDecoder.feedAllInput(state);
        onFed.run();
    }
}
