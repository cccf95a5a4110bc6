/*
 * Answers the account request codes for AppDetailsProvider. handle claims a code and sends exactly
 * one reply to replyTo, including on errors. Some codes go to the backend through provider.call,
 * some are answered from the stored settings, and the rest are answered locally from
 * AppPreferences, the cart database and the wishlist. The login state lives in AppPreferences.
 * Login sets it and logout (23) clears it, and the email it holds is the body of most backend
 * calls.
 */
package com.normevo.store787.providers;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store787.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.CheckoutInfo;
import plobalapps.android.baselib.utils.AppPreferences;
import plobalapps.android.baselib.utils.CartDatabase;
import plobalapps.android.baselib.utils.DataManager;

/**
 * The requests of the account screens, for AppDetailsProvider. AppPreferences keeps the
 * logged-in user; the backend checks logins and keeps each user's addresses.
 */
class AccountRequests {

    private final AppDetailsProvider provider;

    AccountRequests(AppDetailsProvider provider) {
        this.provider = provider;
    }

    /**
     * Returns true when the code is one of these, so that the provider's chain stops, and false
     * otherwise.
     */
    boolean handle(int what, Bundle data, Messenger replyTo) {
        final Context context = provider.context();
        final AppPreferences user = AppPreferences.getInstance(context);
        // The name of this string resource is the Bundle key under which every login-state answer
        // goes.
        final String loggedIn = context.getString(R.string.is_user_loged_in);
        switch (what) {
            case 8: {
                // TAG is_user_loged_in or config; both answers carry the login state.
                final String tag = data.getString("TAG");
                // TAG must be present, because tag.equals is called on it.
                if (tag.equals(context.getString(R.string.config))) {
                    // Answered from the init settings without a network call. A missing
                    // account_config makes the reply fail.
                    provider.settings(what, replyTo, (settings, reply) -> {
                        reply.putString("TAG", tag);
                        reply.putBoolean(loggedIn, user.isLoggedIn());
                        reply.putString(tag, settings.getJSONObject("account_config").toString());
                    });
                } else {
                    Bundle reply = new Bundle();
                    reply.putBoolean("REQUEST_STATUS", true);
                    reply.putString("TAG", tag);
                    reply.putBoolean(loggedIn, user.isLoggedIn());
                    AppDetailsProvider.send(replyTo, what, reply);
                }
                return true;
            }
            case 15:
                // Posts the user's email. The reply carries the availability flag and puts the URL
                // under TAG.
                provider.call("my_account", email(user), what, replyTo, (response, reply) -> {
                    reply.putBoolean(context.getString(R.string.is_myaccount_avail), response.getBoolean("available"));
                    reply.putString("TAG", response.getString("url"));
                });
                return true;
            case 23: {
                // Logout is local only: no backend call is made. An empty email then goes in the
                // body of later calls.
                user.setLoggedIn(false);
                user.setEmail("");
                user.setUserId("");
                Bundle reply = new Bundle();
                reply.putBoolean("REQUEST_STATUS", true);
                reply.putBoolean(loggedIn, false);
                AppDetailsProvider.send(replyTo, what, reply);
                return true;
            }
            case 24: {
                // the preview starts again with an empty cart and wishlist
                CartDatabase.getInstance(context).saveCartItems(new ArrayList<CartItem>());
                DataManager.getInstance(context).getWishList().clear();
                Bundle reply = new Bundle();
                reply.putBoolean("REQUEST_STATUS", true);
                AppDetailsProvider.send(replyTo, what, reply);
                return true;
            }
            case 44: {
                JSONObject body = new JSONObject();
                try {
                    // A missing is_guest_login reads as false.
                    body.put("email", data.getString("email")).put("password", data.getString("password"))
                            .put("is_guest_login", data.getBoolean("is_guest_login"));
                } catch (Exception e) {
                    provider.fail(this, e, what, replyTo);
                    return true;
                }
                provider.call("login", body, what, replyTo, (response, reply) -> {
                    // Preferences change only inside this success callback, so a failed login
                    // leaves the previous user in place.
                    user.setEmail(response.getString("email"));
                    user.setUserId(response.getString("id"));
                    user.setLoggedIn(true);
                    reply.putBoolean(loggedIn, true);
                });
                return true;
            }
            case 45: {
                // TAG add with the [add] CheckoutInfo saves a new address; either way [list] the user's addresses
                String add = context.getString(R.string.add);
                JSONObject body = email(user);
                String path = "addresses";
                // TAG add posts to addresses/add with an address object. Any other TAG lists the
                // addresses. Both replies are read from the response's addresses array.
                if (add.equals(data.getString("TAG"))) {
                    CheckoutInfo info = (CheckoutInfo) data.getSerializable(add);
                    path = "addresses/add";
                    try {
                        body.put("address", new JSONObject().put("name", info.getName()).put("address", info.getAddress())
                                .put("city", info.getCity()).put("zip", info.getZip()).put("country", info.getCountry())
                                .put("phone", info.getPhone()));
                    } catch (Exception e) {
                        provider.fail(this, e, what, replyTo);
                        return true;
                    }
                }
                provider.call(path, body, what, replyTo, (response, reply) -> {
                    ArrayList<CheckoutInfo> addresses = new ArrayList<>();
                    JSONArray items = response.getJSONArray("addresses");
                    for (int i = 0; i < items.length(); i++) {
                        // Each address gets the email stored in preferences, not an email from the
                        // JSON.
                        addresses.add(parseAddress(items.getJSONObject(i), user.getEmail()));
                    }
                    reply.putSerializable(context.getString(R.string.list), addresses);
                });
                return true;
            }
            case 47:
            case 48:
            case 49: {
                // TAG: the backend's JSON (orders, cashback, faq)
                String path = what == 47 ? "orders" : what == 48 ? "cashback" : "faq";
                provider.call(path, email(user), what, replyTo, (response, reply) -> reply.putString("TAG", response.toString()));
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * A body holding only the stored email.
     */
    private JSONObject email(AppPreferences user) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", user.getEmail());
        } catch (Exception e) {
            provider.report(this, e);
        }
        return body;
    }

    private static CheckoutInfo parseAddress(JSONObject json, String email) throws Exception {
        CheckoutInfo info = new CheckoutInfo();
        info.setEmail(email);
        info.setName(json.getString("name"));
        info.setAddress(json.getString("address"));
        info.setCity(json.getString("city"));
        info.setZip(json.getString("zip"));
        info.setCountry(json.getString("country"));
        // Phone is optional: optString gives "" when it is absent. Every other field is required,
        // and a missing one fails the whole reply.
        info.setPhone(json.optString("phone"));
        return info;
    }
}
