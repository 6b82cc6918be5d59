package com.elvovia.ad.internal.util;

/**
 * A Runnable that does nothing, for callers that must pass one.
 */
public final class NoOpRunnable implements Runnable {
    public static final Runnable INSTANCE = new NoOpRunnable();

    @Override
    public void run() {
    }
}
