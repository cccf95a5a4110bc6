/*
 * Serves the cart requests that AppDetailsProvider hands over. Each request code picks a method
 * that builds a JSON body from the stored cart (body), posts it with provider.call and fills the
 * callback's reply bundle. Add, update and sync change CartDatabase only after the backend
 * answers, while delete changes it at once, with no request. Cart-changing requests then ask for
 * the order details when the screen set send_order_details; that is a separate request answered
 * with code 27. Replies whose screens read a TAG go through echo, so failures carry the TAG as
 * well.
 */
package com.normevo.store787.providers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.normevo.store787.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.CheckoutInfo;
import plobalapps.android.baselib.models.OrderDetail;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.utils.AppPreferences;
import plobalapps.android.baselib.utils.CartDatabase;

/**
 * The requests of the cart screens, for AppDetailsProvider. CartDatabase keeps the cart; the
 * backend checks its stock, prices it and keeps its coupon by the device token.
 */
class CartRequests {

    private final AppDetailsProvider provider;

    CartRequests(AppDetailsProvider provider) {
        this.provider = provider;
    }

    /**
     * Returns true once a code is taken. Any other code returns false and is left unhandled here.
     */
    boolean handle(int what, Bundle data, Messenger replyTo) {
        switch (what) {
            case 9:
                cart(data, replyTo);
                return true;
            case 16:
                checkout(data, replyTo);
                return true;
            case 27:
                details(replyTo);
                return true;
            case 30:
                sync(data, replyTo);
                return true;
            case 31:
                validate(data, replyTo);
                return true;
            case 35:
                coupon(data, replyTo);
                return true;
            case 46:
                placeOrder(data, replyTo);
                return true;
            default:
                return false;
        }
    }

    /** TAG add, update (quantity in ID), delete or list (the items in stock, their stock as quantity). */
    private void cart(final Bundle data, final Messenger replyTo) {
        final Context context = provider.context();
        final CartDatabase store = CartDatabase.getInstance(context);
        // TAG chooses the branch and must be present, since equals is called on it.
        final String tag = data.getString("TAG");
        final CartItem item = (CartItem) data.getSerializable(context.getString(R.string.cart_item));
        if (tag.equals(context.getString(R.string.list))) {
            // Uses the same cart/sync answer as sync, but the list is only sent back and never
            // saved to the store. Rows with quantity 0 are dropped by items(response, false).
            provider.call("cart/sync", body(), 9, echo(replyTo, tag), (response, reply) -> {
                reply.putString("TAG", tag);
                ArrayList<CartItem> items = items(response, false);
                // the cart's rows compare each quantity with these: a tracked variant's stock
                for (CartItem synced : items) {
                    // For example, a tracked variant with 7 in stock is sent with quantity 7,
                    // whatever the cart holds. An untracked variant keeps the quantity the backend
                    // sent.
                    Variant variant = synced.getProduct().getVariants().get(synced.getVariantIndex());
                    if (variant.isInventoryTracked()) {
                        synced.setQuantity(variant.getInventoryQuantity());
                    }
                }
                reply.putSerializable(context.getString(R.string.list), items);
                orderDetails(data, replyTo);
            });
        } else if (tag.equals(context.getString(R.string.delete))) {
            // Delete touches only the local store: no backend request is made, and the reply
            // always reports success.
            store.getCartItems().remove(find(store, item.getVariantId()));
            Bundle reply = new Bundle();
            reply.putBoolean("REQUEST_STATUS", true);
            reply.putString("TAG", tag);
            AppDetailsProvider.send(replyTo, 9, reply);
            orderDetails(data, replyTo);
        } else {
            final CartItem existing = find(store, item.getVariantId());
            final boolean add = tag.equals(context.getString(R.string.add));
            // Add stacks on what the cart already holds: adding 2 of a variant already at 3 sends
            // quantity 5. Update takes the screen's ID as the absolute amount: ID 4 sends 4,
            // whatever the cart holds.
            final int quantity = add ? item.getQuantity() + (existing != null ? existing.getQuantity() : 0) : data.getInt("ID");
            JSONObject body = new JSONObject();
            try {
                body.put("variant_id", item.getVariantId()).put("quantity", quantity);
            } catch (Exception e) {
                // A body that cannot be built is answered as a failure through echo, so the reply
                // still carries the tag.
                provider.fail(this, e, 9, echo(replyTo, tag));
                return;
            }
            provider.call("cart/item", body, 9, echo(replyTo, tag), (response, reply) -> {
                // Runs only after the backend accepts the quantity. An existing row is changed in
                // place; otherwise the request's item becomes the new row, keyed by variant id
                // just as items() keys the synced rows.
                CartItem stored = existing != null ? existing : item;
                stored.setQuantity(quantity);
                stored.setItemKey(item.getVariantId());
                if (existing == null) {
                    store.getCartItems().add(stored);
                }
                reply.putString("TAG", tag);
                // The confirmation text goes under the tag's own key: cart_added for add,
                // product_update_to_cart for update.
                reply.putString(tag, context.getString(add ? R.string.cart_added : R.string.product_update_to_cart));
                reply.putSerializable(context.getString(R.string.cart_item), stored);
                orderDetails(data, replyTo);
            });
        }
    }

    /** [list] the order details (subtotal, discount, shipping) of the cart. */
    private void details(Messenger replyTo) {
        final Context context = provider.context();
        provider.call("cart/details", body(), 27, replyTo, (response, reply) -> {
            ArrayList<OrderDetail> details = new ArrayList<>();
            JSONArray lines = response.getJSONArray("lines");
            for (int i = 0; i < lines.length(); i++) {
                OrderDetail detail = new OrderDetail();
                detail.setName(lines.getJSONObject(i).getString("name"));
                // Each line's value arrives as a double and is narrowed to float. The addition
                // flag is passed on as the backend sends it.
                detail.setValue((float) lines.getJSONObject(i).getDouble("value"));
                detail.setAddition(lines.getJSONObject(i).getBoolean("addition"));
                details.add(detail);
            }
            reply.putString("TAG", context.getString(R.string.list));
            reply.putSerializable(context.getString(R.string.list), details);
        });
    }

    /** A cart change also answers with the new order details when the screen asks for them. */
    private void orderDetails(Bundle data, Messenger replyTo) {
        // If the flag is missing or false, no details request is made.
        if (data.getBoolean("send_order_details")) {
            details(replyTo);
        }
    }

    /** The cart cut down to its stock, kept in the store. */
    private void sync(final Bundle data, final Messenger replyTo) {
        final Context context = provider.context();
        provider.call("cart/sync", body(), 30, replyTo, (response, reply) -> {
            // Drops the quantity-0 rows and then replaces the stored cart with what is left. The
            // cart therefore shrinks to what the backend reports in stock.
            ArrayList<CartItem> items = items(response, false);
            CartDatabase.getInstance(context).saveCartItems(items);
            reply.putString("TAG", context.getString(R.string.list));
            reply.putSerializable(context.getString(R.string.list), items);
            orderDetails(data, replyTo);
        });
    }

    /** [cartValid] and every item with what its stock changed; they become the checkout's items. */
    private void validate(final Bundle data, final Messenger replyTo) {
        final Context context = provider.context();
        provider.call("cart/sync", body(), 31, replyTo, (response, reply) -> {
            // Unlike sync, this keeps every row, including those cut to 0, so the screen can show
            // their validation messages. For example, quantities 2 and 0 give sync one row but
            // validate two. The stored cart is left as it is; only the checkout items are set.
            ArrayList<CartItem> items = items(response, true);
            CartDatabase.getInstance(context).setCheckoutItems(items);
            reply.putString("TAG", context.getString(R.string.validate));
            // The backend's boolean is sent as the text "true" or "false".
            reply.putString(context.getString(R.string.cartValid), String.valueOf(response.getBoolean("valid")));
            reply.putSerializable(context.getString(R.string.list), items);
            orderDetails(data, replyTo);
        });
    }

    /** ID config, get_url (a checkout of the cart), call_back (thank-you URL parts) or get_view_type. */
    private void checkout(Bundle data, Messenger replyTo) {
        final Context context = provider.context();
        // ID must be present, since equals is called on it.
        final String id = data.getString("ID");
        if (id.equals(context.getString(R.string.get_url))) {
            provider.call("checkout", body(), 16, replyTo, (response, reply) -> {
                reply.putString("ID", id);
                // The backend's path is appended to the provider's base URL.
                reply.putString("TAG", provider.baseUrl() + response.getString("url"));
            });
            return;
        }
        // Every ID other than get_url is answered from the shared settings' checkout_config
        // object.
        provider.settings(16, replyTo, (settings, reply) -> {
            JSONObject response = settings.getJSONObject("checkout_config");
            reply.putString("ID", id);
            if (id.equals(context.getString(R.string.config))) {
                reply.putString(id, response.toString());
            } else if (id.equals(context.getString(R.string.call_back))) {
                // call_back answers with the thank_you_parts strings as a list, in the backend's
                // order.
                ArrayList<String> parts = new ArrayList<>();
                for (int i = 0; i < response.getJSONArray("thank_you_parts").length(); i++) {
                    parts.add(response.getJSONArray("thank_you_parts").getString(i));
                }
                reply.putSerializable(id, parts);
            } else {
                // Every remaining ID, get_view_type among them, gets the web_checkout flag under
                // TAG plus the user's logged-in state.
                reply.putBoolean("TAG", response.getBoolean("web_checkout"));
                reply.putBoolean(context.getString(R.string.is_user_loged_in), AppPreferences.getInstance(context).isLoggedIn());
            }
        });
    }

    /**
     * TAG tag_apply with the [coupon] code, or delete to take it off. Answers TAG tag_details with
     * the coupon's state, then TAG coupon, then the new order details.
     */
    private void coupon(Bundle data, final Messenger replyTo) {
        final Context context = provider.context();
        // Only a TAG equal to tag_apply applies the code. Any other TAG removes it.
        final boolean apply = context.getString(R.string.tag_apply).equals(data.getString("TAG"));
        JSONObject body = body();
        try {
            // The code is sent for removal too; body() already carries the token that identifies
            // the cart.
            body.put("code", data.getString(context.getString(R.string.coupon)));
        } catch (Exception e) {
            provider.fail(this, e, 35, echo(replyTo, context.getString(R.string.coupon)));
            return;
        }
        String path = apply ? "cart/coupon" : "cart/coupon_remove";
        provider.call(path, body, 35, echo(replyTo, context.getString(R.string.coupon)), (response, reply) -> {
            Bundle details = new Bundle();
            details.putString("TAG", context.getString(R.string.tag_details));
            // Removal always gives false. Applying gives true unless the status is
            // status_coupon_fail. For example, applying with status "ok" gives true.
            details.putBoolean("REQUEST_STATUS", apply && !response.getString("status").equals("status_coupon_fail"));
            details.putString(context.getString(R.string.status), response.optString("status"));
            details.putString("couponCode", response.optString("code"));
            details.putString("success_status", response.optString("success_status"));
            details.putString("failure_status", response.optString("failure_status"));
            details.putString(context.getString(R.string.message), response.optString("message"));
            // After a removal the screen is always told to clear the code. After applying, the
            // backend's flag decides.
            details.putBoolean("remove_coupon_code", !apply || response.optBoolean("remove_coupon_code"));
            // The tag_details bundle is sent straight to replyTo as its own code-35 message,
            // separate from the reply this callback fills.
            AppDetailsProvider.send(replyTo, 35, details);
            reply.putString("TAG", context.getString(R.string.coupon));
            // A coupon change always requests new order details, unlike cart changes, which check
            // send_order_details first.
            details(replyTo);
        });
    }

    /**
     * Places the order of the cart for [add] CheckoutInfo (address and payment method) and empties
     * the cart: orderId, payment_amount and, for a bank deposit, bank_deposit_detail.
     */
    private void placeOrder(Bundle data, Messenger replyTo) {
        final Context context = provider.context();
        CheckoutInfo info = (CheckoutInfo) data.getSerializable(context.getString(R.string.add));
        JSONObject body = body();
        try {
            // The email comes from the preferences, not from the CheckoutInfo. The rest of the
            // customer object mirrors the info's fields.
            body.put("customer", new JSONObject().put("email", AppPreferences.getInstance(context).getEmail())
                    .put("name", info.getName()).put("address", info.getAddress()).put("city", info.getCity())
                    .put("zip", info.getZip()).put("country", info.getCountry()).put("phone", info.getPhone())
                    .put("payment_method", info.getPaymentMethod()));
        } catch (Exception e) {
            provider.fail(this, e, 46, replyTo);
            return;
        }
        provider.call("place_order", body, 46, replyTo, (response, reply) -> {
            CartDatabase store = CartDatabase.getInstance(context);
            // The cart and checkout items are cleared only once the backend accepts the order. A
            // failed order leaves the cart intact.
            store.saveCartItems(new ArrayList<CartItem>());
            store.setCheckoutItems(null);
            reply.putString("orderId", response.getString("order_id"));
            reply.putFloat("payment_amount", (float) response.getDouble("total"));
            // bank_deposit_detail is present only when the backend sends it, and it is passed on
            // as JSON text.
            if (response.has("bank_deposit_detail")) {
                reply.putString("bank_deposit_detail", response.getJSONObject("bank_deposit_detail").toString());
            }
        });
    }

    /** The cart's token, user and items as the backend takes them. */
    private JSONObject body() {
        Context context = provider.context();
        JSONObject body = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (CartItem item : CartDatabase.getInstance(context).getCartItems()) {
                items.put(new JSONObject().put("variant_id", item.getVariantId()).put("quantity", item.getQuantity()));
            }
            body.put("token", AppPreferences.getInstance(context).getDeviceToken())
                    .put("email", AppPreferences.getInstance(context).getEmail()).put("items", items);
        } catch (Exception e) {
            // A failure is reported, and the body is returned as built so far. An error inside the
            // items loop therefore leaves it without token, email and items.
            provider.report(this, e);
        }
        return body;
    }

    /** The backend's items as cart items, each product with its validation messages; all, or those in stock. */
    private static ArrayList<CartItem> items(JSONObject response, boolean all) throws Exception {
        ArrayList<CartItem> items = new ArrayList<>();
        JSONArray synced = response.getJSONArray("items");
        for (int i = 0; i < synced.length(); i++) {
            JSONObject json = synced.getJSONObject(i);
            Product product = CatalogRequests.parseProduct(json.getJSONObject("product"));
            for (int j = 0; j < json.getJSONArray("messages").length(); j++) {
                // The backend's per-item messages are added to the product's validation messages,
                // which the screens show with that row.
                product.getValidationMessages().add(json.getJSONArray("messages").getString(j));
            }
            CartItem item = new CartItem();
            item.setProduct(product);
            item.setVariantId(json.getString("variant_id"));
            item.setItemKey(item.getVariantId());
            item.setQuantity(json.getInt("quantity"));
            // Records the position of the product's variant with this id. The list branch of
            // cart() reads that variant's stock through this index.
            for (int j = 0; j < product.getVariants().size(); j++) {
                if (product.getVariants().get(j).getId().equals(item.getVariantId())) {
                    item.setVariantIndex(j);
                }
            }
            // Example: rows with quantities 2 and 0 give one item when all is false and two when
            // it is true.
            if (all || item.getQuantity() > 0) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns the first stored row with this variant id, or null. Add merges into an existing row,
     * so there is one row per variant.
     */
    private static CartItem find(CartDatabase store, String variantId) {
        for (CartItem item : store.getCartItems()) {
            if (item.getVariantId().equals(variantId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * replyTo, but a failed reply (the backend refused or was not reached) also carries TAG and
     * its message under the tag, which is where the screens read them.
     */
    private Messenger echo(final Messenger replyTo, final String tag) {
        // The message key is read once, when the wrapper is made.
        final String message = provider.context().getString(R.string.message);
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle reply = msg.getData();
                // Success callbacks set TAG themselves, so their replies pass through unchanged. A
                // failure reply gets the tag, with its message copied under the tag's own key.
                if (!reply.containsKey("TAG")) {
                    reply.putString("TAG", tag);
                    reply.putString(tag, reply.getString(message));
                }
                AppDetailsProvider.send(replyTo, msg.what, reply);
            }
        });
    }
}
