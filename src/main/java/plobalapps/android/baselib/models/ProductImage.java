/*
 * Serializable image reference: a url and a position.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;

public class ProductImage implements Serializable {

    private String url;
    /**
     * The position starts at 0; nothing here sorts images by it.
     */
    private int position;

    public ProductImage() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
