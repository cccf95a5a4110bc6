/*
 * One buyable variant of a product: prices, stock, shipping, its own option values and images, and
 * an in-cart flag. Every field is stored exactly as set, and nothing is derived or checked between
 * fields.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Variant implements Serializable {

    private String id;
    private String sku;
    /**
     * The price and mrp are separate floats, and neither limits the other.
     */
    private float price;
    private float mrp;
    /**
     * This is stored, not computed: setting price 80 and mrp 100 does not make it 20; it stays
     * what setDiscountPercent last set.
     */
    private float discountPercent;
    /**
     * Starts at 0. Nothing here lowers it, and no rule ties it to inventoryTracked.
     */
    private int inventoryQuantity;
    private boolean inventoryTracked;
    private boolean shippingRequired;
    /**
     * The charge is kept even when shippingRequired is false; nothing here links the two.
     */
    private float shippingCharge;
    /**
     * This variant's own option values, using the same ProductOption type as the product. Both
     * lists start empty.
     */
    private ArrayList<ProductOption> options = new ArrayList<>();
    private ArrayList<ProductImage> images = new ArrayList<>();
    /**
     * The in-cart flag is set by callers; nothing here looks at any cart.
     */
    private boolean inCart;

    public Variant() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getMrp() {
        return mrp;
    }

    public void setMrp(float mrp) {
        this.mrp = mrp;
    }

    public float getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(float discountPercent) {
        this.discountPercent = discountPercent;
    }

    public int getInventoryQuantity() {
        return inventoryQuantity;
    }

    public void setInventoryQuantity(int inventoryQuantity) {
        this.inventoryQuantity = inventoryQuantity;
    }

    public boolean isInventoryTracked() {
        return inventoryTracked;
    }

    public void setInventoryTracked(boolean inventoryTracked) {
        this.inventoryTracked = inventoryTracked;
    }

    public boolean isShippingRequired() {
        return shippingRequired;
    }

    public void setShippingRequired(boolean shippingRequired) {
        this.shippingRequired = shippingRequired;
    }

    public float getShippingCharge() {
        return shippingCharge;
    }

    public void setShippingCharge(float shippingCharge) {
        this.shippingCharge = shippingCharge;
    }

    public ArrayList<ProductOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<ProductOption> options) {
        this.options = options;
    }

    public ArrayList<ProductImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<ProductImage> images) {
        this.images = images;
    }

    public boolean isInCart() {
        return inCart;
    }

    public void setInCart(boolean inCart) {
        this.inCart = inCart;
    }
}
