/*
 * Holds a store product's details as given to the constructor, the only place the fields are set;
 * of them, only sku and price can be read back.
 */
package com.ralvavan.inapp.model;

/**
 * One store product's details, as the store describes it.
 */
public class ItemData {

    private String _sku;
    private String _title;
    private String _description;
    private String _price;
    private String _iconUrl;
    private String _type;

    public ItemData(String sku, String title, String description, String price, String iconUrl, String type) {
        _sku = sku;
        _title = title;
        _description = description;
        _price = price;
        _iconUrl = iconUrl;
        _type = type;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }
}
