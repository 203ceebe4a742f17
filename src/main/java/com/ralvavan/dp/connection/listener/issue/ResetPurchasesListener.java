/*
 * Callback that reports the outcome of resetting purchases as a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface ResetPurchasesListener {

    void onResetPurchasesWithError(ConnectionError error);
}
