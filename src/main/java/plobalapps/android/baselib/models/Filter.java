/*
 * A named filter holding all of its values and the values picked from them. Both lists start empty
 * rather than null.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Filter implements Serializable {

    private String name;
    private ArrayList<String> values = new ArrayList<>();
    /**
     * Nothing checks that the selected values appear in values. Both getters return the live
     * lists.
     */
    private ArrayList<String> selectedValues = new ArrayList<>();

    public Filter() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public ArrayList<String> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(ArrayList<String> selectedValues) {
        this.selectedValues = selectedValues;
    }
}
