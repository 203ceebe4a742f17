/*
 * Restores the user's earlier store purchases for one screen. startRestore locks touches via
 * TouchLocker, shows a toast, and asks the kiosk controller to restore transactions through an
 * anonymous listener. That listener counts restored transactions. On the final callback it removes
 * its lock, shows a dialog with the outcome and calls the RestoreListener. The shared instance
 * keeps only the application context, so it holds no screen between restores.
 */
package com.ralvavan.dp.template.kiosk.dal;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.gelish.nailstyle.R;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.inapp.model.TransactionData;
import com.ralvavan.utils.DialogUtils;

import java.util.List;

/**
 * Runs the restore of the store's purchases for a screen.
 */
public class RestoreManager {

    public interface RestoreListener {
        void onRestoreFinished();
    }

    private static RestoreManager sInstance;

    private final Context _context;

    private RestoreManager(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized RestoreManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RestoreManager(context);
        }
        return sInstance;
    }

    /**
     * Locks touches while the purchases are restored, then tells the user the outcome and calls
     * the listener.
     */
    public void startRestore(final Activity activity, final RestoreListener listener) {
        // Each restore adds one lock that only onAllTransactionsRestored removes; if that callback
        // never comes, touches stay locked.
        TouchLocker.getInstance().lock();
        Toast.makeText(activity, R.string.restoring_purchases___, Toast.LENGTH_SHORT).show();
        KioskKitController.getInstance(_context).restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {

            private int _restored;

            @Override
            public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
            }

            @Override
            public void onTransactionRestoring(TransactionData transaction, int index, int total) {
                // index is zero-based, so the last of 3 transactions (index 2) leaves a count of
                // 3. With none restored, the count stays 0.
                _restored = index + 1;
            }

            @Override
            public void onAllTransactionsRestored(ConnectionError error) {
                TouchLocker.getInstance().unlock();
                // error must not be null. A NoError type counts as success and the count is
                // formatted into the message; anything else shows the error's own text.
                String message = error.getType() == ConnectionError.ConnectionErrorType.NoError
                        ? activity.getString(R.string.purchases_restored, _restored) : error.getMessage();
                DialogUtils.showSimpleDialog(activity, R.drawable.afdptek_ic_dialog_account,
                        activity.getString(R.string.restore_purchases), message, null);
                // The listener runs right after the dialog is shown, not when it is closed.
                listener.onRestoreFinished();
            }
        });
    }
}
