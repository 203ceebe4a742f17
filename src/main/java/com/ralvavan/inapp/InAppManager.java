package com.ralvavan.inapp;

import android.content.Context;

import com.ralvavan.inapp.model.ItemData;
import com.ralvavan.inapp.model.PurchaseData;
import com.ralvavan.inapp.model.TransactionData;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Base for a store-specific billing manager. The factory builds subclasses by reflection from a
 * class name, so each one needs a constructor taking a single Context that can be invoked from the
 * factory. Whatever getInAppStoreProfile returns becomes the factory's current store once billing
 * is reported supported.
 */
public abstract class InAppManager
{

    /**
     * INAPP_RESTORE_FAILED and INAPP_ERROR both equal 0, so a receiver cannot tell them apart by
     * value. A switch over these constants also cannot list both as case labels.
     */
    public static final int INAPP_RESTORE_FAILED = 0;
    public static final int INAPP_ERROR = 0;
    /**
     * Codes 1 to 5 differ from each other and from 0. Any new code needs its own value, because
     * receivers compare codes by value only.
     */
    public static final int INAPP_ERROR_DEVELOPPER_ERROR = 1;
    public static final int INAPP_ERROR_ALREADY_PURCHASED = 2;
    public static final int INAPP_ERROR_USER_CANCEL = 3;
    public static final int INAPP_ERROR_SKU_INVALID = 4;
    public static final int INAPP_ERROR_CONSUMABLE_ALREADY_PURCHASED = 5;
    /**
     * Public key strings. Anything that builds or reads a payload with them depends on their exact
     * text, so changing a value changes what is written or matched.
     */
    public static final String DEVELOPER_PAYLOAD_ISSUE_ID = "issueId";
    public static final String DEVELOPER_PAYLOAD_TITLE_ID = "titleId";
    public static final String DEVELOPER_PAYLOAD_SUBSCRIPTION_ID = "subscriptionId";

    /**
     * This interface is used to handle the result of
     * {@link InAppManager#requestInAppBillingSupported(InAppBillingSupportedListener)}.
     *
     */
    public interface InAppBillingSupportedListener
    {
        /**
         * This method is called after request @ {@link InAppManager#requestInAppBillingSupported}.
         *
         * @param inAppManager the InAppManager instance
         * @param supported    true if supported
         * @param sandBoxMode  true if sandBox mode
         */
        public void onInAppBillingSupported(InAppManager inAppManager, boolean supported, boolean sandBoxMode);
    }

    /**
     * This interface is used to be used into an InAppManager.
     * When You called {@link InAppManager#requestItemData(Set, InAppBillingItemDatasListener)}, the result was received
     * into {@link InAppBillingItemDatasListener#onItemDataReceived(List)}
     *
     */
    public interface InAppBillingItemDatasListener
    {
        /**
         * When You called {@link InAppManager#requestItemData(Set, InAppBillingItemDatasListener)}, the result was received
         * into {@link InAppBillingItemDatasListener#onItemDataReceived(List)}
         *
         * @param datas This object contain the list of {@link ItemData} returned by InApp Store
         */
        public void onItemDataReceived(List<ItemData> datas);
    }

    /**
     * This is the InApp interface used to handle informations during a purchase.
     *
     */
    public interface InAppBillingPurchaseListener
    {
        /**
         * This method is called when a purchase needs to be validated before going further
         *
         * @param purchaseObject Object to be validated
         * @return true if you want to validate it else false
         */
        public boolean onRequestShouldBeValidated(PurchaseData purchaseObject);

        /**
         * This method is called when an InAppPurchase was validated.
         *
         * @param purchaseSignature Your Store Signature
         * @param purchaseString    Content of purchased object.
         */
        public void onInAppPurchaseValidated(String purchaseSignature, String purchaseString);

        /**
         * This method is called when an InAppPurchase was in Error
         *
         * @param errorCode          : Error code
         * @param errorMessage       : Error message
         * @param isAFeatureReported : true if the error is reported
         */
        public void onInAppPurchaseError(int errorCode, String errorMessage, boolean isAFeatureReported);

    }

    /**
     * This interface is used to handle information on restore Transactions Request
     *
     */
    public interface InAppBillingRestoreListener
    {
        /**
         * Called when the restore transactions request failed.
         *
         * @param errorCode:    Error code
         * @param errorMessage: Error message
         */
        public void onTransactionsFailed(int errorCode, String errorMessage);

        /**
         * Called when the restore transactions succeeded.
         *
         * @param transactionItems : This object contain the list of {@link TransactionData}
         */
        public void onTransactionsRestored(List<TransactionData> transactionItems);

    }

    /**
     * The context is not kept here. This constructor shape lets InAppManagerFactory find and call
     * a subclass constructor through getDeclaredConstructor(Context.class).
     */
    public InAppManager(Context context)
    {
    }

    /**
     * This method is used to check if InAppBiling is supported.
     *
     * @param inAppBillingSupportedListener for informing back whether the InAppManager is supported
     */
    public abstract void requestInAppBillingSupported(InAppBillingSupportedListener inAppBillingSupportedListener);

    /**
     * This method is used to request a specific set of products from the selected store
     *
     * @param skus                          Set of Sku-ids of the products to get from the store
     * @param inAppBillingItemDatasListener Listener for ItemDatas react
     */
    public abstract void requestItemData(final Set<String> skus, final InAppBillingItemDatasListener inAppBillingItemDatasListener);

    /**
     * This method is used when a Product have to be purchased through the specific
     * InApp Store framework.
     *
     * @param sku                          The unique sku-id of the product to be buy
     * @param itemType                     the store's item type, "inapp" or "subs"
     * @param developerPayload             (optional) the payload keys and values
     * @param inAppBillingPurchaseListener your listener
     */
    public abstract void requestPurchase(String sku, String itemType, HashMap<String,String> developerPayload, final InAppBillingPurchaseListener inAppBillingPurchaseListener);

    /**
     * This method is used when an App need to restore past Transactions.
     *
     * @param inAppBillingRestoreListener Your restore listener for restore transactions closure
     */
    public abstract void requestRestoreTransactions(final InAppBillingRestoreListener inAppBillingRestoreListener);

    /**
     * This method is used for testing in app billing.
     *
     * @param developerPayload the developerPayload
     * @param sku              the sku-id
     */
    public abstract void runTest(String developerPayload, String sku);

    /**
     * This method is used to know whether all ItemData informations are supported by the store
     *
     * @return true if all itemData informations are supported
     */
    public abstract boolean isItemDataSupported();

    /**
     * This method is used to know if restore transactions are enabled
     *
     * @return true if restore transaction is enabled
     */
    public abstract boolean isRestoreTransactionsEnabled();

    /**
     * This method is used to know what is the current store used
     *
     * @return the real InAppStoreProfile instance
     */
     public abstract InAppManagerFactory.InAppStoreProfile getInAppStoreProfile();
}
