/*
 * Callback that reports, as a boolean, whether the kiosk kit is initialized.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface OnKioskKitInitializedListener {

    void onKioskKitInitialized(boolean isInitialized);
}
