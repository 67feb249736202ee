package org.ralrabex.shield.utils;

/**
 * One phone rule row of PhoneActivity. mode 1 is a call rule, 2 an SMS rule; action 1 blocks, 2
 * allows; type 1 is an incoming rule, 2 an outgoing one, 0 the placeholder row.
 */
public class ItemModel {
    private int type;
    private int mode;
    private int action;
    private boolean enabled;
    private String title = "";

    public void setType(int type) {
        this.type = type;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
