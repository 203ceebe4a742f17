package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;

import java.util.Date;
import java.util.HashMap;

/**
 * An issue as the server describes it, with the current account's rights on it. The kiosk's
 * Issue is built from these fields, under the same names.
 */
public class IssueInfo {

    private String id;
    private String titleBundleId;
    private String name;
    private String description;
    private String sku;
    private Date publicationDate;
    private IssueAvailability availability;
    private boolean free;
    private boolean acquired;
    private boolean inLibrary;
    private boolean acquirableViaSubscription;
    private HashMap<String, Object> metaDatas;

    public String getId() {
        return id;
    }

    public String getTitleBundleId() {
        return titleBundleId;
    }

    public IssueAvailability getAvailability() {
        return availability;
    }

    public boolean isAcquired() {
        return acquired;
    }

    public boolean isInLibrary() {
        return inLibrary;
    }
}
