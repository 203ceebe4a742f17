/*
 * Callback for a restored store transaction, giving the outcome and the transaction's payload
 * string.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnTransactionRestoredListener {

    void onTransactionRestored(ConnectionError error, String payload);
}
