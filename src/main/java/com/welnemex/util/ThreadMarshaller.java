package com.welnemex.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers listener calls on the main thread: at once when already on it, else posted in order.
 */
public class ThreadMarshaller {
    public static void dispatch(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
