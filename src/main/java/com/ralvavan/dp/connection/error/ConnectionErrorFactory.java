/*
 * Lazily created singleton that turns an error type into a ConnectionError by resolving the type's
 * string resource id against the application context.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;

/**
 * Builds the errors of the connection layer, with the app's message for each type.
 */
public class ConnectionErrorFactory {

    private static ConnectionErrorFactory sInstance;

    private final Context _context;

    private ConnectionErrorFactory(Context context) {
        // Keeps the application context so the static instance does not hold on to an activity.
        _context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used, and synchronized ensures concurrent first calls
     * create one instance.
     */
    public static synchronized ConnectionErrorFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectionErrorFactory(context);
        }
        return sInstance;
    }

    public ConnectionError getError(ConnectionError.ConnectionErrorType type) {
        return new ConnectionError(type, _context.getString(type.getMessageId()));
    }
}
