/*
 * Holds one row of the activities list: label, activity class name, icon and enabled state. Only
 * the enabled flag can change, through setEnabled after a successful state change.
 */
package app.fragments;

import android.graphics.drawable.Drawable;

public class ActivityEntry {
    private Drawable icon;
    private String label;
    private String className;
    private boolean enabled;

    public ActivityEntry(String labelObj, String classObj, Drawable iconObj, boolean enabledObj){
        label = labelObj;
        className = classObj;
        icon = iconObj;
        enabled = enabledObj;
    }

    public Drawable getIcon() {return icon; }
    public String getClassName() { return className; }
    public String getLabel() { return label; }
    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabledObj) { enabled = enabledObj; }
}
