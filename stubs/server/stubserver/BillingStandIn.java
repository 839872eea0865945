package stubserver;

/*
 * Stand-in for the app store's in-app billing, used by the library's example caller
 * (example/java/.../ExampleStoreInFragment.boughtItem and ExampleStoreActivity.restorePurchases).
 * A purchase answers unpaid (null) unless a test has called setPaid(true); a paid purchase
 * returns the product id and the product is then owned until reset().
 */

import java.util.ArrayList;
import java.util.List;

public final class BillingStandIn {
    private static boolean paid;
    private static final List<String> owned = new ArrayList<>();

    private BillingStandIn() {
    }

    /** For tests only: whether the next purchases are paid. */
    public static synchronized void setPaid(boolean paid) {
        BillingStandIn.paid = paid;
    }

    /** For tests only: unpaid, nothing owned. */
    public static synchronized void reset() {
        paid = false;
        owned.clear();
    }

    /** The bought product id, or null when the purchase was not paid. */
    public static synchronized String purchase(String productId) {
        if (!paid) {
            return null;
        }
        if (!owned.contains(productId)) {
            owned.add(productId);
        }
        return productId;
    }

    /** Product ids bought so far, as the store reports them for a restore. */
    public static synchronized List<String> getOwnedProducts() {
        return new ArrayList<>(owned);
    }
}
