package ca.rennevan.kickofflegends.tools.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns (bought and not yet consumed), by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    /** Null when the sku is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
