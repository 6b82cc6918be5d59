/*
 * Links two OutputCallback runs: it queues input, then schedules a new OutputCallback. That
 * callback's flushOnly stays true once any earlier run has started a track.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.StateCallback;

final class OutputNextCallback implements StateCallback {
    final OutputCallback outer;
    final boolean keepGoing;

    OutputNextCallback(OutputCallback outer, boolean keepGoing) {
        this.outer = outer;
        this.keepGoing = keepGoing;
    }

    @Override
    public final void invoke(Object obj) {
        OutputCallback outputCallback = outer;
        outputCallback.decoder.queueInput(new OutputCallback(outputCallback.decoder, outputCallback.flushOnly || keepGoing));
    }
}
