package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The accounts of the stand-in (data under "account" in shop.json):
 * logins by email and password (or as a guest by email), each user's addresses, the user's
 * orders (those recorded as "orders" with the user's email), cashback on them, and the FAQ.
 */
class AccountEndpoints {

    static void register(ShopBackend backend) throws Exception {
        final JSONObject account = backend.data.getJSONObject("account");
        final JSONArray users = account.getJSONArray("users");
        backend.on("faq", r -> new JSONObject().put("faq", account.getJSONArray("faq")));
        backend.on("login", r -> {
            String email = r.param("email").trim().toLowerCase(Locale.US);
            JSONObject user = find(users, email);
            if (r.body.optBoolean("is_guest_login")) {
                if (user != null && !user.optBoolean("guest")) {
                    throw new ShopBackend.Refusal(409, "This email has an account: log in with its password");
                }
                if (user == null) {
                    user = new JSONObject().put("id", "").put("email", email).put("name", "").put("guest", true)
                            .put("addresses", new JSONArray());
                    users.put(user);
                }
            } else if (user == null || user.optBoolean("guest") || !user.getString("password").equals(r.param("password"))) {
                throw new ShopBackend.Refusal(401, "Wrong email or password");
            }
            return new JSONObject().put("id", user.getString("id")).put("email", email).put("name", user.getString("name"));
        });
        backend.on("my_account", r -> {
            JSONObject page = account.getJSONObject("my_account");
            return new JSONObject().put("available", page.getBoolean("available"))
                    .put("url", page.getString("web_url") + "?email=" + r.param("email"));
        });
        backend.on("addresses", r -> new JSONObject().put("addresses", user(users, r).getJSONArray("addresses")));
        backend.on("addresses/add", r -> {
            JSONObject user = user(users, r);
            JSONObject address = r.body.getJSONObject("address");
            for (String field : new String[]{"name", "address", "city", "zip", "country"}) {
                if (address.optString(field).trim().isEmpty()) {
                    throw new ShopBackend.Refusal(400, "Fill in the " + field);
                }
            }
            user.getJSONArray("addresses").put(address);
            return new JSONObject().put("addresses", user.getJSONArray("addresses"));
        });
        backend.on("orders", r -> new JSONObject().put("orders", orders(backend, user(users, r).getString("email"))));
        backend.on("cashback", r -> {
            int percent = account.getInt("cashback_percent");
            JSONArray orders = orders(backend, user(users, r).getString("email"));
            JSONArray entries = new JSONArray();
            double balance = 0;
            for (int i = 0; i < orders.length(); i++) {
                double amount = Math.round(orders.getJSONObject(i).getDouble("total") * percent) / 100.0;
                entries.put(new JSONObject().put("order_id", orders.getJSONObject(i).getString("order_id")).put("amount", amount));
                balance += amount;
            }
            return new JSONObject().put("percent", percent).put("balance", Math.round(balance * 100) / 100.0).put("entries", entries);
        });
    }

    /** The user of the request's email, or a refusal. */
    private static JSONObject user(JSONArray users, ShopBackend.Request r) throws Exception {
        JSONObject user = find(users, r.param("email").trim().toLowerCase(Locale.US));
        if (user == null) {
            throw new ShopBackend.Refusal(401, "Log in first");
        }
        return user;
    }

    private static JSONObject find(JSONArray users, String email) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            if (!email.isEmpty() && users.getJSONObject(i).getString("email").equals(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The orders placed with this email, newest first. */
    private static JSONArray orders(ShopBackend backend, String email) throws Exception {
        JSONArray orders = new JSONArray();
        JSONArray placed = backend.received("orders");
        for (int i = placed.length() - 1; i >= 0; i--) {
            JSONObject order = placed.getJSONObject(i);
            if (order.optString("email").equalsIgnoreCase(email)) {
                orders.put(new JSONObject().put("order_id", order.getString("order_id")).put("total", order.getDouble("total"))
                        .put("status", order.getString("status")).put("payment_method", order.getString("payment_method"))
                        .put("items", order.getJSONArray("items").length()));
            }
        }
        return orders;
    }
}
