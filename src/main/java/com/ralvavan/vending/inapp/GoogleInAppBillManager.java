/*
 * Adapts a BillingService to the InAppManager contract for the Google store profile. Each request
 * method hands BillingService a callback and turns the Bundle it returns into calls on the
 * InAppManager listener types. A purchase turns the developer payload map into a JSON string, then
 * wraps the reply in a PurchaseData for validation and, when the static INAPP_IS_CONSUMABLE flag
 * is set, consumes it by its purchase token. Item data requests send the SKUs in batches and
 * gather the parsed ItemData into one list. A restore follows continuation tokens recursively,
 * carrying earlier transactions forward.
 */
package com.ralvavan.vending.inapp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.inapp.InAppManager;
import com.ralvavan.inapp.InAppManagerFactory;
import com.ralvavan.inapp.model.ItemData;
import com.ralvavan.inapp.model.PurchaseData;
import com.ralvavan.inapp.model.TransactionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppBillManager extends InAppManager {

	private final static String LOG_TAG = "GoogleInAppBillManager";

	/**
	 * Static, so one value is shared by every instance; requestPurchase reads it both when
	 * starting the purchase and again inside the result callback to choose between consuming and
	 * the already-purchased error.
	 */
	public static boolean INAPP_IS_CONSUMABLE = false;

	private Context _context;

	private BillingService _billingService;

	/**
	 * Number max of SKU to pass in getInformations request.
	 */
	private final int ITEM_DATA_SKU_NUMBER_LIMIT = 19;

	public GoogleInAppBillManager(Context context) {
		super(context);

		_context = context;

		// The service gets the same Context the manager was built with; every request below goes
		// through this one instance.
		_billingService = new BillingService();
		_billingService.setContext(_context);
	}

	/*********************************
	 * OVERRIDE InAppManager methods
	 *********************************/

	@Override
	public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile() {
		return InAppManagerFactory.InAppStoreProfile.GOOGLE;
	}

	@Override
	public boolean isRestoreTransactionsEnabled() {
		return true;
	}

	@Override
	public boolean isItemDataSupported() {
		return true;
	}

	@Override
	public void requestInAppBillingSupported(final InAppBillingSupportedListener inAppBillingSupportedListener) {

		_billingService.checkBillingSupported(new BillingService.BillingSupportedListener() {
			@Override
			public void onBillingSupportedResult(boolean supported) {
				Log.i(LOG_TAG, "onBillingSupported : " + supported);

				if (inAppBillingSupportedListener != null) {
					// The third argument is always false here, whatever the support result.
					inAppBillingSupportedListener.onInAppBillingSupported(GoogleInAppBillManager.this, supported, false);
				}

			}
		});
	}

	@Override
	public void requestPurchase(String skuAndroid, String itemType, final HashMap<String, String> developerPayload, final InAppBillingPurchaseListener inAppBillingPurchaseListener) {
		Log.w(LOG_TAG, "Google purchase devPayload = " + developerPayload + " " + skuAndroid);

		// Stays null when no payload map is given, so the purchase is sent with a null payload;
		// otherwise a map such as {a=1} becomes the string {"a":"1"}.
		String jsonPayload = null;
		if (developerPayload != null) {
			JSONObject json = new JSONObject(developerPayload);
			jsonPayload = json.toString();
		}

		// The item type falls back to "inapp" when none is given, and is forced to "inapp" for the
		// SKU "android.test.purchased" even when a type is passed.
		if (itemType == null || skuAndroid.equals("android.test.purchased")) {
			itemType = "inapp";
		}

		boolean requestSucceeded = _billingService.purchase(skuAndroid, itemType, jsonPayload, INAPP_IS_CONSUMABLE, new BillingService.PurchaseListener() {

			@Override
			public void onPurchaseResult(Bundle purchaseResultBundle) {
				if (purchaseResultBundle != null) {

					// Code 0 is the success path; any other code goes to the error mapping below.
					if (purchaseResultBundle.getInt("RESPONSE_CODE") == 0) {
						Log.d(LOG_TAG, "onPurchaseResponse : " + bundleToString(purchaseResultBundle));

						// Check if bundle contains purchase data
						if (purchaseResultBundle.containsKey("INAPP_PURCHASE_DATA")) {
							String receipJson = purchaseResultBundle.getString("INAPP_PURCHASE_DATA");
							String signature = purchaseResultBundle.getString("INAPP_DATA_SIGNATURE");

							PurchaseData purchase = new PurchaseData();
							// The request id is fixed at "0" and the API version at "3" for every
							// purchase built here.
							purchase.setRequestId("0");
							purchase.setReceipJson(receipJson);
							purchase.setSignature(signature);
							// The issue, subscription and title ids come from the caller's payload
							// map, not from the receipt, so they are null whenever no map was
							// passed.
							purchase.setIssueId(developerPayload != null ? developerPayload.get(DEVELOPER_PAYLOAD_ISSUE_ID) : null);
							purchase.setSubscriptionId(developerPayload != null ? developerPayload.get(DEVELOPER_PAYLOAD_SUBSCRIPTION_ID) : null);
							purchase.setTitleId(developerPayload != null ? developerPayload.get(DEVELOPER_PAYLOAD_TITLE_ID) : null);
							// The payload is read back from the receipt JSON by
							// payloadFromGoogleReceip and is null if the receipt has no
							// developerPayload field.
							purchase.setPayload(payloadFromGoogleReceip(receipJson));
							purchase.setApiVersion(String.valueOf(3));

							// The purchase reaches the listener before any consume call, so the
							// listener sees it even if reading the token below fails.
							inAppBillingPurchaseListener.onRequestShouldBeValidated(purchase);

							// Consume purchase after the purchase has been sent to the listener
							if (INAPP_IS_CONSUMABLE) {
								try {
									JSONObject jsonResult = new JSONObject(receipJson);
									// A receipt without a purchaseToken throws here and is only
									// printed, so that purchase is not consumed.
									String purchaseToken = jsonResult.getString("purchaseToken");
									consumePurchase(purchaseToken);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						} else {
							// A success code whose bundle carries no purchase data is reported as
							// already purchased.
							inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR_ALREADY_PURCHASED, null, false);
						}

					} else { // Responses error
						// Code 7 gives a different error depending on the consumable flag; codes
						// 7, 1 and 4 pass true as the last argument, the others false.
						if (purchaseResultBundle.getInt("RESPONSE_CODE") == 7) {
							if (INAPP_IS_CONSUMABLE) {
								inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR_CONSUMABLE_ALREADY_PURCHASED, null, true);
							} else {
								inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR_ALREADY_PURCHASED, null, true);
							}
						} else if (purchaseResultBundle.getInt("RESPONSE_CODE") == 1) {
							// ProxyActivity sets code 1 on a cancelled result, which this branch
							// turns into the user-cancel error.
							inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR_USER_CANCEL, null, true);
						} else if (purchaseResultBundle.getInt("RESPONSE_CODE") == 5) {
							inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR_DEVELOPPER_ERROR, null, false);
						} else if (purchaseResultBundle.getInt("RESPONSE_CODE") == 4) {
							inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR_SKU_INVALID, null, true);
						} else {
							inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR, null, false);
						}
					}
				} else {
					inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR, null, false);
				}
			}
		});

		if (!requestSucceeded) {
			// A refused request is reported at once, from the calling thread, with the generic
			// error.
			inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR, null, false);
			Log.e(LOG_TAG, "can't request purchase, " + " is in App billing supported ?");
		}
	}

	public void consumePurchase(final String purchaseToken) {

		// The response code passed to the callback is only logged with the token; callers get no
		// result from this method.
		_billingService.consumePurchase(purchaseToken, new BillingService.ConsumePurchaseListener() {

			@Override
			public void onConsumePurchaseResult(int responseCode) {
				Log.d(LOG_TAG, "onConsumePurchaseListener : " + purchaseToken);

			}

		});

	}

	@Override
	public void requestItemData(final Set<String> skus, final InAppBillingItemDatasListener inAppBillingItemDatasListener) {
		final List<String> skuList = new ArrayList<String>();
		final List<ItemData> result = new ArrayList<ItemData>();

		// The set is copied into a list so batches can be cut by index.
		for (String sku : skus) {
			skuList.add(sku);
		}

		List<String> partialSkuList = new ArrayList<String>();

		for (int i = 0; i < skuList.size(); i++) {
			partialSkuList.add(skuList.get(i));

			// A batch is sent when the index is a non-zero multiple of the limit or is the last
			// index. With a limit of 19, indices 0 to 19 form the first batch of 20 SKUs, indices
			// 20 to 38 the next one of 19, and any rest goes at the last index. An empty set sends
			// nothing.
			if (i != 0 && i % ITEM_DATA_SKU_NUMBER_LIMIT == 0 || i == skuList.size() - 1) {

				_billingService.getInformations(partialSkuList, new BillingService.GetInformationsListener() {
					@Override
					public void onGetInformationsResult(Bundle inappResults, Bundle subscriptionsResults) {

						// Each batch yields separate in-app and subscription bundles, both read
						// from their DETAILS_LIST, and the items are appended to the shared result
						// list in that order.
						List<ItemData> inappItemDatas = jsonToItemDataList(inappResults.getStringArrayList("DETAILS_LIST"));
						List<ItemData> subsItemDatas = jsonToItemDataList(subscriptionsResults.getStringArrayList("DETAILS_LIST"));

						for (ItemData inappItemData : inappItemDatas) {
							result.add(inappItemData);
						}

						for (ItemData subsItemData : subsItemDatas) {
							result.add(subsItemData);
						}
					}
				});

				// A new list is made rather than clearing the old one, because the list already
				// passed to getInformations must keep its contents.
				partialSkuList = new ArrayList<String>();
			}
		}

		Log.w(LOG_TAG, "skus asked : " + skus.size() + ", itemData responded : " + result.size());
		// The listener is handed the same list object that the batch callbacks append to.
		inAppBillingItemDatasListener.onItemDataReceived(result);
	}

	@Override
	public void requestRestoreTransactions(final InAppBillingRestoreListener inAppBillingRestoreListener) {

		// The first call has no continuation token and no earlier transactions.
		restoreTransactions(inAppBillingRestoreListener, null, null);
	}

	private void restoreTransactions(final InAppBillingRestoreListener inAppBillingRestoreListener, final String continuationToken, final List<TransactionData> transactionsAlreadyRestored) {

		BillingService.RestorePurchasesListener restorePurchasesListener = new BillingService.RestorePurchasesListener() {
			@Override
			public void onRestorePurchasesResult(Bundle purchasesResultBundle) {
				Log.d(LOG_TAG, "onRestorePurchaseResult : " + bundleToString(purchasesResultBundle));

				List<TransactionData> transactions = new ArrayList<TransactionData>();

				ArrayList<String> skuList = purchasesResultBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> receipList = purchasesResultBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = purchasesResultBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				if (transactionsAlreadyRestored != null) {
					// Transactions from earlier pages come first, so the final list keeps the page
					// order.
					transactions.addAll(transactionsAlreadyRestored);
				}

				// The receipt and signature lists are read by the same index as the SKU list, so
				// all three must have the same length; the SKU strings themselves are not stored.
				for (int i = 0; i < skuList.size(); i++) {
					TransactionData transactionData = new TransactionData();

					transactionData.setReceipJson(receipList.get(i));
					transactionData.setSignature(signatureList.get(i));
					transactionData.setApiVersion(String.valueOf(3));

					transactions.add(transactionData);
				}

				// Each non-null token starts another request for the next page with everything
				// gathered so far; the listener is called once, with the combined list, when a
				// page comes back without a token.
				if (purchasesResultBundle.getString("INAPP_CONTINUATION_TOKEN") != null) {
					// Restore remaining transactions continuation token
					restoreTransactions(inAppBillingRestoreListener, purchasesResultBundle.getString("INAPP_CONTINUATION_TOKEN"), transactions);
				} else {
					if (inAppBillingRestoreListener != null) {
						inAppBillingRestoreListener.onTransactionsRestored(transactions);
					}
				}
			}
		};

		// A refusal on a later page reports a failure, and the transactions collected so far are
		// not passed to the listener.
		boolean requestSucceeded = _billingService.restorePurchases(restorePurchasesListener, continuationToken);

		if (!requestSucceeded) {
			if (inAppBillingRestoreListener != null) {
				inAppBillingRestoreListener.onTransactionsFailed(INAPP_RESTORE_FAILED, "");
			}
		}
	}

	/**
	 * parse given json string.
	 * 
	 * @param strings
	 *            : json string.
	 * @return ArrayList contain sku informations parsed from json strings, can be an empty ArrayList if an error occurred.
	 */
	private List<ItemData> jsonToItemDataList(List<String> strings) {
		ArrayList<ItemData> res = new ArrayList<ItemData>();
		try {

			// A null list makes this loop throw, which the catch below turns into an empty result.
			for (String stringItem : strings) {
				JSONObject jsonObject = new JSONObject(stringItem);
				// getString throws when a field is missing, so one bad entry stops the parsing;
				// items parsed before it are still returned.
				String sku = jsonObject.getString("productId");
				String title = jsonObject.getString("title");
				String desc = jsonObject.getString("description");
				String price = jsonObject.getString("price");
				// No icon URL is read from the JSON, so every ItemData built here has a null icon.
				String iconUrl = null;
				String type = jsonObject.getString("type");

				res.add(new ItemData(sku, title, desc, price, iconUrl, type));

			}

		} catch (Exception e) {
			Log.d(LOG_TAG, "GoogleInAppManager can't parse given JSON string.");
		}

		return res;
	}

	/**
	 * Utils method use for debugging purpose.
	 * 
	 * @param bundle
	 *            : The bundle to transform into String.
	 * @return String corresponding to passed bundle.
	 */
	private final static String bundleToString(Bundle bundle) {
		// Pairs are appended with no separator, so a bundle holding A=1 and B=2 gives
		// "Bundle--A:1B:2", in keySet order.
		String res = "Bundle--";

		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			res += key + ":" + value.toString();
		}

		return res;
	}

	/**
	 * Return the developerPayload contains in given json string.
	 * 
	 * @param json
	 *            : The corresponding json containing developerPayload.
	 * @return String: the developerPayload or null if an error occurred.
	 */
	private static String payloadFromGoogleReceip(String json) {
		String developerPayload = null;

		// Get the developer payload parameter
		try {
			JSONObject obj = new JSONObject(json);
			// A missing developerPayload field throws JSONException, leaving the result null.
			developerPayload = obj.getString("developerPayload");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return developerPayload;
	}

	/*********************************
	 * EXTERNAL OVERRIDE METHODS
	 *********************************/

	@Override
	public void runTest(String receipt, String signature) {
	}

	/**
	 * Consumes all owned purchases.
	 */
	private void consumeAllPurchases() {
		// Only the purchases in the first page returned are consumed, since no continuation token
		// is passed or followed.
		BillingService.RestorePurchasesListener restorePurchasesListener = new BillingService.RestorePurchasesListener() {
			@Override
			public void onRestorePurchasesResult(Bundle purchasesResultBundle) {
				ArrayList<String> listJson = purchasesResultBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				for (String productJson : listJson) {
					try {
						JSONObject jsonObject = new JSONObject(productJson);
						String purchaseToken = jsonObject.getString("purchaseToken");

						// Each token is consumed with its own request; a receipt that fails to
						// parse is skipped and the loop goes on with the next one.
						consumePurchase(purchaseToken);

						Log.d(LOG_TAG, jsonObject.getString("productId") + " consumed");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		};
		_billingService.restorePurchases(restorePurchasesListener, null);
	}

	/*********************************
	 * TEST METHODS
	 *********************************/

	private void testItemData() {
		// Being a Set, the repeated adds of "android.purchased.test" and
		// "com.example.managedtest2" collapse, leaving 35 distinct SKUs, which requestItemData
		// sends as a batch of 20 and then a batch of 15.
		Set<String> skus = new HashSet<String>();
		skus.add("android.purchased.test");
		skus.add("com.sample.test");
		skus.add("androtehjkfghjvfld");
		skus.add("android.purchased.test");
		skus.add("com.example.managedtest2");
		skus.add("com.example.managedtest2");
		skus.add("com.example.android.testabo4");
		skus.add("com.example.managedtest10");
		skus.add("com.example.managedtest11");
		skus.add("com.example.managedtest12");
		skus.add("com.example.managedtest13");
		skus.add("com.example.managedtest14");
		skus.add("com.example.managedtest15");
		skus.add("com.example.managedtest16");
		skus.add("com.example.managedtest17");
		skus.add("com.example.managedtest18");
		skus.add("com.example.managedtest19");
		skus.add("com.example.managedtest20");
		skus.add("com.example.managedtest21");
		skus.add("com.example.managedtest22");
		skus.add("com.example.managedtest23");
		skus.add("com.example.managedtest24");
		skus.add("com.example.managedtest25");
		skus.add("com.example.managedtest26");
		skus.add("com.example.managedtest27");
		skus.add("com.example.managedtest28");
		skus.add("com.example.managedtest29");
		skus.add("com.example.managedtest30");
		skus.add("com.example.managedtest31");
		skus.add("com.example.managedtest32");
		skus.add("com.example.managedtest33");
		skus.add("com.example.managedtest34");
		skus.add("com.example.managedtest35");
		skus.add("com.example.managedtest36");
		skus.add("com.example.managedtest37");
		skus.add("com.example.managedtest38");
		skus.add("com.example.managedtest39");

		requestItemData(skus, new InAppBillingItemDatasListener() {

			@Override
			public void onItemDataReceived(List<ItemData> skuDatas) {
				// Only the count of the list received is logged.
				Log.d(LOG_TAG, "request item data OK : " + skuDatas.size() + " itemDatas retrieved");

			}
		});
	}
}
