/*
 * Callback contract with a success path carrying any response and a failure path carrying the
 * exception.
 */
package com.galletor.plugins.billing.data;

public interface CallbackWithError {
    void onSuccess(Object response);
    void onError(Exception error);
}
