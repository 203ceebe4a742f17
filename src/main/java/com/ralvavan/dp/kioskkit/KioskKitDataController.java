/*
 * SQLiteOpenHelper for "kioskkit.db" that builds three DAOs sharing this helper, one each for
 * issues, titles and products, each with its own indexed column list. onCreate creates the three
 * tables, and the constructor records the new instance in a static so models can reach it through
 * getCurrent.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;

/**
 * Owns the kiosk's local database and hands out one DAO per model.
 */
public class KioskKitDataController extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "kioskkit.db";
    private static final int DATABASE_VERSION = 1;

    private static KioskKitDataController sCurrent;

    private final KioskKitDao<Issue> _issueDao;
    private final KioskKitDao<Title> _titleDao;
    private final KioskKitDao<Product> _productDao;

    public KioskKitDataController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Each listed name must be a field declared on Issue, because the DAO reads these names by
        // reflection.
        _issueDao = new KioskKitDao<Issue>(this, "issue", Issue.class, "sku", "titleId", "publicationDate", "available",
                "acquired", "inLibrary", "acquirableViaSubscription");
        _titleDao = new KioskKitDao<Title>(this, "title", Title.class, "name");
        _productDao = new KioskKitDao<Product>(this, "product", Product.class, "sku", "titleId", "isSubscribed",
                "typeOfIssue", "kind", "subscriptionInterval", "subscriptionFamilyId");
        // Each construction replaces the static, so the most recently created instance wins, and
        // getCurrent returns null before any exists.
        sCurrent = this;
    }

    /**
     * @return the data controller the models read their stored relations from
     */
    public static KioskKitDataController getCurrent() {
        return sCurrent;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so the column lists above shape only
        // new databases.
        _issueDao.createTable(db);
        _titleDao.createTable(db);
        _productDao.createTable(db);
    }

    /**
     * Called only when DATABASE_VERSION is raised above the version stored in the file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public KioskKitDao<Issue> getIssueDao() {
        return _issueDao;
    }

    public KioskKitDao<Title> getTitleDao() {
        return _titleDao;
    }

    public KioskKitDao<Product> getProductDao() {
        return _productDao;
    }
}
