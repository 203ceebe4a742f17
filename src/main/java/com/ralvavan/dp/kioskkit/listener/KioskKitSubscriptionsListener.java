/*
 * Callback with no arguments, reporting that subscriptions were updated.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface KioskKitSubscriptionsListener {

    void onSubscriptionsUpdated();
}
