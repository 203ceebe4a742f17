/*
 * Holds one product as stored locally, made from the server's ProductInfo, and links it to other
 * rows by id fields. titleId ties it to a Title, which Title.getProducts queries by, and
 * subscriptionFamilyId ties an offer to its family, which getSubscriptions queries by. The linked
 * Title is resolved lazily through the current KioskKitDataController's title DAO and cached.
 * Equality and hash rest on id alone.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.kioskkit.KioskKitDataController;

import java.util.List;
import java.util.UUID;

/**
 * A locally stored product: an issue product, a subscription family, or one of a family's
 * subscription offers. Two products are equal when their ids are.
 */
public class Product {

    private String id;
    private String sku;
    private String label;
    private ProductKind kind;
    private String subscriptionInterval;
    private String typeOfIssue;
    private String price;
    private boolean isSubscribed;
    private String titleId;
    private String subscriptionFamilyId;

    /**
     * Cached Title, kept in step with titleId by setTitle. It is transient, so Gson skips it.
     */
    private transient Title _title;

    public static Product getProductFromProductInfo(ProductInfo info, Title title) {
        // info must not be null, as its getters are called directly. Price, subscription state and
        // family stay at their defaults until the setters run.
        Product product = new Product();
        product.id = info.getProductId();
        product.sku = info.getSku();
        product.label = info.getLabel();
        product.kind = info.getKind();
        product.subscriptionInterval = info.getSubscriptionInterval();
        product.typeOfIssue = info.getTypeOfIssue();
        product.setTitle(title);
        return product;
    }

    /**
     * @return a new id for a product made on the device, starting with "auto"
     */
    public static String getAutoId() {
        // Gives "auto-" followed by a 36-character random UUID, so two calls practically never
        // clash.
        return "auto-" + UUID.randomUUID();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Title getTitle() {
        // Same lazy lookup as Issue.getTitle: the first DAO match is cached, and a miss leaves
        // null and queries again next time.
        if (_title == null && titleId != null) {
            List<Title> titles = KioskKitDataController.getCurrent().getTitleDao().queryEqual("id", titleId);
            _title = titles.isEmpty() ? null : titles.get(0);
        }
        return _title;
    }

    public void setTitle(Title title) {
        _title = title;
        // Clearing the title also clears titleId, so Title.getProducts no longer finds this
        // product.
        titleId = title != null ? title.getId() : null;
    }

    public ProductKind getKind() {
        return kind;
    }

    public void setKind(ProductKind kind) {
        this.kind = kind;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSubscriptionInterval() {
        return subscriptionInterval;
    }

    /**
     * @return the stored subscription offers of this family
     */
    public List<Product> getSubscriptions() {
        // Offers are the products whose subscriptionFamilyId equals this id, as set by
        // setSubscriptionFamily on each offer.
        return KioskKitDataController.getCurrent().getProductDao().queryEqual("subscriptionFamilyId", id);
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public void setSubscriptionFamily(Product family) {
        subscriptionFamilyId = family != null ? family.getId() : null;
    }

    @Override
    public boolean equals(Object other) {
        // Compares ids only, so a stored copy and a freshly built product with the same id are
        // equal; List.contains in KioskSubscribeActivity relies on this.
        return other instanceof Product && id != null && id.equals(((Product) other).id);
    }

    @Override
    public int hashCode() {
        // Returning 0 for a null id keeps hashCode consistent with equals.
        return id != null ? id.hashCode() : 0;
    }
}
