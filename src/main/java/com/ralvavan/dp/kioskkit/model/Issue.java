/*
 * Holds one issue's data as stored locally. It is built from the server's IssueInfo by a Gson
 * round trip, and its Title is resolved lazily through the title DAO of the current
 * KioskKitDataController. The titleId field links issue and title both ways: Title.getIssues
 * queries issues by it, and getTitle looks the title up by it. Purchase and reading state
 * (acquired, read, readDate, inLibrary, buying, price) changes through setters after creation.
 */
package com.ralvavan.dp.kioskkit.model;

import com.google.gson.Gson;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.kioskkit.KioskKitDataController;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A locally stored magazine issue. The fields named like the DAO's columns are the ones queried.
 */
public class Issue {

    private String id;
    private String sku;
    private String titleId;
    private String name;
    private String description;
    private Date publicationDate;
    private IssueAvailability availability;
    /**
     * Set from availability in getIssueFromIssueInfo, replacing whatever the JSON copy gave; it is
     * true only for ReadyForSale.
     */
    private boolean available;
    private boolean free;
    private boolean acquired;
    private boolean inLibrary;
    private boolean acquirableViaSubscription;
    private boolean read;
    private Date readDate;
    private boolean buying;
    private String price;
    private HashMap<String, Object> metaDatas;

    /**
     * Cached Title. It is transient, so Gson skips it: after deserialization it starts null, and
     * getTitle reloads it from titleId.
     */
    private transient Title _title;

    /**
     * @return the issue the server describes, in the given title (the server's title id when
     *         null), or null without info
     */
    public static Issue getIssueFromIssueInfo(IssueInfo info, Title title, Gson gson) {
        if (info == null) {
            return null;
        }
        // IssueInfo carries the same fields under the same names.
        Issue issue = gson.fromJson(gson.toJson(info), Issue.class);
        issue.available = info.getAvailability() == IssueAvailability.ReadyForSale;
        // A given title wins over the server's bundle id. For example, with title null and a
        // bundle id of "t1", titleId becomes "t1" and _title stays null until getTitle looks it
        // up.
        issue.titleId = title != null ? title.getId() : info.getTitleBundleId();
        issue._title = title;
        return issue;
    }

    public String getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        // Never null: a missing name reads as an empty string, as does a missing description
        // below.
        return name != null ? name : "";
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public HashMap<String, Object> getMetaDatas() {
        return metaDatas;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public IssueAvailability getAvailability() {
        return availability;
    }

    public Title getTitle() {
        // Without a cached title, queries the title DAO by titleId and keeps the first match. When
        // nothing matches, _title stays null and each later call queries again.
        if (_title == null && titleId != null) {
            List<Title> titles = KioskKitDataController.getCurrent().getTitleDao().queryEqual("id", titleId);
            _title = titles.isEmpty() ? null : titles.get(0);
        }
        return _title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isAcquired() {
        return acquired;
    }

    public void setAcquired(boolean acquired) {
        this.acquired = acquired;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Date getReadDate() {
        return readDate;
    }

    public void setReadDate(Date readDate) {
        this.readDate = readDate;
    }

    public void setInLibrary(boolean inLibrary) {
        this.inLibrary = inLibrary;
    }

    public void setBuying(boolean buying) {
        this.buying = buying;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isAcquirableViaSubscription() {
        return acquirableViaSubscription;
    }
}
