package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * Receives featured items: "key", "languageCode" and the "entries" list.
 */
public interface OnConnectionHelperFeaturedItemsListener {

    void onGetFeaturedItems(HashMap<String, Object> result, ConnectionError error);
}
