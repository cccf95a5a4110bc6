/*
 * Serializable sort choice: a display name, a value, the field to order by and the direction. All
 * are strings kept as given, with nothing checked.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;

public class SortOption implements Serializable {

    private String name;
    private String value;
    private String orderBy;
    private String orderDirection;

    public SortOption() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderDirection() {
        return orderDirection;
    }

    public void setOrderDirection(String orderDirection) {
        this.orderDirection = orderDirection;
    }
}
