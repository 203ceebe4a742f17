package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Gives handlers bound to the main thread, whatever thread asks for them.
 */
public class SafeHandler {

    private static SafeHandler sInstance;

    public static synchronized SafeHandler getInstance() {
        if (sInstance == null) {
            sInstance = new SafeHandler();
        }
        return sInstance;
    }

    public Handler createHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
