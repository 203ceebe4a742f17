package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

public interface KioskKitControllerListener {

    void onLoginCompleted(KioskKitController controller);

    void onLoginFailed(KioskKitController controller, ConnectionError error);

    void onIssueListUpdated(KioskKitController controller);

    /**
     * The issues are no longer owned or in the library: their downloaded content may be removed.
     */
    void canRemoveDataForIssue(List<Issue> issues);

    void onError(KioskKitController controller, ConnectionError error);
}
