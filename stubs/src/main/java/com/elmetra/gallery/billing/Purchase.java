// Part of the billing stand-in (see IabHelper): one owned product.
package com.elmetra.gallery.billing;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** 0: purchased. */
    public int getPurchaseState() {
        // Fixed here; the imitated class parses it from purchase JSON.
        return 0;
    }
}
