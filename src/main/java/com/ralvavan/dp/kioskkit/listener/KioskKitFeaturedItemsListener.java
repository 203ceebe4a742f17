/*
 * Callback that receives the featured entries with their key and locale, plus the request's
 * outcome.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.List;

public interface KioskKitFeaturedItemsListener {

    void onFeaturedItemsRetrieved(List<Object> entries, String key, String locale, ConnectionError error);
}
