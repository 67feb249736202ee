package org.ralrabex.shield.Activities;

/**
 * The AI screen, opened from the dashboard's AI card: an empty screen under its title (the
 * manifest's label).
 */
public class AiActivity extends BaseActivity {
}
