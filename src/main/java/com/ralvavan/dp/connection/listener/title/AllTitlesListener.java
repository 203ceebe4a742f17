/*
 * Callback that receives every title as TitleInfo objects, each with its products, and the
 * request's outcome.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

public interface AllTitlesListener {

    void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error);
}
