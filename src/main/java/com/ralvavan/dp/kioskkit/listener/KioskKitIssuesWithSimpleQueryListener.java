package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.HashMap;
import java.util.List;

public interface KioskKitIssuesWithSimpleQueryListener {

    /**
     * @param issuesByTitle title id to its issues, null when the request failed
     */
    void onIssuesWithSimpleQueryRetrieved(HashMap<String, List<Issue>> issuesByTitle, ConnectionError error);
}
