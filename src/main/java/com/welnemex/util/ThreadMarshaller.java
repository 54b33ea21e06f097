package com.welnemex.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers listener calls on the main thread.
 */
public class ThreadMarshaller {
    public static void dispatch(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
