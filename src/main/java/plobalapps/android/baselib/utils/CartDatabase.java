/*
 * Process-wide in-memory cart. Nothing is persisted, so its lists live only as long as the
 * process, and getInstance ignores its context.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;

import java.util.ArrayList;

import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.CheckoutInfo;

/**
 * The cart store, kept in memory: cart items, the items of a checkout in progress and the
 * pending checkout.
 */
public class CartDatabase {

    private static CartDatabase instance;
    /**
     * Static, unlike the lists, so it is read and set without an instance; it is null when no
     * checkout is pending.
     */
    private static CheckoutInfo pendingCheckout;

    private ArrayList<CartItem> cartItems = new ArrayList<>();
    /**
     * Stays null until setCheckoutItems is called.
     */
    private ArrayList<CartItem> checkoutItems;

    private CartDatabase() {
    }

    public static synchronized CartDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CartDatabase();
        }
        return instance;
    }

    public ArrayList<CartItem> getCartItems() {
        return cartItems;
    }

    public void saveCartItems(ArrayList<CartItem> cartItems) {
        // Keeps the caller's list itself, so later edits to that list change the cart.
        this.cartItems = cartItems;
    }

    public ArrayList<CartItem> getCheckoutItems() {
        return checkoutItems;
    }

    public void setCheckoutItems(ArrayList<CartItem> checkoutItems) {
        this.checkoutItems = checkoutItems;
    }

    public static CheckoutInfo getPendingCheckout() {
        return pendingCheckout;
    }

    public static void setPendingCheckout(CheckoutInfo checkout) {
        pendingCheckout = checkout;
    }
}
