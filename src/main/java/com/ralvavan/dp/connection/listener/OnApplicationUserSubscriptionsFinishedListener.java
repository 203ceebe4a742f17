/*
 * Callback that receives the application user's subscription products as ProductInfo, with the
 * outcome as a ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

public interface OnApplicationUserSubscriptionsFinishedListener {

    void onApplicationUserSubscriptionsFinished(List<ProductInfo> subscriptions, ConnectionError connectionError);
}
