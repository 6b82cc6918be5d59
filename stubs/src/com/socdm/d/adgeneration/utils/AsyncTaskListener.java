/*
 * Stand-in for the Ad Generation SDK's callback of a background request
 * (com.socdm.d.adgeneration.utils.AsyncTaskListener): the result or the error of the request.
 */
package com.socdm.d.adgeneration.utils;

public interface AsyncTaskListener {
    void onSuccess(Object result);

    void onError(Exception exception);
}
