/*
 * Callback that receives the newly purchased issues as IssueInfo objects, with the outcome of the
 * request.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface PurchasedIssuesListener {

    void onPurchasedIssuesFinished(List<IssueInfo> newPurchasedIssues, ConnectionError error);
}
