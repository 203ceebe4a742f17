/*
 * Carries a completed store purchase as plain fields set one by one: the store receipt JSON and
 * its signature, the request id, the issue or subscription and title it is for, a payload and the
 * store API version. Nothing is checked on set, so any field may be null.
 */
package com.ralvavan.inapp.model;

/**
 * One completed store purchase, handed on to be validated by the server. The field names are
 * those Gson writes, and KioskKitController reads them back under these names.
 */
public class PurchaseData {

    private String _requestId;
    private String _receipJson;
    private String _signature;
    /**
     * Separate issue and subscription ids let one class serve both issue purchases and
     * subscriptions.
     */
    private String _issueId;
    private String _subscriptionId;
    private String _titleId;
    private String _payload;
    private String _apiVersion;

    public String getRequestId() {
        return _requestId;
    }

    public void setRequestId(String requestId) {
        _requestId = requestId;
    }

    public String getReceipJson() {
        return _receipJson;
    }

    public void setReceipJson(String receipJson) {
        _receipJson = receipJson;
    }

    public String getSignature() {
        return _signature;
    }

    public void setSignature(String signature) {
        _signature = signature;
    }

    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    public String getSubscriptionId() {
        return _subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        _subscriptionId = subscriptionId;
    }

    public String getTitleId() {
        return _titleId;
    }

    public void setTitleId(String titleId) {
        _titleId = titleId;
    }

    public void setPayload(String payload) {
        _payload = payload;
    }

    public String getApiVersion() {
        return _apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        _apiVersion = apiVersion;
    }
}
