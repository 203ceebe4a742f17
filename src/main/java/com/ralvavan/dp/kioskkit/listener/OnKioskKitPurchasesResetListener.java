/*
 * Callback that reports the outcome of a purchase reset as a ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnKioskKitPurchasesResetListener {

    void onPurchasesReset(ConnectionError error);
}
