/*
 * One cart line: a product, the chosen variant by id and by index, a quantity, a key, and an
 * out-of-stock flag, kept as given.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;

public class CartItem implements Serializable {

    private Product product;
    private String variantId;
    /**
     * The index and the id name the same variant, but nothing here keeps them in step.
     */
    private int variantIndex;
    /**
     * Starts at 0, and no range is enforced; callers must keep it positive.
     */
    private int quantity;
    private String itemKey;
    private boolean outOfStock;

    public CartItem() {
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    public void setVariantIndex(int variantIndex) {
        this.variantIndex = variantIndex;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public boolean isOutOfStock() {
        return outOfStock;
    }

    public void setOutOfStock(boolean outOfStock) {
        this.outOfStock = outOfStock;
    }
}
