package com.elvovia.ad.internal;

/**
 * One showing of an ad. Work done for it (such as a movie download) counts as wanted while the
 * session is active; close() ends it.
 */
public final class AdSession {
    private volatile boolean active = true;

    public boolean isActive() {
        return active;
    }

    public void close() {
        active = false;
    }
}
