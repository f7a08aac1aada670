package com.nordelor.coolsms.purchase.util;

/**
 * Store listing of one product: its id and its price as the store formats it.
 */
public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String price;

    public SkuDetails(String itemType, String sku, String price) {
        this.itemType = itemType;
        this.sku = sku;
        this.price = price;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + ", " + price + ")";
    }
}
