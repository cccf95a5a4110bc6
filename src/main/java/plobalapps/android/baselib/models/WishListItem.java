/*
 * Serializable holder wrapping one Product for the wishlist; the product stays null until
 * setProduct is called.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;

public class WishListItem implements Serializable {

    private Product product;

    public WishListItem() {
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
