package org.ralrabex.shield.utils;

import android.net.Uri;

/**
 * An https host another app opens, with that app's icon and label.
 */
public class SecretCode {
    public final String host;
    public final Uri icon;
    public final String label;

    public SecretCode(String host, Uri icon, String label) {
        this.host = host;
        this.icon = icon;
        this.label = label;
    }
}
