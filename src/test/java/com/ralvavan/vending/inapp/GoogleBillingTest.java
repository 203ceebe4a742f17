/*
 * Robolectric tests for store selection in InAppManagerFactory and for GoogleInAppBillManager's
 * purchase and item-data requests. Purchases go out through ProxyActivity, and the store's reply
 * comes back either through answerStore or by calling the purchase listener kept in
 * ActivityExtraReference directly. Replies are checked through PurchaseRecorder, which keeps the
 * purchase handed over for validation and the last error. The static INAPP_IS_CONSUMABLE flag
 * changes how one response code maps, so it is reset after every test.
 */
package com.ralvavan.vending.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvavan.TestHost;
import com.ralvavan.inapp.InAppManager;
import com.ralvavan.inapp.InAppManagerFactory;
import com.ralvavan.inapp.InAppManagerFactory.InAppStoreProfile;
import com.ralvavan.inapp.model.ItemData;
import com.ralvavan.inapp.model.PurchaseData;
import com.ralvavan.utils.ActivityExtraReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The in-app billing layer: store selection, and GoogleInAppBillManager over the Play stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest extends TestHost {

    /**
     * Collects callbacks for later assertions; errorCode stays null until an error arrives.
     */
    static class PurchaseRecorder implements InAppManager.InAppBillingPurchaseListener {
        PurchaseData validated;
        Integer errorCode;
        boolean reported;

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchase) {
            validated = purchase;
            // Returns false from the validation request; the test only looks at the purchase it
            // was given.
            return false;
        }

        @Override
        public void onInAppPurchaseValidated(String signature, String purchase) {
        }

        @Override
        public void onInAppPurchaseError(int errorCode, String errorMessage, boolean isAFeatureReported) {
            this.errorCode = errorCode;
            reported = isAFeatureReported;
        }
    }

    /**
     * Developer payload carrying the issue and title ids; the validated purchase must report them
     * back.
     */
    private static HashMap<String, String> payload() {
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put(InAppManager.DEVELOPER_PAYLOAD_ISSUE_ID, "nails-2026-11");
        payload.put(InAppManager.DEVELOPER_PAYLOAD_TITLE_ID, "title-nails");
        return payload;
    }

    @After
    public void notConsumable() {
        // The flag is static and stays set across tests; one test sets it, so it is reset here.
        GoogleInAppBillManager.INAPP_IS_CONSUMABLE = false;
    }

    @Test
    public void googleStoreIsSelectedWhenAllowedAndSupported() {
        InAppManagerFactory factory = InAppManagerFactory.getInstance();
        factory.addAllowedStore(InAppStoreProfile.GOOGLE);
        // A one-element array lets the anonymous listener record the call.
        final boolean[] initialized = new boolean[1];
        factory.initializeInAppManager(app, new InAppManagerFactory.OnInAppManagerInitializedListener() {
            @Override
            public void onInAppManagerInitialized(boolean sandboxMode) {
                initialized[0] = true;
            }
        });
        // The listener has already run when initializeInAppManager returns.
        assertTrue(initialized[0]);
        assertEquals(InAppStoreProfile.GOOGLE, factory.getCurrentStore());
        assertTrue(factory.getInAppManager(app) instanceof GoogleInAppBillManager);

        // Disabling clears the manager and sets the current store back to NONE.
        factory.disableInAppManager();
        assertNull(factory.getInAppManager(app));
        assertEquals(InAppStoreProfile.NONE, factory.getCurrentStore());
    }

    @Test
    public void purchaseComesBackThroughProxyActivity() {
        GoogleInAppBillManager manager = new GoogleInAppBillManager(app);
        PurchaseRecorder cancelled = new PurchaseRecorder();
        manager.requestPurchase("com.gelish.nailstyle.issue.2026_11", "inapp", payload(), cancelled);
        // A store answer with no result code and no data counts as a user cancel, reported as
        // such.
        answerStore(null, null);
        assertEquals(Integer.valueOf(InAppManager.INAPP_ERROR_USER_CANCEL), cancelled.errorCode);
        assertTrue(cancelled.reported);

        PurchaseRecorder paid = new PurchaseRecorder();
        manager.requestPurchase("com.gelish.nailstyle.issue.2026_11", "inapp", payload(), paid);
        String receipt = "{\"productId\":\"com.gelish.nailstyle.issue.2026_11\",\"developerPayload\":\"payload\"}";
        // A successful answer carries response code 0, the receipt JSON and its signature as
        // extras.
        answerStore(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", receipt)
                .putExtra("INAPP_DATA_SIGNATURE", "signature"));
        assertNull(paid.errorCode);
        assertEquals(receipt, paid.validated.getReceipJson());
        assertEquals("signature", paid.validated.getSignature());
        assertEquals("nails-2026-11", paid.validated.getIssueId());
        assertEquals("title-nails", paid.validated.getTitleId());
        // The purchase handed for validation holds the receipt, signature and payload ids, with
        // API version "3".
        assertEquals("3", paid.validated.getApiVersion());
    }

    private static int errorFor(GoogleInAppBillManager manager, Bundle storeAnswer) {
        PurchaseRecorder recorder = new PurchaseRecorder();
        // Sends a purchase request with null type and payload, then reaches the listener stored
        // for ProxyActivity and feeds it the bundle directly.
        manager.requestPurchase("com.gelish.nailstyle.issue.2026_11", null, null, recorder);
        ((BillingService.PurchaseListener) ActivityExtraReference.getInstance().getExtra(ProxyActivity.class))
                .onPurchaseResult(storeAnswer);
        // Unboxes the code, so a case that reports no error throws a NullPointerException.
        return recorder.errorCode;
    }

    private static Bundle code(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    @Test
    public void storeResponseCodesMapToErrors() {
        GoogleInAppBillManager manager = new GoogleInAppBillManager(app);
        // Maps response codes 7, 5, 4 and 6 and a null bundle to these errors.
        assertEquals(InAppManager.INAPP_ERROR_ALREADY_PURCHASED, errorFor(manager, code(7)));
        assertEquals(InAppManager.INAPP_ERROR_DEVELOPPER_ERROR, errorFor(manager, code(5)));
        assertEquals(InAppManager.INAPP_ERROR_SKU_INVALID, errorFor(manager, code(4)));
        assertEquals(InAppManager.INAPP_ERROR, errorFor(manager, code(6)));
        assertEquals(InAppManager.INAPP_ERROR, errorFor(manager, null));
        // A success without purchase data reads as already purchased.
        assertEquals(InAppManager.INAPP_ERROR_ALREADY_PURCHASED, errorFor(manager, code(0)));
        GoogleInAppBillManager.INAPP_IS_CONSUMABLE = true;
        // With the consumable flag set, code 7 maps to the consumable variant instead.
        assertEquals(InAppManager.INAPP_ERROR_CONSUMABLE_ALREADY_PURCHASED, errorFor(manager, code(7)));
    }

    @Test
    public void itemDataOfKnownSkusComesBackFromEveryBatch() {
        Set<String> skus = new LinkedHashSet<String>();
        skus.add("com.gelish.nailstyle.issue.2026_11");
        // The loop fills the set to 44 SKUs, and the line after it adds the 45th. Known SKUs sit
        // at positions 1, 21, 40 and 45, with unknown ones in between. The counter i still rises
        // when a known SKU is added, so unknown names skip those numbers.
        for (int i = 1; skus.size() < 44; i++) {
            if (skus.size() == 20) {
                skus.add("com.gelish.nailstyle.issue.2026_12");
            } else if (skus.size() == 39) {
                skus.add("com.gelish.nailstyle.sub.month");
            } else {
                skus.add("com.gelish.nailstyle.unknown." + i);
            }
        }
        skus.add("com.gelish.nailstyle.trends.2026_09");
        final HashMap<String, String> prices = new HashMap<String, String>();
        // The assertions run right after the call, so item data must arrive before requestItemData
        // returns.
        new GoogleInAppBillManager(app).requestItemData(skus, new InAppManager.InAppBillingItemDatasListener() {
            @Override
            public void onItemDataReceived(List<ItemData> datas) {
                for (ItemData data : datas) {
                    prices.put(data.getSku(), data.getPrice());
                }
            }
        });
        // Only the four known SKUs come back; unknown SKUs yield no item data.
        assertEquals(4, prices.size());
        assertEquals("$4.99", prices.get("com.gelish.nailstyle.issue.2026_12"));
        assertEquals("$3.99", prices.get("com.gelish.nailstyle.sub.month"));
        // Prices are passed through as the store gives them, here without a currency sign.
        assertEquals("2.99", prices.get("com.gelish.nailstyle.trends.2026_09"));
    }
}
