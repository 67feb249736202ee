package org.ralrabex.shield.Activities;

/**
 * The Admin screen, opened from the dashboard's Admin card: an empty screen under its title (the
 * manifest's label).
 */
public class AdminActivity extends BaseActivity {
}
