/*
 * Holds the details of one in-app purchase in final fields that only the constructor sets, so an
 * instance cannot change after it is built and the same object can be passed to several
 * TrackIapCallback hooks.
 */
package galnofen.android.appevent.impl;

/**
 * One in-app purchase as the store reports it.
 */
public class TrackIapInfo {
    private final String appStoreProductTitle;
    private final String appStoreSku;
    private final int quantity;
    private final double price;
    private final String currency;
    private final String transactionId;

    /**
     * Stores each value as given, without checks, so any string may be null and quantity or price
     * may be zero or negative if the caller passes them that way.
     */
    public TrackIapInfo(String appStoreProductTitle, String appStoreSku, int quantity, double price,
                        String currency, String transactionId) {
        this.appStoreProductTitle = appStoreProductTitle;
        this.appStoreSku = appStoreSku;
        this.quantity = quantity;
        this.price = price;
        this.currency = currency;
        this.transactionId = transactionId;
    }

    public String getAppStoreProductTitle() {
        return appStoreProductTitle;
    }

    public String getAppStoreSku() {
        return appStoreSku;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
