package com.nordelor.coolsms.purchase.util;

/**
 * One owned product: a store purchase or subscription, or a product bought with coins (item type
 * "coinsdk"). The fields mirror the columns of the subscription table.
 */
public class Purchase {
    public String orderId;
    public String packageName;
    public String productId;
    public int purchaseState;
    public long purchaseTime;
    public String type;
    String developerPayload;
    String purchaseToken;
    String amount;
    private int autoRenewing;

    public Purchase() {
    }

    /**
     * A purchase recorded by the app itself, such as a coin purchase: it is owned from now on.
     */
    public Purchase(String itemType, String productId) {
        this.type = itemType;
        this.productId = productId;
        this.purchaseTime = System.currentTimeMillis();
    }

    public String getItemType() {
        return type;
    }

    public String getType() {
        return type;
    }

    public String getSku() {
        return productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getAmount() {
        return amount;
    }

    public int getAutoRenewing() {
        return autoRenewing;
    }

    public void setAutoRenewing(int autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + type + ", productId:" + productId + ", orderId:" + orderId + ")";
    }
}
