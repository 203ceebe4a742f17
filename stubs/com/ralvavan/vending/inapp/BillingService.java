/*
 * STAND-IN, not the real service: replaces Google Play in-app billing (API 3) so that
 * GoogleInAppBillManager and ProxyActivity can run without the Play store. It answers unpaid:
 * billing is supported, a purchase opens ProxyActivity on this stand-in's store screen, which ends
 * cancelled, a restore finds nothing owned, a consume finds the item not owned, and product
 * details come from the SKU list billing-skus.json beside this file.
 */
package com.ralvavan.vending.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvavan.utils.ActivityExtraReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BillingService {

    public interface BillingSupportedListener {
        void onBillingSupportedResult(boolean supported);
    }

    public interface PurchaseListener {
        void onPurchaseResult(Bundle purchaseResultBundle);
    }

    public interface ConsumePurchaseListener {
        void onConsumePurchaseResult(int responseCode);
    }

    public interface GetInformationsListener {
        void onGetInformationsResult(Bundle inappResults, Bundle subscriptionsResults);
    }

    public interface RestorePurchasesListener {
        void onRestorePurchasesResult(Bundle purchasesResultBundle);
    }

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private Context _context;

    public void setContext(Context context) {
        _context = context;
    }

    public void checkBillingSupported(BillingSupportedListener listener) {
        listener.onBillingSupportedResult(true);
    }

    /**
     * Shows the store screen through ProxyActivity, which hands its result to the listener.
     */
    public boolean purchase(String sku, String itemType, String jsonPayload, boolean consumable, PurchaseListener listener) {
        ActivityExtraReference.getInstance().putExtra(ProxyActivity.class, listener);
        Intent store = new Intent(_context, StoreScreen.class).putExtra("sku", sku);
        PendingIntent storeIntent = PendingIntent.getActivity(_context, 0, store, PendingIntent.FLAG_IMMUTABLE);
        Intent proxy = new Intent(_context, ProxyActivity.class).putExtra("INTENT_TO_LAUNCH", storeIntent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(proxy);
        return true;
    }

    public void consumePurchase(String purchaseToken, ConsumePurchaseListener listener) {
        listener.onConsumePurchaseResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
    }

    /**
     * Answers at once with the details of the SKUs found in the SKU list, in-app products and
     * subscriptions apart; unknown SKUs are left out.
     */
    public void getInformations(List<String> skus, GetInformationsListener listener) {
        ArrayList<String> inapp = new ArrayList<String>();
        ArrayList<String> subs = new ArrayList<String>();
        try {
            InputStream in = BillingService.class.getResourceAsStream("billing-skus.json");
            JSONArray details = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < details.length(); i++) {
                JSONObject detail = details.getJSONObject(i);
                if (skus.contains(detail.getString("productId"))) {
                    ("subs".equals(detail.getString("type")) ? subs : inapp).add(detail.toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("billing-skus.json is not valid", e);
        }
        listener.onGetInformationsResult(details(inapp), details(subs));
    }

    private static Bundle details(ArrayList<String> list) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", list);
        return bundle;
    }

    /**
     * Nothing is owned here: the three lists come back empty, with no continuation token.
     */
    public boolean restorePurchases(RestorePurchasesListener listener, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        listener.onRestorePurchasesResult(bundle);
        return true;
    }

    /**
     * The stand-in's store screen: no payment can be made, so it ends cancelled.
     */
    public static class StoreScreen extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
