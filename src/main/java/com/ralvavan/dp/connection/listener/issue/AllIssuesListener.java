/*
 * Callback that receives every issue of one title, identified by its title id, with the request's
 * outcome.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface AllIssuesListener {

    void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error);
}
