/*
 * Gives a preference screen AppCompat features and the app's light or dark theme. A lazily created
 * AppCompatDelegate receives the lifecycle, content-view, menu and title calls, which is how
 * subclasses get a support action bar and menu inflater. The theme preference read in onCreate is
 * kept in theme, and several later callbacks read the preference again and call recreate when it
 * differs, so a changed setting takes effect by restarting the activity.
 */
package app.theme;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;

public abstract class ThemedPreferenceActivity extends PreferenceActivity {
    /**
     * Theme value in effect for this instance, read once in onCreate; each later read of the
     * preference is compared against it.
     */
    String theme;
    AppPrefs prefs;

    private AppCompatDelegate delegate;

    /**
     * Created on first use with no callback; every delegate call in this class goes through here,
     * so all of them share one delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View v, ViewGroup.LayoutParams lp) {
        getDelegate().addContentView(v, lp);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Recreate if the theme preference changed
        String temp = prefs.readString("pref_theme");
        if(!theme.equals(temp)) this.recreate();
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the delegate's view factory is in place before any layout
        // is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        // The saved theme is applied before super.onCreate
        prefs = new AppPrefs(getApplicationContext());
        theme = prefs.readString("pref_theme");
        applyTheme(theme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
        // Recreate if the theme preference changed
        String temp = prefs.readString("pref_theme");
        if(!theme.equals(temp)) this.recreate();
    }

    @Override
    protected void onPostResume() {
        // Recreate if the theme preference changed
        String temp = prefs.readString("pref_theme");
        if(!theme.equals(temp)) this.recreate();
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Recreate if the theme preference changed
        String temp = prefs.readString("pref_theme");
        if(!theme.equals(temp)) this.recreate();
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    private void applyTheme(String val){
        // Only the value "2" selects the dark style; any other value, including null when the
        // preference is unset, falls back to light.
        if("2".equals(val)){
            setTheme(R.style.AppCompat_Material_Dark);
        } else {
            setTheme(R.style.AppCompat_Material_Light);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View v) {
        getDelegate().setContentView(v);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp){
        getDelegate().setContentView(v, lp);
    }
}
