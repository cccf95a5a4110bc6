/*
 * Serves the catalog requests that AppDetailsProvider hands over: banners, categories and
 * collections, product pages, search, filters, sort options, info pages, screen settings and the
 * wishlist. Most codes run one provider.call or provider.settings whose callback parses the JSON
 * into the library's models. The result either fills the reply or goes into DataManager, whose
 * lists are changed in place. Product pages return their next token as TAG, and the screen sends
 * it back as TAG. Collection pages keep their tokens in this object until a categories reload
 * resets them.
 */
package com.normevo.store787.providers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.normevo.store787.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.Filter;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.ProductOption;
import plobalapps.android.baselib.models.SortOption;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.models.WishListItem;
import plobalapps.android.baselib.utils.AppPreferences;
import plobalapps.android.baselib.utils.DataManager;

/**
 * The requests of the catalog screens, for AppDetailsProvider.
 */
class CatalogRequests {

    private final AppDetailsProvider provider;
    /** Page tokens of the category groups (39) and collections (40) loaded so far. */
    private String collectionsPage = "";
    /**
     * Both tokens start empty, which asks for the first page, and are reset to empty by each
     * categories reload (code 4).
     */
    private String customCollectionsPage = "";

    CatalogRequests(AppDetailsProvider provider) {
        this.provider = provider;
    }

    boolean handle(int what, Bundle data, Messenger replyTo) {
        final Context context = provider.context();
        final DataManager store = DataManager.getInstance(context);
        // TAG holds the product page token for codes 5, 7 and 18, and the screen's name for code
        // 34. A missing TAG is taken as "", the first page.
        String page = data.getString("TAG", "");
        switch (what) {
            case 2:
                // Codes 2 and 3 only store the parsed banners in DataManager; the callback puts
                // nothing in the reply.
                provider.call("slider_banners", null, what, replyTo, (response, reply) ->
                        store.setSliderBanners(parseBanners(response.getJSONArray("banners"))));
                return true;
            case 3:
                provider.call("banners", null, what, replyTo, (response, reply) ->
                        store.setBanners(parseBanners(response.getJSONArray("banners"))));
                return true;
            case 4:
                provider.call("categories", null, what, replyTo, (response, reply) -> {
                    // The screens' adapters hold this list, so it changes in place.
                    store.getCategories().clear();
                    store.getCategories().addAll(parseCategories(response.getJSONArray("categories"), null));
                    store.setPaginationAvailable(response.getBoolean("pagination"));
                    // Size 0 tells the category lists to reload the whole list.
                    broadcast(context, R.string.category, 0);
                    // Clearing the loaded flags and tokens restarts collection paging, since the
                    // collections are appended to the list just rebuilt.
                    store.setCollectionsLoaded(false);
                    store.setCustomCollectionsLoaded(false);
                    collectionsPage = "";
                    customCollectionsPage = "";
                    // The screen learns the paging flag (its 34 reply) before an empty paged answer.
                    Bundle flag = new Bundle();
                    flag.putBoolean("REQUEST_STATUS", true);
                    flag.putBoolean(context.getString(R.string.is_pagination), store.isPaginationAvailable());
                    AppDetailsProvider.send(replyTo, 34, flag);
                });
                return true;
            case 39:
            case 40:
                final boolean custom = what == 40;
                // The token is appended as it is. For example, the first call asks for
                // "category_pages?page=", and a "next" of "2" makes the following call ask for
                // "category_pages?page=2".
                provider.call((custom ? "collection_pages?page=" + customCollectionsPage : "category_pages?page=" + collectionsPage),
                        null, what, replyTo, (response, reply) -> {
                            ArrayList<Category> collections = parseCategories(response.getJSONArray("categories"), null);
                            // Each page is appended after the groups and earlier pages, in the
                            // same list the screens hold.
                            store.getCategories().addAll(collections);
                            if (custom) {
                                customCollectionsPage = response.getString("next");
                                // The "end" flag marks the last page, and the next token is kept
                                // for the following call.
                                store.setCustomCollectionsLoaded(response.getBoolean("end"));
                            } else {
                                collectionsPage = response.getString("next");
                                store.setCollectionsLoaded(response.getBoolean("end"));
                            }
                            // An empty page gives collection_size 0, for both the reply and the
                            // broadcast.
                            reply.putInt("collection_size", collections.size());
                            broadcast(context, custom ? R.string.custom_collection : R.string.smart_collection, collections.size());
                        });
                return true;
            case 5:
            case 7:
                JSONObject query = new JSONObject();
                try {
                    query.put("page", page);
                    if (what == 7) {
                        query.put("keywords", data.getString(context.getString(R.string.keywords), ""));
                    } else {
                        query.put("category_id", data.getString("ID", ""));
                        query.put("sort", data.getString("SORT_ORDER", ""));
                        JSONArray filters = new JSONArray();
                        // With no filters chosen, the list is null and an empty filters array is
                        // sent.
                        ArrayList<Filter> chosen = (ArrayList<Filter>) data.getSerializable(context.getString(R.string.filter));
                        for (int i = 0; chosen != null && i < chosen.size(); i++) {
                            filters.put(new JSONObject().put("name", chosen.get(i).getName())
                                    .put("values", new JSONArray(chosen.get(i).getSelectedValues())));
                        }
                        query.put("filters", filters);
                    }
                } catch (Exception e) {
                    provider.fail(this, e, what, replyTo);
                    return true;
                }
                // Every search reply, failure too, carries its keywords: the screen drops replies for other keywords.
                final Messenger target = what != 7 ? replyTo : new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                    msg.getData().putString(context.getString(R.string.keywords), query.optString("keywords"));
                    AppDetailsProvider.send(replyTo, msg.what, msg.getData());
                    return true;
                }));
                provider.call("products", query, what, target, (response, reply) -> {
                    putPage(context, response, reply);
                    if (what != 7) {
                        // Only category listings (5) report whether the result was filtered;
                        // searches (7) do not.
                        reply.putBoolean(context.getString(R.string.filter), response.getBoolean("filtered"));
                    }
                });
                // The first page of a category also fetches its filters with the same data. Page
                // "" or "0" sends both requests, while page "2" sends only the products request.
                if (what == 5 && (page.isEmpty() || page.equals("0"))) {
                    handle(33, data, replyTo);
                }
                return true;
            case 33:
                // The category id is URL-encoded; an empty ID asks for "filters?category_id=".
                provider.call("filters?category_id=" + Uri.encode(data.getString("ID", "")), null, what, replyTo, (response, reply) -> {
                    ArrayList<Filter> filters = new ArrayList<>();
                    JSONArray items = response.getJSONArray("filters");
                    for (int i = 0; i < items.length(); i++) {
                        Filter filter = new Filter();
                        filter.setName(items.getJSONObject(i).getString("name"));
                        filter.setValues(strings(items.getJSONObject(i).getJSONArray("values")));
                        filters.add(filter);
                    }
                    reply.putString("TAG", context.getString(R.string.list));
                    reply.putSerializable(context.getString(R.string.list), filters);
                });
                return true;
            case 18:
                // The page token is URL-encoded into the query, unlike the collection tokens.
                provider.call("home_products?page=" + Uri.encode(page), null, what, replyTo, (response, reply) -> {
                    putPage(context, response, reply);
                    reply.putString(context.getString(R.string.product_list_title), response.getString("title"));
                });
                return true;
            case 29:
                provider.settings(what, replyTo, (settings, reply) ->
                        reply.putString(context.getString(R.string.config), settings.getJSONObject("home_config").toString()));
                return true;
            case 10:
                wishlist(context, store, data, replyTo);
                return true;
            case 11:
            case 38:
                provider.call(what == 11 ? "info_pages" : "more_pages", null, what, replyTo, (response, reply) ->
                        reply.putString("TAG", response.getJSONArray("pages").toString()));
                return true;
            case 12:
                provider.settings(what, replyTo, (response, reply) -> {
                    ArrayList<SortOption> options = new ArrayList<>();
                    // Sort options are read from the settings root, not from one of its config
                    // objects.
                    JSONArray items = response.getJSONArray("sort_options");
                    for (int i = 0; i < items.length(); i++) {
                        SortOption option = new SortOption();
                        option.setName(items.getJSONObject(i).getString("name"));
                        option.setValue(items.getJSONObject(i).getString("value"));
                        option.setOrderBy(items.getJSONObject(i).getString("order_by"));
                        option.setOrderDirection(items.getJSONObject(i).getString("order_direction"));
                        options.add(option);
                    }
                    reply.putSerializable(context.getString(R.string.avail_soting_type_list), options);
                });
                return true;
            case 19:
                provider.call("category_banner", null, what, replyTo, (response, reply) ->
                        reply.putSerializable(context.getString(R.string.get_banners), parseBanner(response.getJSONObject("banner"))));
                return true;
            case 34:
                provider.settings(what, replyTo, (settings, reply) -> {
                    JSONObject response = settings.getJSONObject("screen_config");
                    // The screen named in TAG decides which flags are sent. An unknown name gets a
                    // reply without flags, and cart_order_details is always answered with true.
                    if (page.equals(context.getString(R.string.search)) || page.equals(context.getString(R.string.category))) {
                        reply.putBoolean(context.getString(R.string.is_pagination), response.getBoolean("pagination"));
                    } else if (page.equals(context.getString(R.string.product))) {
                        reply.putBoolean(context.getString(R.string.filter), response.getBoolean("filters"));
                    } else if (page.equals(context.getString(R.string.more_page))) {
                        reply.putBoolean(context.getString(R.string.is_contact_us), response.getBoolean("contact_us"));
                        reply.putBoolean(context.getString(R.string.is_show_your_love), response.getBoolean("show_your_love"));
                        reply.putString(context.getString(R.string.tag_more_title), response.getString("more_title"));
                        reply.putString(context.getString(R.string.tag_info_title), response.getString("info_title"));
                        reply.putString(context.getString(R.string.tag_show_love_title), response.getString("show_love_title"));
                        reply.putString(context.getString(R.string.tag_showContactUs_title), response.getString("contact_us_title"));
                    } else if (page.equals(context.getString(R.string.cart))) {
                        reply.putBoolean(context.getString(R.string.coupon), response.getBoolean("coupon"));
                    } else if (page.equals(context.getString(R.string.cart_order_details))) {
                        reply.putBoolean(context.getString(R.string.cart_order_details), true);
                    }
                });
                return true;
            default:
                return false;
        }
    }

    /**
     * TAG [add] toggles the product in the user's wishlist; TAG [list] syncs the stored list with
     * the backend. The store's list changes in place, as the favourites screen holds it.
     */
    private void wishlist(Context context, final DataManager store, Bundle data, Messenger replyTo) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        // A user who has not logged in is identified by the device token.
        String user = preferences.getUserId().isEmpty() ? preferences.getDeviceToken() : preferences.getUserId();
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", user);
            // TAG list syncs the list; any other TAG toggles one product.
            if (context.getString(R.string.list).equals(data.getString("TAG"))) {
                JSONArray ids = new JSONArray();
                for (WishListItem item : store.getWishList()) {
                    ids.put(item.getProduct().getId());
                }
                // The stored product ids are sent, and the backend's answer then replaces the
                // stored list wholesale.
                body.put("product_ids", ids);
                provider.call("wishlist", body, 10, replyTo, (response, reply) -> {
                    ArrayList<Product> products = parseProducts(response.getJSONArray("wishlist"));
                    store.getWishList().clear();
                    for (Product product : products) {
                        store.getWishList().add(wishListItem(product));
                    }
                    reply.putBoolean("wishlistUpdated", true);
                });
            } else {
                // The product to toggle arrives under the wish_list key; only its id is sent.
                body.put("product_id", ((Product) data.getSerializable(context.getString(R.string.wish_list))).getId());
                provider.call("wishlist_toggle", body, 10, replyTo, (response, reply) -> {
                    Product product = parseProduct(response.getJSONObject("product"));
                    int index = store.getWishlistIndex(product);
                    // The store follows the backend's "added" state. Added but absent adds the
                    // product; removed but present removes it. If the store already matches, it is
                    // left alone.
                    if (response.getBoolean("added") && index == -1) {
                        store.getWishList().add(wishListItem(product));
                    } else if (!response.getBoolean("added") && index != -1) {
                        store.getWishList().remove(index);
                    }
                    // The updated mark is set after every toggle, but not after a list sync.
                    store.setUpdated(true);
                });
            }
        } catch (Exception e) {
            // A failure before the request is sent is answered as a failure reply for code 10.
            provider.fail(this, e, 10, replyTo);
        }
    }

    /** Tells the category lists (CategoryReceiver) that the store holds new categories or collections. */
    private static void broadcast(Context context, int type, int size) {
        // setPackage limits the broadcast to this app's own receivers. The type is the category,
        // custom_collection or smart_collection string, and size is the count just added.
        context.sendBroadcast(new Intent("category_broadcast").setPackage(context.getPackageName())
                .putExtra("type", context.getString(type)).putExtra("size", size));
    }

    private static WishListItem wishListItem(Product product) {
        WishListItem item = new WishListItem();
        item.setProduct(product);
        return item;
    }

    /** A page of products: [product_list], products_end and the next page's TAG. */
    private static void putPage(Context context, JSONObject response, Bundle reply) throws Exception {
        reply.putSerializable(context.getString(R.string.product_list), parseProducts(response.getJSONArray("products")));
        reply.putBoolean("products_end", response.getBoolean("end"));
        // The "next" token goes under TAG. The screen sends it back as TAG to get the following
        // page.
        reply.putString("TAG", response.getString("next"));
    }

    static ArrayList<Product> parseProducts(JSONArray items) throws Exception {
        ArrayList<Product> products = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            products.add(parseProduct(items.getJSONObject(i)));
        }
        return products;
    }

    static Product parseProduct(JSONObject json) throws Exception {
        Product product = new Product();
        // Keys read with get are required: a missing id, title, images, options, variants or
        // variant price fails the whole reply. Keys read with opt fall back to defaults.
        product.setId(json.getString("id"));
        product.setTitle(json.getString("title"));
        product.setDescription(json.optString("description"));
        product.setVendor(json.optString("vendor"));
        product.setProductUrl(json.optString("product_url"));
        product.setSizeChart(json.optString("size_chart"));
        product.setEnquiryEnabled(json.optBoolean("enquiry_enabled"));
        product.setOutOfStock(json.optBoolean("out_of_stock"));
        JSONArray images = json.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            // Product image positions are 1-based: the first URL gets position 1.
            product.getImages().add(image(images.getString(i), i + 1));
        }
        JSONArray options = json.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            JSONObject item = options.getJSONObject(i);
            ProductOption option = new ProductOption();
            option.setId(item.optString("id"));
            option.setProductId(product.getId());
            option.setName(item.getString("name"));
            option.setType(item.optString("type"));
            // Option positions, unlike image positions, are 0-based.
            option.setPosition(i);
            option.setValues(strings(item.getJSONArray("values")));
            product.getOptions().add(option);
        }
        JSONArray variants = json.getJSONArray("variants");
        for (int i = 0; i < variants.length(); i++) {
            JSONObject item = variants.getJSONObject(i);
            Variant variant = new Variant();
            variant.setId(item.getString("id"));
            variant.setSku(item.optString("sku"));
            variant.setPrice((float) item.getDouble("price"));
            variant.setMrp((float) item.getDouble("mrp"));
            variant.setDiscountPercent((float) item.optDouble("discount_percent", 0));
            variant.setInventoryQuantity(item.optInt("inventory_quantity"));
            variant.setInventoryTracked(item.optBoolean("inventory_tracked"));
            variant.setShippingRequired(item.optBoolean("shipping_required"));
            variant.setShippingCharge((float) item.optDouble("shipping_charge", 0));
            // A variant's option is named by its value (e.g. "Red"), in the product's option order.
            for (String value : strings(item.getJSONArray("options"))) {
                ProductOption option = new ProductOption();
                option.setName(value);
                variant.getOptions().add(option);
            }
            JSONArray positions = item.optJSONArray("images");
            for (int j = 0; positions != null && j < positions.length(); j++) {
                // A variant lists 0-based indexes into the product's images. For example, [0, 2]
                // adds the first and third URLs with positions 1 and 3, matching the product's own
                // images.
                variant.getImages().add(image(images.getString(positions.getInt(j)), positions.getInt(j) + 1));
            }
            product.getVariants().add(variant);
        }
        return product;
    }

    private static ProductImage image(String url, int position) {
        ProductImage image = new ProductImage();
        image.setUrl(url);
        image.setPosition(position);
        return image;
    }

    static ArrayList<Category> parseCategories(JSONArray items, String parentId) throws Exception {
        ArrayList<Category> categories = new ArrayList<>();
        // A missing sub_categories array arrives as null and gives an empty list, which ends the
        // recursion.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            Category category = new Category();
            category.setId(json.getString("id"));
            category.setParentId(parentId);
            category.setTitle(json.getString("title"));
            category.setType(json.getString("type"));
            category.setUrl(json.optString("url"));
            category.setSortOrder(json.optString("sort_order"));
            // Sub-categories are parsed with this category's id as their parent; top-level entries
            // get the parentId passed in, null in this class.
            category.setSubCategories(parseCategories(json.optJSONArray("sub_categories"), category.getId()));
            categories.add(category);
        }
        return categories;
    }

    private static ArrayList<Banner> parseBanners(JSONArray items) throws Exception {
        ArrayList<Banner> banners = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            banners.add(parseBanner(items.getJSONObject(i)));
        }
        return banners;
    }

    private static Banner parseBanner(JSONObject json) throws Exception {
        Banner banner = new Banner();
        banner.setId(json.getString("id"));
        banner.setTitle(json.getString("title"));
        banner.setType(json.getString("type"));
        banner.setUrl(json.optString("url"));
        // Banner images always take position 0.
        banner.setImage(image(json.getString("image"), 0));
        if (json.has("category")) {
            // The single category is wrapped in an array so that parseCategories can parse it; the
            // first and only entry is kept.
            JSONArray category = new JSONArray().put(json.getJSONObject("category"));
            banner.setCategory(parseCategories(category, null).get(0));
        }
        return banner;
    }

    private static ArrayList<String> strings(JSONArray items) throws Exception {
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            strings.add(items.getString(i));
        }
        return strings;
    }
}
