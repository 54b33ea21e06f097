package com.welnemex.error;

/**
 * Receives the error of an SDK call.
 */
public interface OnErrorListener<T extends VariableException> {
    void onError(T exception);
}
