/*
 * Represents one SKU with its price and decides whether a list of owned SKUs covers it.
 * checkPurchased stops at the first owned SKU that is either in the inherited item list, reported
 * through the listener as restored, or equal to productId, reported as purchased.
 */
package com.nordelor.coolsms.ui.adcontrol.inapppurchase;

import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;

public class Product extends ProductList{

    public String getProductId() {
        return productId;
    }

    private String productId;

    private PurchaseListener listener;
    private String price;

    public void setPrice(String price){
        this.price=price;
    }

    public Product(String productId){

      this.productId=productId;
    }

    /**
     * dataList and signatureList, when non-null, are read at the same index as items, so they must
     * be at least as long. Example: items [x, y], productId y and an empty inherited list: x
     * matches nothing, y equals productId, so onProductPurchased(y, data[1], sig[1]) fires and
     * true is returned.
     */
    public boolean checkPurchased(ArrayList items,
                                  ArrayList dataList, ArrayList signatureList) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        ArrayList purchased = this.getItems();
        if (purchased == null) {
            purchased = new ArrayList();
        }

        for (int i = 0; i < items.size(); ++i) {
            String sku = (String) items.get(i);
            String data = null;
            if (dataList != null)
                data = (String) dataList.get(i);
            String signature = null;
            if (signatureList != null)
                signature = (String) signatureList.get(i);

            if (Loger.isD())
                Loger.i("InappPurchaser", "checkPurchased---------->id = " + sku + "data=" + data + "signature=" + signature);

            if (purchased.contains(sku)) {
                if (listener != null)
                    listener.onProductRestored(sku, data, signature);
                return true;
            }


            if (productId.equals(sku)) {
                if (listener != null)
                    listener.onProductPurchased(sku, data, signature);
                return true;
            }
        }

        return false;
    }

    public static interface PurchaseListener {

        public void onProductPurchased(String productId, String orderId, String signature);

        public void onProductRestored(String productId, String orderId, String signature);

    }

}
