package com.welnemex.util;

/**
 * Receives the progress of a task, in percent.
 */
public interface ProgressListener {
    void onProgress(int percent);
}
