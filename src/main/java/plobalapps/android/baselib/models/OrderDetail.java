/*
 * One named float amount of an order, with an addition flag. The class keeps both as given and
 * applies no sign or rounding.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;

public class OrderDetail implements Serializable {

    private String name;
    private float value;
    private boolean addition;

    public OrderDetail() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public boolean isAddition() {
        return addition;
    }

    public void setAddition(boolean addition) {
        this.addition = addition;
    }
}
