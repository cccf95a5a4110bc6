/*
 * Process-wide singleton that holds lists and flags in memory only. Getters return the live lists,
 * so screens that add to or clear them change the shared copy directly. Setters replace a list
 * wholesale. getWishlistIndex matches wishlist entries to a product by id. The updated flag lets
 * one screen tell another that the wishlist changed.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.WishListItem;

/**
 * In-memory catalogue cache (categories, banners, slider banners, paging flags) and wishlist.
 */
public class DataManager {

    private static DataManager instance;

    /**
     * Has no setter, so callers fill or clear the returned list in place.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private ArrayList<Banner> banners = new ArrayList<>();
    private ArrayList<Banner> sliderBanners = new ArrayList<>();
    private boolean paginationAvailable;
    private boolean collectionsLoaded;
    private boolean customCollectionsLoaded;
    private ArrayList<WishListItem> wishList = new ArrayList<>();
    private boolean updated;

    private DataManager() {
    }

    /**
     * The context is not used; the first call creates the instance.
     */
    public static synchronized DataManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<Banner> getBanners() {
        return banners;
    }

    /**
     * Replaces the list, so anyone still holding the old list keeps seeing its old contents.
     */
    public void setBanners(ArrayList<Banner> banners) {
        this.banners = banners;
    }

    public ArrayList<Banner> getSliderBanners() {
        return sliderBanners;
    }

    public void setSliderBanners(ArrayList<Banner> sliderBanners) {
        this.sliderBanners = sliderBanners;
    }

    /** True when the categories come in pages (requests 39 and 40). */
    public boolean isPaginationAvailable() {
        return paginationAvailable;
    }

    public void setPaginationAvailable(boolean paginationAvailable) {
        this.paginationAvailable = paginationAvailable;
    }

    /** True once every page of collections is in (request 39). */
    public boolean isCollectionsLoaded() {
        return collectionsLoaded;
    }

    public void setCollectionsLoaded(boolean collectionsLoaded) {
        this.collectionsLoaded = collectionsLoaded;
    }

    /** True once every page of custom collections is in (request 40). */
    public boolean isCustomCollectionsLoaded() {
        return customCollectionsLoaded;
    }

    public void setCustomCollectionsLoaded(boolean customCollectionsLoaded) {
        this.customCollectionsLoaded = customCollectionsLoaded;
    }

    public ArrayList<WishListItem> getWishList() {
        return wishList;
    }

    /** Index of the product in the wishlist by id, -1 when absent. */
    public int getWishlistIndex(Product product) {
        // Scans in wishlist order and skips entries with a null product or id; a product with a
        // null id never matches. With [p01, p22], looking up p22 gives 1.
        for (int i = 0; i < wishList.size(); i++) {
            Product item = wishList.get(i).getProduct();
            if (item != null && item.getId() != null && item.getId().equals(product.getId())) {
                return i;
            }
        }
        return -1;
    }

    /** True when the wishlist changed since the favourites screen last showed it. */
    public boolean isUpdated() {
        return updated;
    }

    /**
     * Nothing here sets or clears the flag; callers manage it.
     */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
