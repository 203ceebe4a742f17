/*
 * Callback for an added issue that passes back the request id, so the answer can be matched to its
 * request.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnIssueAddedListener {

    void onIssueAdded(String issueId, ConnectionError error, String requestId);
}
