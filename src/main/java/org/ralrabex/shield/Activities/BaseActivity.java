/*
 * Shared base for the app's screens. onCreate builds the preference store, utilities, logger,
 * command helper and dialog helper, and subclasses reach them through fields, so a subclass must
 * call super.onCreate before using any of them. onResume rechecks state each time a screen comes
 * to the front: it sends a logged-out user to LoginActivity, checks the app signature, recreates
 * the screen when the saved theme has changed, and logs out and restarts the process when app
 * locking is on. Language switching maps a spinner position to a language code in setLanguageAt
 * and maps it back in selectLanguageSpinner, while applyLocale stores the choice and recreates the
 * activity.
 */
package org.ralrabex.shield.Activities;

import db.AppInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.Locale;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.CommandActions;
import org.ralrabex.shield.utils.DialogHelper;
import org.ralrabex.shield.utils.LogHelper;
import org.ralrabex.shield.utils.ShieldLogger;
import org.ralrabex.shield.utils.ShieldUtils;
import org.ralrabex.shield.utils.UserData;

public class BaseActivity extends AppCompatActivity {

    public DialogHelper session;
    public AppPrefs settings;
    public ShieldLogger logger;
    public CommandActions toast;
    public AppInfo currentApp;
    /**
     * Theme preference captured in onCreate; onResume compares it with the current value to detect
     * a change made on another screen.
     */
    String theme;
    ShieldUtils appUtils;

    /**
     * Relaunches the app from scratch: makeRestartActivityTask builds an intent that clears the
     * task and starts the package's launch activity, then the process exits with status 0. Any
     * exception on the way is logged and the process keeps running.
     */
    public static void restartApp(Context context) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Intent mainIntent = Intent.makeRestartActivityTask(launchIntent != null ? launchIntent.getComponent() : null);
            context.startActivity(mainIntent);
            // Exiting right after startActivity drops every in-memory object of the old process,
            // so the relaunched task starts with freshly loaded state.
            Runtime.getRuntime().exit(0);
        } catch (Exception ex) {
            LogHelper.logException("shieldx_base", "rebirth", ex);
        }
    }

    /**
     * Parses JSON into UserData only when it is not the literal "Hi" and is longer than 20
     * characters. A parsed object gets the logger attached and is saved to settings before it is
     * returned. Short input, "Hi", a null json (its equals call throws) and any parse failure all
     * end in a fresh UserData built from the application context. The error path uses logger, so
     * onCreate must have run first.
     */
    protected UserData loadUserData(String json, AppPrefs settings) {
        try {
            Gson gson = new Gson();
            // Example: a 15-character string skips parsing and yields a new default UserData.
            if (!json.equals("Hi") && json.length() > 20) {
                UserData data = gson.fromJson(json, UserData.class);
                data.setLogs(logger);
                data.save(settings);
                return data;
            }
        } catch (Exception ex) {
            logger.logException("shieldx_base", "getdata", ex);
        }
        return new UserData(getApplicationContext(), settings);
    }

    /**
     * Positions 0 to 12 map to en, ru, pt, es, de, ar, tr, ro, ko, vi, iw, pl, th, the reverse of
     * the mapping in selectLanguageSpinner, and any other position does nothing. applyLocale runs
     * only when the code differs from the stored language, so selecting the active language again
     * does not recreate the activity. Example: position 5 with "en" stored applies "ar"; with "ar"
     * stored nothing happens.
     */
    public void setLanguageAt(int optionSelected, Activity activity) {
        try {
            switch (optionSelected) {
                case 0: {
                    if (!settings.getLanguage().equals("en")) {
                        applyLocale(activity, "en");
                    }
                    break;
                }
                case 1: {
                    if (!settings.getLanguage().equals("ru")) {
                        applyLocale(activity, "ru");
                    }
                    break;
                }
                case 2: {
                    if (!settings.getLanguage().equals("pt")) {
                        applyLocale(activity, "pt");
                    }
                    break;
                }
                case 3: {
                    if (!settings.getLanguage().equals("es")) {
                        applyLocale(activity, "es");
                    }
                    break;
                }
                case 4: {
                    if (!settings.getLanguage().equals("de")) {
                        applyLocale(activity, "de");
                    }
                    break;
                }
                case 5: {
                    if (!settings.getLanguage().equals("ar")) {
                        applyLocale(activity, "ar");
                    }
                    break;
                }
                case 6: {
                    if (!settings.getLanguage().equals("tr")) {
                        applyLocale(activity, "tr");
                    }
                    break;
                }
                case 7: {
                    if (!settings.getLanguage().equals("ro")) {
                        applyLocale(activity, "ro");
                    }
                    break;
                }
                case 8: {
                    if (!settings.getLanguage().equals("ko")) {
                        applyLocale(activity, "ko");
                    }
                    break;
                }
                case 9: {
                    if (!settings.getLanguage().equals("vi")) {
                        applyLocale(activity, "vi");
                    }
                    break;
                }
                case 10: {
                    if (!settings.getLanguage().equals("iw")) {
                        applyLocale(activity, "iw");
                    }
                    break;
                }
                case 11: {
                    if (!settings.getLanguage().equals("pl")) {
                        applyLocale(activity, "pl");
                    }
                    break;
                }
                case 12: {
                    if (!settings.getLanguage().equals("th")) {
                        applyLocale(activity, "th");
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Any exception from settings or applyLocale is logged and swallowed, so the caller
            // sees no failure.
            logger.logException("shieldx_base", "setLang", ex);
        }
    }

    /**
     * Moves the spinner to the index of the stored language code, passing false so there is no
     * animation. The spinner's entries must list the languages in the same order as setLanguageAt.
     * An unknown code leaves the selection as it is, and a null code makes the String switch
     * throw, which the catch logs.
     */
    public void selectLanguageSpinner(Spinner spinner) {
        try {
            switch (settings.getLanguage()) {
                case "en":
                    spinner.setSelection(0, false);
                    break;
                case "ru":
                    spinner.setSelection(1, false);
                    break;
                case "pt":
                    spinner.setSelection(2, false);
                    break;
                case "es":
                    spinner.setSelection(3, false);
                    break;
                case "de":
                    spinner.setSelection(4, false);
                    break;
                case "ar":
                    spinner.setSelection(5, false);
                    break;
                case "tr":
                    spinner.setSelection(6, false);
                    break;
                case "ro":
                    spinner.setSelection(7, false);
                    break;
                case "ko":
                    spinner.setSelection(8, false);
                    break;
                case "vi":
                    spinner.setSelection(9, false);
                    break;
                case "iw":
                    spinner.setSelection(10, false);
                    break;
                case "pl":
                    spinner.setSelection(11, false);
                    break;
                case "th":
                    spinner.setSelection(12, false);
                    break;
            }
        } catch (Exception ex) {
            logger.logException("shieldx_base", "setLangSpinner", ex);
        }
    }

    /**
     * Sets the default locale and this activity's resource configuration to the given language
     * code, stores the code in settings with the language-changed flag, then recreates the
     * activity so its views reload their strings in the new language.
     */
    public void applyLocale(Activity activity, String localeName) {
        Locale locale = new Locale(localeName);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // Saving before recreate matters, because the recreated screen reads the language back
        // from settings, for example in selectLanguageSpinner.
        settings.setLanguage(localeName);
        settings.setLangChange(true);
        activity.recreate();
    }

    /**
     * Every subclass relies on these helpers, and onResume needs settings, logger, toast, session
     * and theme to have been set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppPrefs(getApplicationContext());
        appUtils = new ShieldUtils(getApplicationContext());
        logger = new ShieldLogger(getApplicationContext());
        toast = new CommandActions(getApplicationContext());
        session = new DialogHelper(this, this);
        theme = settings.readString("pref_theme");
        currentApp = new AppInfo();
    }

    /**
     * The toolbar Up button (android.R.id.home) acts as Back, so screens that enable it close
     * instead of navigating to a parent; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }
        } catch (Exception ex) {
            logger.logException("shieldx_base", "onOptionsSelect", ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume and compared with theme below.
        String newTheme = settings.readString("pref_theme");
        logger.logInfo("shieldx_base", "Class Name: " + this.getClass().getSimpleName() + " Loggedin: " + settings.isLoggedIn());
        // Activities whose simple class name contains LoginActivity, WelcomeActivity or
        // SetupActivity skip this check. Elsewhere a logged-out user is sent to login.
        if (!this.getClass().getSimpleName().contains("LoginActivity") && !this.getClass().getSimpleName().contains("WelcomeActivity") && !this.getClass().getSimpleName().contains("SetupActivity")) {
            // Having biometric auth enabled also lets a logged-out user stay on the screen.
            if (!settings.isLoggedIn() && !settings.isEnableBioAuth()) {
                logger.logWarning("shieldx_base", "Not Loggedin - starting login");
                startActivity(new Intent(this, LoginActivity.class));
                // finish removes this screen, so pressing Back on the login screen does not return
                // to it.
                finish();
            }
        }
        // Compares the app's signing signature with a fixed expected value; on a mismatch the
        // tamper message is shown through showAlertOrExit with its flag set to true.
        if (!ShieldUtils.checkAppSignature(this, "ma+DIJUQxVsY+3JSZ5TQP2Mw06I=")) {
            Log.i("shieldx_base", " Sign" + "Not a valid" + "ture RELEASE: " + ShieldUtils.getAppSignature(this));
            session.showAlertOrExit("", getString(R.string.tamper_msg), true);
        }
        // recreate runs onCreate again, which re-reads theme, so after one pass the two values
        // match and the check settles.
        if (!theme.equals(newTheme)) {
            recreate();
        }
        // With locking on, a logged-in user goes through toast.logout(true) and the process is
        // restarted from its launch activity.
        if (settings.isLockApp() && settings.isLoggedIn()) {
            logger.logDebug("shieldx_base", "Need to lock app");
            toast.logout(true);
            restartApp(getApplicationContext());
        }
    }
}
