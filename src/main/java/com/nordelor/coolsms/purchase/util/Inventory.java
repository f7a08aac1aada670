package com.nordelor.coolsms.purchase.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory implements Serializable {
    Map skuDetails = new HashMap();

    Map purchases = new HashMap();

    public SkuDetails getSkuDetails(String sku) {
        return (SkuDetails) skuDetails.get(sku);
    }

    /**
     * Returns the purchase of the given product.
     */
    public Purchase getPurchase(String sku) {
        return (Purchase) purchases.get(sku);
    }

    /**
     * Returns a list of all owned product IDs of the given item type.
     */
    List getAllOwnedSkus(String itemType) {
        List result = new ArrayList();
        for (Purchase p : (Collection<Purchase>)purchases.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    /**
     * Returns a list of all purchases.
     */
    public List getAllPurchases() {
        return new ArrayList(purchases.values());
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
