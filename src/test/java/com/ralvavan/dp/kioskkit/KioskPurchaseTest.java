/*
 * Tests buying issues, subscribing and restoring through KioskKitController. Store screens are
 * answered through answerStore, and the tester flag and the billing service are set by reflection.
 * paidReceipt builds the successful store result that both this class and KioskContentTest pass
 * back. For restore, OwningBillingService answers with two pages of purchases, and RestoreRecorder
 * records the calls, which the last test counts.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ralvavan.TestHost;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.inapp.InAppManagerFactory;
import com.ralvavan.inapp.model.TransactionData;
import com.ralvavan.vending.inapp.BillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Buying issues, subscribing and restoring, through KioskKitController with the two stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskPurchaseTest extends TestHost {

    /**
     * Builds a store result with RESPONSE_CODE 0, purchase JSON whose productId is the SKU, a
     * token made from the SKU and an empty payload, plus a fixed signature.
     */
    static Intent paidReceipt(String sku) {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"developerPayload\":\"\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
    }

    /**
     * A free issue is granted at once. A paid one cancelled in the store reports
     * UserCancelNoError, and paid with a receipt it becomes acquired.
     */
    @Test
    public void freeIssueIsGrantedAndPaidIssueGoesThroughTheStore() {
        KioskKitController kk = startKiosk();
        Recorder recorder = new Recorder();
        kk.addKioskKitControllerListener(recorder);

        kk.buyIssue(app, kk.getIssue("nails-2026-10"), recorder);
        waitFor(() -> recorder.completed != null);
        assertEquals("nails-2026-10", recorder.completed);
        assertTrue(kk.getIssue("nails-2026-10").isAcquired());

        kk.buyIssue(app, kk.getIssue("nails-2026-11"), recorder);
        answerStore(null, null);
        waitFor(() -> recorder.failed != null);
        assertEquals(ConnectionErrorType.UserCancelNoError, recorder.failed.getType());
        // The cancel failure comes with its message already shown, so callers are not expected to
        // show another.
        assertTrue(recorder.failureShown);
        assertFalse(kk.getIssue("nails-2026-11").isAcquired());

        // A payment the store would report is checked by the server against the issue's SKU.
        recorder.completed = null;
        kk.buyIssue(app, kk.getIssue("nails-2026-11"), recorder);
        answerStore(Activity.RESULT_OK, paidReceipt("com.gelish.nailstyle.issue.2026_11"));
        waitFor(() -> recorder.completed != null);
        assertTrue(kk.getIssue("nails-2026-11").isAcquired());
    }

    /**
     * Once a tester is linked, buying a paid issue asks in a dialog, and confirming grants it
     * without the store.
     */
    @Test
    public void testerMayBypassTheStore() throws Exception {
        KioskKitController kk = startKiosk();
        // The shipped catalogue names no tester: this test adds its own to the server stand-in.
        Field catalogue = ConnectionHelper.class.getDeclaredField("_catalogue");
        catalogue.setAccessible(true);
        ((JSONObject) catalogue.get(ConnectionHelper.getInstance(app))).getJSONArray("testers").put("tester@nailstyle.test");
        link(kk, "tester@nailstyle.test", "secret");
        assertTrue(kk.isTester());
        Recorder recorder = new Recorder();

        kk.buyIssue(app, kk.getIssue("trends-2026-09"), recorder);
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicking the positive button is what goes on with the purchase; no store answer follows.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> recorder.completed != null);
        assertTrue(kk.getIssue("trends-2026-09").isAcquired());
    }

    /**
     * After the trial subscription and a titles sync, a covered issue becomes acquirable and is
     * bought without the store.
     */
    @Test
    public void subscriptionMakesItsIssuesAcquirable() {
        KioskKitController kk = startKiosk();
        Recorder recorder = new Recorder();
        // The issue is not covered before subscribing, so the later change comes from the
        // subscription.
        assertFalse(kk.getIssue("nails-2026-12").isAcquirableViaSubscription());

        kk.subscribeForProduct(kk.getProductWithId("sub-nails-trial"), recorder);
        waitFor(() -> recorder.completed != null);
        assertEquals("sub-nails-trial", recorder.completed);

        kk.requestAllTitles();
        waitFor(() -> kk.getIssue("nails-2026-12").isAcquirableViaSubscription());
        recorder.completed = null;
        kk.buyIssue(app, kk.getIssue("nails-2026-12"), recorder);
        waitFor(() -> recorder.completed != null);
        assertTrue(kk.getIssue("nails-2026-12").isAcquired());
    }

    /**
     * A store-priced subscription can be cancelled. Offline, buyIssue fails straight away.
     */
    @Test
    public void purchasesNeedTheNetworkAndTheStore() {
        KioskKitController kk = startKiosk();
        Recorder recorder = new Recorder();

        kk.subscribeForProduct(kk.getProductWithId("sub-nails-month"), recorder);
        answerStore(null, null);
        waitFor(() -> recorder.failed != null);
        assertEquals(ConnectionErrorType.UserCancelNoError, recorder.failed.getType());

        setOnline(false);
        recorder.failed = null;
        ConnectionError result = kk.buyIssue(app, kk.getIssue("nails-2026-11"), recorder);
        // The offline failure is returned from the call and sent to the listener before it
        // returns, since no wait comes between the call and these checks.
        assertEquals(ConnectionErrorType.NoConnectionError, result.getType());
        assertEquals(ConnectionErrorType.NoConnectionError, recorder.failed.getType());
    }

    /**
     * An offline subscription is kept as pending with its subscription and title ids, and the next
     * online titles sync sends it.
     */
    @Test
    public void pendingSubscriptionIsSentAgainByTheNextSync() {
        KioskKitController kk = startKiosk();
        Recorder recorder = new Recorder();
        setOnline(false);

        kk.subscribeForProduct(kk.getProductWithId("sub-nails-trial"), recorder);
        idle();
        assertNull(recorder.completed);
        List<com.ralvavan.inapp.model.PurchaseData> pending = kk.loadSubscriptionsPurchasing();
        assertEquals(1, pending.size());
        assertEquals("sub-nails-trial", pending.get(0).getSubscriptionId());
        assertEquals("title-nails", pending.get(0).getTitleId());

        setOnline(true);
        kk.requestAllTitles();
        waitFor(() -> kk.loadSubscriptionsPurchasing().isEmpty());
        kk.requestUserSubscriptionsForTitleId("title-nails");
        waitFor(kk::isSubscribed);
    }

    /** Google Play's answer for a device that owns two issues, given a page at a time. */
    static class OwningBillingService extends BillingService {
        /**
         * A null token gives the first page, with the nails issue and a continuation token. Any
         * other token gives the second page, with the trends issue and no token, which ends the
         * paging. Each answer is given before the method returns.
         */
        @Override
        public boolean restorePurchases(RestorePurchasesListener listener, String continuationToken) {
            String sku = continuationToken == null ? "com.gelish.nailstyle.issue.2026_11" : "com.gelish.nailstyle.trends.2026_09";
            Bundle page = new Bundle();
            page.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList(sku)));
            page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(
                    paidReceipt(sku).getStringExtra("INAPP_PURCHASE_DATA"))));
            // The three lists run in parallel, one entry per purchase at the same index.
            page.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("signature")));
            if (continuationToken == null) {
                page.putString("INAPP_CONTINUATION_TOKEN", "page-2");
            }
            listener.onRestorePurchasesResult(page);
            return true;
        }
    }

    /**
     * Records the restore callbacks: the last list retrieved, the final result, and a count of
     * per-transaction calls.
     */
    static class RestoreRecorder implements KioskKitRestoreTransactionsListener {
        List<TransactionData> retrieved;
        ConnectionError restored;
        int restoring;

        @Override
        public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
            retrieved = transactions;
        }

        @Override
        public void onAllTransactionsRestored(ConnectionError error) {
            restored = error;
        }

        @Override
        public void onTransactionRestoring(TransactionData transaction, int index, int total) {
            restoring++;
        }
    }

    /**
     * With nothing owned, restore reports NoTransactionsToRestore. With two owned purchases over
     * two pages, both are retrieved, restored one by one and acquired.
     */
    @Test
    public void restoreSendsEachOwnedTransactionToTheServer() throws Exception {
        KioskKitController kk = startKiosk();
        RestoreRecorder nothing = new RestoreRecorder();
        kk.restoreInAppTransactions(nothing);
        waitFor(() -> nothing.restored != null);
        assertEquals(ConnectionErrorType.NoTransactionsToRestore, nothing.restored.getType());

        Object manager = InAppManagerFactory.getInstance().getInAppManager(app);
        // The private _billingService field of the manager instance is replaced, so the restore
        // below asks the two-page service.
        Field billing = manager.getClass().getDeclaredField("_billingService");
        billing.setAccessible(true);
        billing.set(manager, new OwningBillingService());
        RestoreRecorder owned = new RestoreRecorder();
        kk.restoreInAppTransactions(owned);
        waitFor(() -> owned.restored != null);
        assertEquals(ConnectionErrorType.NoError, owned.restored.getType());
        assertEquals(2, owned.retrieved.size());
        assertEquals(2, owned.restoring);
        waitFor(() -> kk.getIssue("nails-2026-11").isAcquired() && kk.getIssue("trends-2026-09").isAcquired());
        // Once both issues are acquired, the controller is expected to be no longer restoring.
        assertFalse(kk.isTransactionsRestoring());
    }
}
