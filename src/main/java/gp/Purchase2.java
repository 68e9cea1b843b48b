package gp;

/**
 * A paid purchase as the billing screens keep it.
 */
public class Purchase2 {
    public final String sku;
    public final String purchaseToken;

    public Purchase2(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }
}
