/*
 * Sends the product screens' requests on to the provider and fills in its replies. handle takes a
 * message code and the request Bundle. For a code it knows, it starts a provider call or settings
 * read, and the callback later writes the reply Bundle. It returns true if it took the code and
 * false otherwise, so another handler can try it. Reply keys come from the context's string
 * resources, except for the literal JSON field names.
 */
package com.normevo.store787.providers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store787.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import plobalapps.android.baselib.models.Product;

/**
 * The requests of the product screens, for AppDetailsProvider.
 */
class ProductRequests {

    /**
     * Supplies the context, the call and settings requests, and the reply path. This class keeps
     * no other state.
     */
    private final AppDetailsProvider provider;

    ProductRequests(AppDetailsProvider provider) {
        this.provider = provider;
    }

    /**
     * A true return only means a request was started; the reply Bundle is filled later, inside the
     * callback passed to the provider.
     */
    boolean handle(int what, Bundle data, Messenger replyTo) {
        final Context context = provider.context();
        switch (what) {
            case 6: {
                // Code 6 expects a Product under the R.string.list key, while code 42 expects one
                // under the literal key "product"; each needs a non-null product with an id.
                Product product = (Product) data.getSerializable(context.getString(R.string.list));
                // Uri.encode escapes the id, so spaces or "&" cannot split the query string; for
                // example, id "a b" is sent as "a%20b".
                provider.call("product?id=" + Uri.encode(product.getId()), null, what, replyTo, (response, reply) -> {
                    Product full = CatalogRequests.parseProduct(response.getJSONObject("product"));
                    // The product sent back is the one parsed from the response, flagged as fully
                    // loaded; the request's product is not changed.
                    full.setFullyLoaded(true);
                    reply.putSerializable(context.getString(R.string.list), full);
                });
                return true;
            }
            case 32:
                // Code 32 makes no call of its own. It sends back only the "product_config" object
                // of the settings JSON, as a string.
                provider.settings(what, replyTo, (settings, reply) ->
                        reply.putString(context.getString(R.string.config), settings.getJSONObject("product_config").toString()));
                return true;
            case 42: {
                Product product = (Product) data.getSerializable("product");
                provider.call("product_description?id=" + Uri.encode(product.getId()), null, what, replyTo, (response, reply) -> {
                    reply.putBoolean(context.getString(R.string.is_desc_url), response.getBoolean("is_desc_url"));
                    reply.putString(context.getString(R.string.bundle_pdp_desc), response.getString("description"));
                });
                return true;
            }
            case 43: {
                // Every key of the request Bundle becomes a key of the JSON body, so the Bundle's
                // keys decide the enquiry fields. The empty callback adds nothing to the reply.
                Map<String, Object> enquiry = new HashMap<>();
                for (String key : data.keySet()) {
                    enquiry.put(key, data.get(key));
                }
                provider.call("enquiry", new JSONObject(enquiry), what, replyTo, (response, reply) -> {
                });
                return true;
            }
            // Codes not listed here are left to other handlers.
            default:
                return false;
        }
    }
}
