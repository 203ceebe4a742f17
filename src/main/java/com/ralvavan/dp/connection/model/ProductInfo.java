package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;

import java.util.List;

/**
 * A product as the server describes it: an issue product, or a subscription family whose
 * subscription products are its offers.
 */
public class ProductInfo {

    private String productId;
    private String sku;
    private String label;
    private ProductKind kind;
    private String subscriptionInterval;
    private String typeOfIssue;
    private List<ProductInfo> subscriptionProducts;

    public String getProductId() {
        return productId;
    }

    public String getSku() {
        return sku;
    }

    public String getLabel() {
        return label;
    }

    public ProductKind getKind() {
        return kind;
    }

    public String getSubscriptionInterval() {
        return subscriptionInterval;
    }

    public String getTypeOfIssue() {
        return typeOfIssue;
    }

    public List<ProductInfo> getSubscriptionProducts() {
        return subscriptionProducts;
    }
}
