package com.ralvavan.dp.connection.listener;

/**
 * Told when the application runs in demo mode (no valid licence).
 */
public interface DemoListener {

    void onDemoEnabled();
}
