/*
 * Holds a title's id, name and description, copied from the server's TitleInfo. It finds its
 * issues and products by querying the current KioskKitDataController's DAOs for rows whose titleId
 * equals this id; those rows get titleId from Issue.getIssueFromIssueInfo and Product.setTitle.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.KioskKitDataController;

import java.util.List;

/**
 * A locally stored publication title.
 */
public class Title {

    private String id;
    private String name;
    private String description;

    public static Title getTitleFromTitleInfo(TitleInfo info) {
        // info must not be null, as its getters are called directly.
        Title title = new Title();
        title.id = info.getId();
        title.name = info.getName();
        title.description = info.getDescription();
        return title;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the stored issues of this title
     */
    public List<Issue> getIssues() {
        return KioskKitDataController.getCurrent().getIssueDao().queryEqual("titleId", id);
    }

    /**
     * @return the stored products of this title
     */
    public List<Product> getProducts() {
        return KioskKitDataController.getCurrent().getProductDao().queryEqual("titleId", id);
    }
}
