/*
 * Receives the outcome of an asynchronous API call: either a result or the RuntimeException that
 * ended it.
 */
package com.fenravio.library.api;

/**
 * Result of a FenravioApi call.
 */
public interface Callback<T> {
    void success(T result);

    void failure(RuntimeException e);
}
