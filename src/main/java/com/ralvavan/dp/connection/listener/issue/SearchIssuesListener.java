/*
 * Callback that receives the issues matching a search as IssueInfo objects, with the search's
 * outcome.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface SearchIssuesListener {

    void onSearchIssuesFinished(List<IssueInfo> searchIssuesInfo, ConnectionError error);
}
