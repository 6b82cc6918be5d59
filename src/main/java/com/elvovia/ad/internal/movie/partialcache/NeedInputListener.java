package com.elvovia.ad.internal.movie.partialcache;

/**
 * Told when a decoder has run out of input before its lookahead boundary.
 */
public interface NeedInputListener {
    void onNeedInput();
}
