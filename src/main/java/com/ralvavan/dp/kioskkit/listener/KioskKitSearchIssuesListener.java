/*
 * Callback that receives the issues found for a search term, with the term passed back and the
 * outcome.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

public interface KioskKitSearchIssuesListener {

    void onIssuesWithSearchTermRetrieved(List<Issue> issues, String searchTerm, ConnectionError error);
}
