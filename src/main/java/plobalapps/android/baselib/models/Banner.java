/*
 * Serializable bean for a banner: id, title, type, url, image and linked category. The fields stay
 * null until set, and nothing is checked.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;

public class Banner implements Serializable {

    private String id;
    private String title;
    private String type;
    private String url;
    private ProductImage image;
    /**
     * The linked category is optional and stays null unless set. Serializing a banner carries the
     * whole category tree with it.
     */
    private Category category;

    public Banner() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ProductImage getImage() {
        return image;
    }

    public void setImage(ProductImage image) {
        this.image = image;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }
}
