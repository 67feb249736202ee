package org.ralrabex.shield.Activities;

/**
 * Opened from the dashboard's card; the first commit says nothing of what it holds, so it is an
 * empty screen under its title (the manifest's label).
 */
public class AiActivity extends BaseActivity {
}
