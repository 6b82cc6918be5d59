package com.elvovia.ad.internal.handler;

/**
 * A step run by a StateHandler on its thread, with the handler's state.
 */
public interface StateCallback<T> {
    void invoke(T state);
}
