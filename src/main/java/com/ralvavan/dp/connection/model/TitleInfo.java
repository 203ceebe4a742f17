package com.ralvavan.dp.connection.model;

import java.util.List;

/**
 * A title as the server describes it, with its products.
 */
public class TitleInfo {

    private String id;
    private String name;
    private String description;
    private List<ProductInfo> products;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<ProductInfo> getProducts() {
        return products;
    }
}
