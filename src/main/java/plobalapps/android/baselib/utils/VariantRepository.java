/*
 * Stateless singleton. getVariant reuses getVariantIndex's linear search over
 * product.getVariants(), which compares ids.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.Variant;

/**
 * Finds a product's variant by id.
 */
public class VariantRepository {

    private static VariantRepository instance;

    private VariantRepository() {
    }

    public static synchronized VariantRepository getInstance(Context context) {
        if (instance == null) {
            instance = new VariantRepository();
        }
        return instance;
    }

    /** The product's variant with that id, or null. */
    public Variant getVariant(Product product, String variantId) {
        int index = getVariantIndex(product, variantId);
        // An index of -1 means not found; otherwise the same list is indexed again.
        return index == -1 ? null : product.getVariants().get(index);
    }

    /** The index of that variant in the product's variants, -1 when absent. */
    public int getVariantIndex(Product product, String variantId) {
        ArrayList<Variant> variants = product.getVariants();
        // A product with no variant list gives -1, and variants with a null id are skipped. For
        // ids [v1, v2], "v2" gives 1 and a null variantId gives -1.
        if (variants != null) {
            for (int i = 0; i < variants.size(); i++) {
                if (variants.get(i).getId() != null && variants.get(i).getId().equals(variantId)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
