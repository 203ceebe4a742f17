/*
 * Callbacks for restoring store transactions: the retrieved list, progress for one transaction
 * given as its index and the total, and the final outcome.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.inapp.model.TransactionData;

import java.util.List;

public interface KioskKitRestoreTransactionsListener {

    void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error);

    void onAllTransactionsRestored(ConnectionError error);

    void onTransactionRestoring(TransactionData transaction, int index, int total);
}
