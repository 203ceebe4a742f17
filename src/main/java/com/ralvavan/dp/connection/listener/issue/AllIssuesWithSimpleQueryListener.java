package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * Receives, per title id, a map whose "issues" entry is the list of IssueInfo.
 */
public interface AllIssuesWithSimpleQueryListener {

    void onAllIssuesWithSimpleQueryFinished(HashMap<String, Object> result, ConnectionError error);
}
