package com.elvovia.ad.internal.handler;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Owns one state object and a thread of its own; every posted callback runs there, one after the
 * other, with that state, so the state is only touched on this thread.
 */
public class StateHandler<S> {
    private final S state;
    private final Handler handler;

    public StateHandler(String threadName, S state, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.state = state;
        HandlerThread thread = new HandlerThread(threadName);
        thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public final void post(final StateCallback<S> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(state);
            }
        });
    }

    public final void postAtFront(final StateCallback<S> callback) {
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                callback.invoke(state);
            }
        });
    }
}
