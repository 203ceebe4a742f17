/*
 * Callback that gives an issue's source, its hashUBIH value and kind, with the request's outcome.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface SourceIssueListener {

    void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, ConnectionError error);
}
