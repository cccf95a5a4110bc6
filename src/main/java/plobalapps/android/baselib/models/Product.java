/*
 * Serializable product bean: text fields, lists of images, variants, options and validation
 * messages, and three flags. Every list starts empty. Variants and validation messages have no
 * setters, so callers fill them through the live lists the getters return.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Product implements Serializable {

    private String id;
    private String title;
    private String description;
    private String vendor;
    private String productUrl;
    /**
     * The size chart is a plain string; nothing here parses it.
     */
    private String sizeChart;
    private ArrayList<ProductImage> images = new ArrayList<>();
    /**
     * With no setter, variants are added with getVariants().add. Each variant carries its own
     * options and images.
     */
    private ArrayList<Variant> variants = new ArrayList<>();
    private ArrayList<ProductOption> options = new ArrayList<>();
    /**
     * Also has no setter, so callers add messages through the returned list.
     */
    private ArrayList<String> validationMessages = new ArrayList<>();
    private boolean outOfStock;
    private boolean enquiryEnabled;
    /**
     * False until set. ProductRequests sets it to true on the product parsed from the full product
     * request.
     */
    private boolean fullyLoaded;

    /**
     * Serializing a product carries all of its lists, so the ProductImage, Variant and
     * ProductOption types are Serializable too.
     */
    public Product() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public String getSizeChart() {
        return sizeChart;
    }

    public void setSizeChart(String sizeChart) {
        this.sizeChart = sizeChart;
    }

    public ArrayList<ProductImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<ProductImage> images) {
        this.images = images;
    }

    public ArrayList<Variant> getVariants() {
        return variants;
    }

    public ArrayList<ProductOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<ProductOption> options) {
        this.options = options;
    }

    public ArrayList<String> getValidationMessages() {
        return validationMessages;
    }

    public boolean isOutOfStock() {
        return outOfStock;
    }

    public void setOutOfStock(boolean outOfStock) {
        this.outOfStock = outOfStock;
    }

    public boolean isEnquiryEnabled() {
        return enquiryEnabled;
    }

    public void setEnquiryEnabled(boolean enquiryEnabled) {
        this.enquiryEnabled = enquiryEnabled;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
    }
}
