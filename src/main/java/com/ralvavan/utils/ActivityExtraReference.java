package com.ralvavan.utils;

import java.util.HashMap;

/**
 * Process-wide map handing objects to an Activity, keyed by the Activity's class: the caller puts
 * the object before starting the screen, and the screen picks it up.
 */
public class ActivityExtraReference {

    private static ActivityExtraReference sInstance;

    private final HashMap<Class<?>, Object> _extras = new HashMap<Class<?>, Object>();

    public static synchronized ActivityExtraReference getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityExtraReference();
        }
        return sInstance;
    }

    public synchronized void putExtra(Class<?> activityClass, Object extra) {
        _extras.put(activityClass, extra);
    }

    public synchronized Object getExtra(Class<?> activityClass) {
        return _extras.get(activityClass);
    }
}
