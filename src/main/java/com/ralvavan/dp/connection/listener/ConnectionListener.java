/*
 * Callback interface for the answers to requests made for a whole session. Because it extends four
 * single-purpose listeners, one object also receives the titles, all-issues, issue-source and
 * transaction-restore callbacks. Most methods carry the outcome as a ConnectionError next to their
 * payload.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Receives the answers of the ConnectionHelper requests made on behalf of a whole session.
 */
public interface ConnectionListener extends AllTitlesListener, AllIssuesListener, SourceIssueListener, OnTransactionRestoredListener {

    void onConnectionEtablished(ConnectionError error);

    void onAccountCreationFinished(ConnectionError error);

    void onLookUpAccountFinished(ConnectionError error);

    void onAccountLinked(ConnectionError error);

    void onAccountUnlinked(ConnectionError error);

    void onAllCategoriesFinished(List<CategoryInfo> categories, ConnectionError error);

    /**
     * Issues and categories arrive together, with an untyped info map beside them.
     */
    void onIssuesForCategoriesFinished(List<IssueInfo> issues, List<CategoryInfo> categories, HashMap<String, Object> info, ConnectionError error);

    void onUserSubscriptionsFinished(String titleId, List<ProductInfo> subscriptions, ConnectionError error);

    /**
     * Unlike most callbacks here, this one and the next three carry no ConnectionError argument;
     * their only payload is the map.
     */
    void onIssueThumbFinished(HashMap<String, Object> issueInfo);

    void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo);

    void onIssuePreviewFinished(HashMap<String, Object> issueInfo);

    void onIssueSummaryFinished(HashMap<String, Object> issueInfo);

    void onIssuesMetadataFinished(HashMap<String, Object> metadataNamesAndValues, ConnectionError error);

    void onNotificationSubscribed(ConnectionError error);

    void onNotificationUnsubscribed(ConnectionError error);
}
