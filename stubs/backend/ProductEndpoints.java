package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The product details endpoints of the stand-in: the full product (the catalog view with SKUs and
 * the size chart page), the description and enquiries (checked, then recorded).
 */
class ProductEndpoints {

    static void register(ShopBackend backend) {
        backend.on("product", r -> new JSONObject().put("status", true).put("product", fullProduct(backend, r.param("id"))));
        backend.on("product_description", r -> {
            String description = find(backend, r.param("id")).optString("description");
            return new JSONObject().put("status", true).put("is_desc_url", description.startsWith("http"))
                    .put("description", description);
        });
        backend.on("enquiry", r -> {
            JSONObject product = find(backend, r.param("product_id"));
            if (r.param("name").trim().isEmpty()) {
                throw new ShopBackend.Refusal(400, "Please enter your name");
            }
            if (!r.param("email").matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
                throw new ShopBackend.Refusal(400, "Please enter a valid email");
            }
            if (!product.optBoolean("enquiry_enabled")) {
                throw new ShopBackend.Refusal(400, "This product takes no enquiries");
            }
            return backend.record("enquiry", r.body);
        });
    }

    private static JSONObject find(ShopBackend backend, String id) throws Exception {
        return CatalogEndpoints.product(backend.data.getJSONObject("catalog"), id);
    }

    /** The catalog view with each variant's SKU and the size chart as a page to open. */
    private static JSONObject fullProduct(ShopBackend backend, String id) throws Exception {
        JSONObject product = CatalogEndpoints.view(find(backend, id));
        JSONObject skus = backend.data.getJSONObject("product").getJSONObject("skus").optJSONObject(id);
        JSONArray variants = product.getJSONArray("variants");
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            variant.put("sku", skus == null ? "" : skus.optString(variant.getString("id")));
        }
        String chart = product.optString("size_chart");
        if (!chart.isEmpty()) {
            String page = "data:text/html;base64," + Base64.getEncoder().encodeToString(chart.getBytes(StandardCharsets.UTF_8));
            product.put("size_chart", new JSONObject().put("content_type", "html")
                    .put("data", new JSONArray().put(new JSONObject().put("url", page))).toString());
        }
        return product;
    }
}
