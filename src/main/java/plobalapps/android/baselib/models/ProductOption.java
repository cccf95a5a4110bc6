/*
 * One option of a product: the owning product's id, a name, a type, a position, and the list of
 * values it can take.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductOption implements Serializable {

    private String id;
    private String productId;
    private String name;
    private String type;
    /**
     * The position starts at 0 and is stored as given; the list holding it is not ordered by it
     * here.
     */
    private int position;
    /**
     * Starts empty. getValues returns the live list, and setValues may swap in another list or
     * null.
     */
    private ArrayList<String> values = new ArrayList<>();

    public ProductOption() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }
}
