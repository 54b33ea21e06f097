package com.welnemex.util;

/**
 * Receives what a download produced.
 */
public interface OnDownloadListener<T> {
    void onDownloadSuccess(T result);
}
