package org.ralrabex.shield.Activities;

import android.os.Bundle;
import android.widget.TextView;

import org.ralrabex.shield.R;

/** The app's name, version and the licences of the libraries it uses. */
public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.aboutVersion)).setText(getString(R.string.about_screen_version,
                getString(R.string.app_name), appUtils.getPackageVersion(getPackageName(), this, true)));
    }
}
