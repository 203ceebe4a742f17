/*
 * Callback that reports, as a boolean, whether the connection helper is initialized.
 */
package com.ralvavan.dp.connection.listener;

public interface OnConnectionHelperInitializedListener {

    void onConnectionHelperInitialized(boolean isInitialized);
}
