package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cart and orders of the stand-in (data under "cart" in shop.json; prices and stock from
 * "catalog"): stock checks of cart items, order details with shipping and coupons (kept per cart
 * token), web checkout pages (ids from a counter) whose payment redirects to a thank-you URL
 * holding the order, and placed orders, recorded as "orders" with the customer's email.
 */
class CartEndpoints {

    static void register(ShopBackend backend) throws Exception {
        final JSONObject cart = backend.data.getJSONObject("cart");
        final JSONObject catalog = backend.data.getJSONObject("catalog");
        final AtomicInteger checkouts = new AtomicInteger();
        backend.on("cart/item", r -> {
            JSONObject[] found = find(catalog, r.param("variant_id"));
            int quantity = r.body.getInt("quantity");
            int available = available(found[1]);
            if (available <= 0) {
                throw new ShopBackend.Refusal(409, found[0].getString("title") + " is out of stock");
            }
            if (quantity > available) {
                throw new ShopBackend.Refusal(409, "Only " + available + " of " + found[0].getString("title") + " in stock");
            }
            return new JSONObject().put("product", CatalogEndpoints.view(found[0])).put("variant_id", found[1].getString("id"))
                    .put("quantity", quantity);
        });
        backend.on("cart/sync", r -> sync(catalog, r.body.getJSONArray("items")));
        backend.on("cart/details", r -> details(cart, catalog, r.body.getJSONArray("items"),
                cart.getJSONObject("applied_coupons").optString(r.param("token"))));
        backend.on("cart/coupon", r -> {
            if (r.param("email").isEmpty()) {
                throw new ShopBackend.Refusal(401, "Log in to use a coupon");
            }
            JSONObject applied = cart.getJSONObject("applied_coupons");
            String code = r.param("code").trim().toUpperCase(Locale.US);
            JSONObject coupon = coupon(cart, catalog, r.body.getJSONArray("items"), code);
            boolean hadCoupon = applied.has(r.param("token"));
            if (coupon.getString("status").equals("status_coupon_fail")) {
                applied.remove(r.param("token"));
                coupon.put("remove_coupon_code", hadCoupon);
            } else {
                applied.put(r.param("token"), code);
            }
            return coupon.put("code", code);
        });
        backend.on("cart/coupon_remove", r -> {
            cart.getJSONObject("applied_coupons").remove(r.param("token"));
            return new JSONObject().put("status", true);
        });
        backend.on("checkout", r -> {
            JSONObject checkout = details(cart, catalog, r.body.getJSONArray("items"),
                    cart.getJSONObject("applied_coupons").optString(r.param("token")));
            String id = "c" + checkouts.incrementAndGet();
            checkout.put("id", id).put("token", r.param("token")).put("email", r.param("email"))
                    .put("items", r.body.getJSONArray("items")).put("pay_url", "checkout_pay?id=" + id);
            cart.getJSONObject("checkouts").put(id, checkout);
            return new JSONObject().put("url", "checkout_page?id=" + id);
        });
        backend.page("checkout_page", r -> {
            JSONObject checkout = checkout(cart, r.param("id"));
            return "<html><body><h1>Checkout</h1><p>Total: " + String.format(Locale.US, "%.2f", checkout.getDouble("total"))
                    + "</p><form action=\"checkout_pay\"><input type=\"hidden\" name=\"id\" value=\"" + checkout.getString("id")
                    + "\"><input name=\"email\" placeholder=\"Email\"><button>Pay</button></form></body></html>";
        });
        backend.page("checkout_pay", r -> {
            JSONObject checkout = checkout(cart, r.param("id"));
            JSONObject order = placeOrder(backend, checkout.getString("token"), checkout.getJSONArray("items"),
                    new JSONObject().put("email", checkout.getString("email").isEmpty() ? r.param("email") : checkout.getString("email"))
                            .put("payment_method", "web_checkout"));
            cart.getJSONObject("checkouts").remove(r.param("id"));
            return new URI("thank_you?order_id=" + order.getString("order_id"));
        });
        backend.page("thank_you", r -> {
            for (int i = 0; i < backend.received("orders").length(); i++) {
                JSONObject order = backend.received("orders").getJSONObject(i);
                if (order.getString("order_id").equals(r.param("order_id"))) {
                    return "<html><body><h1>Thank you</h1><p>Order " + order.getString("order_id") + "</p></body></html>";
                }
            }
            throw new ShopBackend.Refusal(404, "No such order");
        });
        backend.on("place_order", r -> {
            JSONObject customer = r.body.getJSONObject("customer");
            if (!contains(cart.getJSONArray("payment_methods"), customer.optString("payment_method"))) {
                throw new ShopBackend.Refusal(400, "Choose a payment method");
            }
            JSONObject order = placeOrder(backend, r.param("token"), r.body.getJSONArray("items"), customer);
            if (customer.getString("payment_method").equals("bank_deposit")) {
                order = new JSONObject(order.toString()).put("bank_deposit_detail", cart.getJSONObject("bank_deposit"));
            }
            return order;
        });
    }

    /**
     * Records the order of these items (refused if any is short of stock), takes them from stock
     * and ends the cart's coupon.
     */
    private static JSONObject placeOrder(ShopBackend backend, String token, JSONArray items, JSONObject customer) throws Exception {
        JSONObject cart = backend.data.getJSONObject("cart");
        JSONObject catalog = backend.data.getJSONObject("catalog");
        if (customer.optString("email").isEmpty()) {
            throw new ShopBackend.Refusal(400, "An order needs an email");
        }
        if (items.length() == 0 || !sync(catalog, items).getBoolean("valid")) {
            throw new ShopBackend.Refusal(409, "The cart has changed: check it again");
        }
        JSONObject order = details(cart, catalog, items, cart.getJSONObject("applied_coupons").optString(token));
        JSONArray lines = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject[] found = find(catalog, items.getJSONObject(i).getString("variant_id"));
            int quantity = items.getJSONObject(i).getInt("quantity");
            found[1].put("inventory_quantity", found[1].getInt("inventory_quantity") - quantity);
            lines.put(new JSONObject().put("product_id", found[0].getString("id")).put("variant_id", found[1].getString("id"))
                    .put("title", found[0].getString("title")).put("price", found[1].getDouble("price")).put("quantity", quantity));
        }
        String id = String.valueOf(cart.getInt("first_order_id") + backend.received("orders").length());
        for (java.util.Iterator<String> keys = customer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            order.put(key, customer.get(key));
        }
        order.put("order_id", id).put("items", lines).put("status", "placed");
        backend.record("orders", order);
        cart.getJSONObject("applied_coupons").remove(token);
        return order;
    }

    /** Each item with the quantity its stock allows and what changed; valid when nothing did. */
    private static JSONObject sync(JSONObject catalog, JSONArray items) throws Exception {
        JSONArray synced = new JSONArray();
        boolean valid = true;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject[] found = find(catalog, item.getString("variant_id"));
            int quantity = item.getInt("quantity");
            int available = Math.max(0, Math.min(quantity, available(found[1])));
            JSONArray messages = new JSONArray();
            if (available == 0) {
                messages.put("Out of stock: removed from the cart");
            } else if (available < quantity) {
                messages.put("Only " + available + " available: quantity changed from " + quantity + " to " + available);
            }
            valid &= messages.length() == 0;
            synced.put(new JSONObject().put("product", CatalogEndpoints.view(found[0])).put("variant_id", found[1].getString("id"))
                    .put("quantity", available).put("messages", messages));
        }
        return new JSONObject().put("items", synced).put("valid", valid);
    }

    /** Subtotal, the coupon's discount, shipping (free from a subtotal on) and the total. */
    private static JSONObject details(JSONObject cart, JSONObject catalog, JSONArray items, String code) throws Exception {
        double subtotal = subtotal(catalog, items, null);
        double discount = 0;
        if (!code.isEmpty()) {
            discount = coupon(cart, catalog, items, code).getDouble("discount");
        }
        JSONObject shipping = cart.getJSONObject("shipping");
        double charge = subtotal - discount >= shipping.getDouble("free_from") ? 0 : shipping.getDouble("charge");
        JSONArray lines = new JSONArray();
        if (items.length() > 0) {
            lines.put(line("Subtotal", subtotal, true));
            if (discount > 0) {
                lines.put(line("Discount (" + code + ")", discount, false));
            }
            lines.put(line("Shipping Charges", charge, true));
        }
        return new JSONObject().put("lines", lines).put("subtotal", subtotal).put("discount", discount)
                .put("shipping", charge).put("total", items.length() > 0 ? round(subtotal - discount + charge) : 0);
    }

    /**
     * A coupon on these items: "success" when it takes off on all of them, "partial_success" when
     * only some are in its categories, else "status_coupon_fail" with the reason.
     */
    private static JSONObject coupon(JSONObject cart, JSONObject catalog, JSONArray items, String code) throws Exception {
        JSONObject coupon = null;
        for (int i = 0; i < cart.getJSONArray("coupons").length(); i++) {
            if (cart.getJSONArray("coupons").getJSONObject(i).getString("code").equals(code)) {
                coupon = cart.getJSONArray("coupons").getJSONObject(i);
            }
        }
        JSONObject answer = new JSONObject().put("discount", 0).put("success_status", "").put("failure_status", "")
                .put("status", "status_coupon_fail");
        double subtotal = subtotal(catalog, items, null);
        if (coupon == null) {
            return answer.put("message", "Unknown coupon code " + code);
        } else if (coupon.optBoolean("expired")) {
            return answer.put("message", code + " has expired");
        } else if (subtotal < coupon.optDouble("min_subtotal", 0)) {
            return answer.put("message", String.format(Locale.US, "Spend %.2f or more to use %s", coupon.getDouble("min_subtotal"), code));
        }
        JSONArray categories = coupon.optJSONArray("categories");
        double eligible = subtotal(catalog, items, categories);
        if (eligible == 0) {
            return answer.put("message", code + " is not valid on these items");
        }
        int percent = coupon.getInt("percent");
        double discount = round(eligible * percent / 100);
        answer.put("discount", discount).put("message", code + " applied")
                .put("success_status", String.format(Locale.US, "%d%% off: you save %.2f", percent, discount));
        if (eligible < subtotal) {
            return answer.put("status", "partial_success").put("failure_status", "Not valid on some items in the cart");
        }
        return answer.put("status", "success");
    }

    /** The items' total at the catalog's prices, of those in the categories when given. */
    private static double subtotal(JSONObject catalog, JSONArray items, JSONArray categories) throws Exception {
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject[] found = find(catalog, items.getJSONObject(i).getString("variant_id"));
            boolean counts = categories == null;
            for (int j = 0; categories != null && j < categories.length(); j++) {
                counts |= contains(found[0].getJSONArray("categories"), categories.getString(j));
            }
            if (counts) {
                total += found[1].getDouble("price") * items.getJSONObject(i).getInt("quantity");
            }
        }
        return round(total);
    }

    private static JSONObject checkout(JSONObject cart, String id) throws Exception {
        JSONObject checkout = cart.getJSONObject("checkouts").optJSONObject(id);
        if (checkout == null) {
            throw new ShopBackend.Refusal(404, "No such checkout");
        }
        return checkout;
    }

    /** The product and the variant with this variant id, or a refusal. */
    private static JSONObject[] find(JSONObject catalog, String variantId) throws Exception {
        JSONArray products = catalog.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONArray variants = products.getJSONObject(i).getJSONArray("variants");
            for (int j = 0; j < variants.length(); j++) {
                if (variants.getJSONObject(j).getString("id").equals(variantId)) {
                    return new JSONObject[]{products.getJSONObject(i), variants.getJSONObject(j)};
                }
            }
        }
        throw new ShopBackend.Refusal(404, "No such product variant");
    }

    private static boolean contains(JSONArray array, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static int available(JSONObject variant) {
        return variant.optBoolean("inventory_tracked") ? variant.optInt("inventory_quantity") : Integer.MAX_VALUE;
    }

    private static JSONObject line(String name, double value, boolean addition) throws Exception {
        return new JSONObject().put("name", name).put("value", value).put("addition", addition);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
