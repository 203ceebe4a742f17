/*
 * Purchase callbacks keyed by the caller's request id; the failure callback also says whether its
 * message was already shown.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitPurchaseListener {

    void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown);

    void onPurchaseCompleted(String requestId, String issueOrSubscriptionId);
}
