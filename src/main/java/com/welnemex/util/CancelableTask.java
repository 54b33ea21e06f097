package com.welnemex.util;

/**
 * A running task that can be stopped.
 */
public interface CancelableTask {
    void cancel();

    boolean isRunning();
}
