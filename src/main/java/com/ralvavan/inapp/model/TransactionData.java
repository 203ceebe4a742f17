/*
 * Carries one owned purchase from a restore: the receipt JSON, its signature and the store API
 * version. Each is set through its own unchecked setter, so any may be null. RestoreManager's
 * listener receives one per transaction.
 */
package com.ralvavan.inapp.model;

/**
 * One owned purchase returned by a restore.
 */
public class TransactionData {

    private String _receipJson;
    private String _signature;
    private String _apiVersion;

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

    public String getApiVersion() {
        return _apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        _apiVersion = apiVersion;
    }
}
