/*
 * Callbacks for the user's library. Fetching returns full IssueInfo objects, while adding and
 * removing return only lists of issue ids; each also carries the outcome as a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface DisplayInLibraryIssuesListener {

    void onGetUserLibraryIssuesFinished(List<IssueInfo> userLibraryIssues, ConnectionError error);

    void onAddInUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError connectionError);

    void onRemoveFromUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError connectionError);
}
