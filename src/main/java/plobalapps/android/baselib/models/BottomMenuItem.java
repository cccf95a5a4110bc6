/*
 * Serializable holder for one bottom menu entry: a feature id and four colours. It has only
 * setters, so this class writes these values but never returns them.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;

public class BottomMenuItem implements Serializable {

    private String featureId;
    /**
     * The colours are stored as strings, exactly as given; nothing here parses them.
     */
    private String activeColor;
    private String inactiveColor;
    private String badgeBackgroundColor;
    private String badgeTextColor;

    public BottomMenuItem() {
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public void setActiveColor(String activeColor) {
        this.activeColor = activeColor;
    }

    public void setInactiveColor(String inactiveColor) {
        this.inactiveColor = inactiveColor;
    }

    public void setBadgeBackgroundColor(String badgeBackgroundColor) {
        this.badgeBackgroundColor = badgeBackgroundColor;
    }

    public void setBadgeTextColor(String badgeTextColor) {
        this.badgeTextColor = badgeTextColor;
    }
}
