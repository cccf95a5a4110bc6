/*
 * Node of a category tree. Each node holds its parent's id, and its children live in a list that
 * starts empty rather than null.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {

    private String id;
    private String parentId;
    private String title;
    private String type;
    private String url;
    /**
     * The sort order is kept as a string; nothing converts or compares it here.
     */
    private String sortOrder;
    /**
     * getSubCategories returns this live list, so callers can add children in place.
     * setSubCategories replaces the list, with null allowed.
     */
    private ArrayList<Category> subCategories = new ArrayList<>();

    public Category() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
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

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public ArrayList<Category> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(ArrayList<Category> subCategories) {
        this.subCategories = subCategories;
    }
}
