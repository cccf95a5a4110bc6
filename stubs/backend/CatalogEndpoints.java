package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The catalogue of the stand-in (data under "catalog" in shop.json): banners, categories and
 * collections, product pages by token with a sort (the settings' sort options), filters and a
 * keyword search over titles, info and more pages and each user's wishlist.
 */
public class CatalogEndpoints {

    public static void register(ShopBackend backend) throws Exception {
        final JSONObject catalog = backend.data.getJSONObject("catalog");
        backend.on("slider_banners", r -> new JSONObject().put("banners", banners(catalog, catalog.getJSONArray("slider_banners"))));
        backend.on("banners", r -> new JSONObject().put("banners", banners(catalog, catalog.getJSONArray("banners"))));
        backend.on("category_banner", r -> new JSONObject().put("banner", banner(catalog, catalog.getJSONObject("category_banner"))));
        // With pagination the categories come in pages: the groups (39), then the collections (40).
        backend.on("categories", r -> {
            boolean pagination = backend.data.getJSONObject("settings").getJSONObject("screen_config").getBoolean("pagination");
            List<JSONObject> all = list(catalog.getJSONArray("categories"));
            all.addAll(list(catalog.getJSONArray("collections")));
            return new JSONObject().put("categories", new JSONArray(pagination ? new ArrayList<>() : all)).put("pagination", pagination);
        });
        backend.on("category_pages", r -> {
            JSONObject page = page(list(catalog.getJSONArray("categories")), r.param("page"), catalog.getInt("collections_page_size"));
            return page.put("categories", page.remove("items"));
        });
        backend.on("collection_pages", r -> {
            JSONObject page = page(list(catalog.getJSONArray("collections")), r.param("page"), catalog.getInt("collections_page_size"));
            return page.put("categories", page.remove("items"));
        });
        backend.on("info_pages", r -> new JSONObject().put("pages", catalog.getJSONArray("info_pages")));
        backend.on("more_pages", r -> new JSONObject().put("pages", catalog.getJSONArray("more_pages")));
        backend.on("home_products", r -> {
            List<JSONObject> products = list(catalog.getJSONArray("products"));
            sort(backend.data.getJSONObject("settings"), products, catalog.getJSONObject("home").getString("sort"));
            return products(page(products, r.param("page"), catalog.getInt("page_size")))
                    .put("title", catalog.getJSONObject("home").getString("title"));
        });
        backend.on("products", r -> {
            List<JSONObject> products = inCategory(catalog, r.param("category_id"));
            String[] words = r.param("keywords").trim().toLowerCase(Locale.US).split("\\s+");
            products.removeIf(p -> {
                for (String word : words) {
                    if (!p.optString("title").toLowerCase(Locale.US).contains(word)) {
                        return true;
                    }
                }
                return false;
            });
            boolean filtered = false;
            JSONArray filters = r.body.optJSONArray("filters");
            for (int i = 0; filters != null && i < filters.length(); i++) {
                String name = filters.getJSONObject(i).getString("name").toLowerCase(Locale.US).replace("color", "colour");
                List<String> values = new ArrayList<>();
                for (String value : strings(filters.getJSONObject(i).getJSONArray("values"))) {
                    // A label may carry its count, as in "Aspen (11)".
                    values.add(value.replaceAll(" \\(\\d+\\)$", ""));
                }
                if (!values.isEmpty()) {
                    filtered = true;
                    products.removeIf(p -> !matches(p, name, values));
                }
            }
            sort(backend.data.getJSONObject("settings"), products, r.param("sort"));
            return products(page(products, r.param("page"), catalog.getInt("page_size"))).put("filtered", filtered);
        });
        backend.on("filters", r -> {
            List<JSONObject> products = inCategory(catalog, r.param("category_id"));
            JSONArray filters = new JSONArray();
            for (String name : new String[]{"brand", "colour", "size", "discount"}) {
                Set<String> values = new TreeSet<>();
                for (JSONObject p : products) {
                    if (name.equals("brand")) {
                        values.add(p.getString("vendor"));
                    } else if (name.equals("discount")) {
                        for (int threshold : ints(catalog.getJSONArray("discounts"))) {
                            if (discount(p) >= threshold) {
                                values.add(threshold + "% off");
                            }
                        }
                    } else {
                        values.addAll(optionValues(p, name));
                    }
                }
                if (!values.isEmpty()) {
                    filters.put(new JSONObject().put("name", name).put("values", new JSONArray(values)));
                }
            }
            return new JSONObject().put("filters", filters);
        });
        backend.on("wishlist_toggle", r -> {
            JSONObject product = product(catalog, r.param("product_id"));
            JSONArray wishlist = wishlist(catalog, r.param("user_id"));
            List<String> ids = strings(wishlist);
            boolean added = !ids.contains(product.getString("id"));
            if (added) {
                wishlist.put(product.getString("id"));
            } else {
                wishlist.remove(ids.indexOf(product.getString("id")));
            }
            return new JSONObject().put("added", added).put("product", view(product));
        });
        backend.on("wishlist", r -> {
            JSONArray wishlist = wishlist(catalog, r.param("user_id"));
            JSONArray sent = r.body.optJSONArray("product_ids");
            for (String id : strings(sent != null ? sent : new JSONArray())) {
                if (!strings(wishlist).contains(id) && find(catalog, id) != null) {
                    wishlist.put(id);
                }
            }
            JSONArray products = new JSONArray();
            for (String id : strings(wishlist)) {
                products.put(view(product(catalog, id)));
            }
            return new JSONObject().put("wishlist", products);
        });
    }

    /** A product as the app gets it: each variant's discount_percent and the product's out_of_stock added. */
    public static JSONObject view(JSONObject product) throws Exception {
        JSONObject view = new JSONObject(product.toString());
        boolean outOfStock = true;
        for (JSONObject variant : list(view.getJSONArray("variants"))) {
            double price = variant.getDouble("price");
            double mrp = variant.getDouble("mrp");
            variant.put("discount_percent", discount(price, mrp));
            outOfStock &= variant.getBoolean("inventory_tracked") && variant.getInt("inventory_quantity") <= 0;
        }
        return view.put("out_of_stock", outOfStock);
    }

    /** The product with this id, or a refusal. */
    public static JSONObject product(JSONObject catalog, String id) throws Exception {
        JSONObject product = find(catalog, id);
        if (product == null) {
            throw new ShopBackend.Refusal(404, "No such product");
        }
        return product;
    }

    private static JSONObject find(JSONObject catalog, String id) throws Exception {
        for (JSONObject product : list(catalog.getJSONArray("products"))) {
            if (product.getString("id").equals(id)) {
                return product;
            }
        }
        return null;
    }

    private static JSONArray wishlist(JSONObject catalog, String user) throws Exception {
        if (user.isEmpty()) {
            throw new ShopBackend.Refusal(400, "No user");
        }
        JSONObject wishlists = catalog.getJSONObject("wishlists");
        if (!wishlists.has(user)) {
            wishlists.put(user, new JSONArray());
        }
        return wishlists.getJSONArray(user);
    }

    /** The products of a category, of its subcategories, or all for no id. */
    private static List<JSONObject> inCategory(JSONObject catalog, String categoryId) throws Exception {
        List<JSONObject> products = list(catalog.getJSONArray("products"));
        if (categoryId.isEmpty()) {
            return products;
        }
        JSONObject category = category(catalog, categoryId);
        if (category == null) {
            throw new ShopBackend.Refusal(404, "No such category");
        }
        Set<String> ids = new HashSet<>();
        ids.add(categoryId);
        for (JSONObject sub : list(category.optJSONArray("sub_categories"))) {
            ids.add(sub.getString("id"));
        }
        products.removeIf(p -> {
            for (String id : strings(p.optJSONArray("categories"))) {
                if (ids.contains(id)) {
                    return false;
                }
            }
            return true;
        });
        return products;
    }

    private static JSONObject category(JSONObject catalog, String id) throws Exception {
        List<JSONObject> all = list(catalog.getJSONArray("collections"));
        for (JSONObject group : list(catalog.getJSONArray("categories"))) {
            all.add(group);
            all.addAll(list(group.optJSONArray("sub_categories")));
        }
        for (JSONObject category : all) {
            if (category.getString("id").equals(id)) {
                return category;
            }
        }
        return null;
    }

    private static JSONArray banners(JSONObject catalog, JSONArray banners) throws Exception {
        JSONArray views = new JSONArray();
        for (JSONObject banner : list(banners)) {
            views.put(banner(catalog, banner));
        }
        return views;
    }

    /** A banner of a category type carries its category. */
    private static JSONObject banner(JSONObject catalog, JSONObject banner) throws Exception {
        JSONObject view = new JSONObject(banner.toString());
        JSONObject category = category(catalog, banner.getString("id"));
        if (category != null) {
            view.put("category", category);
        }
        return view;
    }

    private static boolean matches(JSONObject product, String name, List<String> values) {
        if (name.equals("brand")) {
            return values.contains(product.optString("vendor"));
        } else if (name.equals("discount")) {
            for (String value : values) {
                if (discount(product) >= Integer.parseInt(value.replaceAll("\\D.*", ""))) {
                    return true;
                }
            }
            return false;
        }
        for (String value : optionValues(product, name)) {
            if (values.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> optionValues(JSONObject product, String name) {
        for (JSONObject option : list(product.optJSONArray("options"))) {
            if (option.optString("name").equalsIgnoreCase(name)) {
                return strings(option.optJSONArray("values"));
            }
        }
        return new ArrayList<>();
    }

    private static double discount(JSONObject product) {
        double best = 0;
        for (JSONObject variant : list(product.optJSONArray("variants"))) {
            best = Math.max(best, discount(variant.optDouble("price"), variant.optDouble("mrp")));
        }
        return best;
    }

    private static double discount(double price, double mrp) {
        return mrp > price ? Math.round((mrp - price) * 10000 / mrp) / 100.0 : 0;
    }

    /** Sorts by the sort option with this value; no such option keeps the data's order. */
    private static void sort(JSONObject settings, List<JSONObject> products, String value) throws Exception {
        for (JSONObject option : list(settings.getJSONArray("sort_options"))) {
            if (option.getString("value").equals(value)) {
                String by = option.getString("order_by");
                Comparator<JSONObject> order;
                if (by.equals("price")) {
                    order = Comparator.comparingDouble(p -> p.optJSONArray("variants").optJSONObject(0).optDouble("price"));
                } else if (by.equals("popularity")) {
                    order = Comparator.comparingInt(p -> p.optInt("popularity"));
                } else {
                    order = Comparator.comparing(p -> p.optString(by));
                }
                products.sort(option.getString("order_direction").equals("desc") ? order.reversed() : order);
            }
        }
    }

    /** One page of items: the token is the number of pages already served. */
    private static JSONObject page(List<JSONObject> items, String token, int size) throws Exception {
        int page = token.isEmpty() ? 0 : Integer.parseInt(token);
        int end = Math.min(items.size(), (page + 1) * size);
        return new JSONObject().put("items", new JSONArray(items.subList(Math.min(page * size, end), end)))
                .put("next", String.valueOf(page + 1)).put("end", end >= items.size());
    }

    /** A page of products ends the list only when empty: the screens ask again after each page with products. */
    private static JSONObject products(JSONObject page) throws Exception {
        JSONArray views = new JSONArray();
        for (JSONObject product : list((JSONArray) page.remove("items"))) {
            views.put(view(product));
        }
        return page.put("products", views).put("end", views.length() == 0);
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }

    private static List<String> strings(JSONArray array) {
        List<String> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optString(i));
        }
        return items;
    }

    private static List<Integer> ints(JSONArray array) {
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.optInt(i));
        }
        return items;
    }
}
