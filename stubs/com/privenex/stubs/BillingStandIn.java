/*
 * Stand-in for the store's billing service, which is not rebuilt here: every purchase answers
 * unpaid.
 */
package com.privenex.stubs;

public class BillingStandIn {

    /** Asks to buy the product; the answer is always that it was not paid. */
    public static boolean purchase(String productId) {
        return false;
    }
}
