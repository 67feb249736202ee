/*
 * Drives a settings screen of toggle switches that apply device restrictions and choices for
 * blocking calls and messages. All switches share one listener, which picks its action by view id:
 * a CommandActions method, a PhoneUtils setter, a settings value, or the enabled state of
 * LoginActivity. Each onResume reads the current states back into the switches, and a flag makes
 * the listener ignore the callbacks those updates fire. Turning on the app-lock switch opens a
 * picker dialog whose autocomplete list is filled from a background thread, and the dialog's save
 * button stores the chosen package in settings.
 */
package org.ralrabex.shield.Activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.CommandActions;
import org.ralrabex.shield.utils.DialogHelper;
import org.ralrabex.shield.utils.PhoneUtils;

/**
 * Screen whose switches show and change states held by CommandActions, PhoneUtils and settings.
 * The shared listener acts only after refreshSwitches has run to its end.
 */
public class FeaturesActivity extends BaseActivity {

    /**
     * View inflated for the latest picker dialog. setupAppSuggestions and saveSelectedApp look up
     * the text field inside it, so showAppPickerPopup must set it before either of them runs.
     */
    private View popupView;
    Dialog popupDialog;
    private SwitchCompat enableNumberSwitch, knoxTeleServiceSwitch, blockAllSmsSwitch, knoxWlGpsSwitch, knoxBluetoothSwitch,
            lockAppSwitch, knoxAc3Switch,knoxHotspotSwitch, knoxVoiceSwitch, hiddenOptionSwitch,
            anonymousCallSwitch, knoxPhoneCallSwitch, knoxWifiSwitch, knoxMdmModeSwitch, blockCallsSwitch,
            notifyMeSwitch, signalAlertSwitch, knoxBrowserSwitch, knoxRstOptionSwitch, knoxBt2Switch, knoxMdmSettingsSwitch,
            knoxMdmFeatureSwitch, knoxShareVpnSwitch, knoxWirelessWanSwitch, knoxSettingsWlSwitch, knoxMultiuserSwitch, knoxCaptureSwitch, knoxSmsBlockSwitch,
            knoxBiometricSwitch, knoxCameraSwitch, knoxMicroActivitySwitch, knoxUsbKiesSwitch, blockNoSubSwitch;
    private SwitchCompat enableLoginSwitch, knoxCamera2Switch;
    private CommandActions commands;
    /**
     * Entries written by the fetch thread in fetchAppsAndShowPicker and used as the autocomplete
     * data; null until the first fetch has finished.
     */
    private String[] appNames;
    PhoneUtils systemFeatures;
    /**
     * False until refreshSwitches has set every switch. While it is false, checked-state changes
     * are ignored, so the setChecked calls made while refreshing do not send the same states back
     * out as commands.
     */
    private boolean switchesReady = false;
    private DialogHelper alertHelper;

    /**
     * Shared by every switch, with the branch chosen by view id. A new switch needs both a
     * listener registration in onCreate and a branch here; otherwise it falls through to the "No
     * Switch matched" toast.
     */
    CompoundButton.OnCheckedChangeListener switchListener = (button, isChecked) -> {
        // Callbacks fired during refreshSwitches, or after a refresh that threw, arrive with
        // switchesReady false and do nothing.
        if (switchesReady) {
            try {
                int viewId = button.getId();

                if (viewId == R.id.swKnoxBrowser) {
                    commands.setKnoxBrowser(button.isChecked());
                }
                else if (viewId == R.id.swKnoxRstOption){
                    commands.setKnoxOption(button.isChecked());
                }
                else if (viewId == R.id.swKnoxBt2){
                    commands.setKnoxBluetooth(button.isChecked());
                }
                else if (viewId == R.id.swKnoxCamera){
                    commands.setKnoxScreenLock(button.isChecked());
                }
                else if (viewId == R.id.swKnoxMdmSettings){
                    commands.setKnoxSettings(button.isChecked());
                }
                else if (viewId == R.id.swKnoxMdmFeature){
                    commands.setKnoxNfc(button.isChecked());
                }
                else if (viewId == R.id.swKnoxShareVpn){
                    commands.setKnoxFactoryReset(button.isChecked());
                }
                else if (viewId == R.id.swKnoxWirelessWan){
                    commands.setKnoxNetwork(button.isChecked());
                }
                else if (viewId == R.id.swKnoxSettingsWl){
                    commands.setKnoxAudio(button.isChecked());
                }
                else if (viewId == R.id.swKnoxMultiuser){
                    commands.setKnoxVideo(button.isChecked());
                }
                else if (viewId == R.id.swKnoxCapture){
                    commands.setKnoxScreenCapture(button.isChecked());
                }
                else if (viewId == R.id.swKnoxSmsBlock){
                    commands.setKnoxSms(button.isChecked());
                }
                else if (viewId == R.id.swKnoxBiometric){
                    commands.setKnoxBluetoothShare(button.isChecked());
                }
                else if (viewId == R.id.swKnoxPhoneCall){
                    commands.setKnoxCall(button.isChecked());
                }
                else if (viewId == R.id.swKnoxWifi){
                    // The only branch that shows the setter's return value to the user, as
                    // "Returned: " followed by that value.
                    alertHelper.postToast("Returned: " + commands.setWifiAllowed(button.isChecked()));
                }
                else if (viewId == R.id.swKnoxMdmMode){
                    commands.setKnoxDevice(button.isChecked());
                }
                else if (viewId == R.id.swBlockCalls){
                    systemFeatures.setCallsEnabled(button.isChecked());
                }
                else if (viewId == R.id.swNotifyMe){
                    systemFeatures.setNotifyEnabled(button.isChecked());
                }
                else if (viewId == R.id.swSignalAlert){
                    systemFeatures.setAlertEnabled(button.isChecked());
                }
                else if (viewId == R.id.swHiddenOption){
                    systemFeatures.setBlockHidden(button.isChecked());
                }
                else if (viewId == R.id.swAnonymousCall){
                    systemFeatures.setBlockAnonymous(button.isChecked());
                }
                else if (viewId == R.id.swKnoxVoice){
                    commands.setKnoxVoice(button.isChecked());
                }
                else if (viewId == R.id.swKnoxHotspot){
                    commands.setKnoxHotspot(button.isChecked());
                }
                else if (viewId == R.id.swKnoxAc3){
                    commands.setKnoxCamera( button.isChecked());
                }
                else if (viewId == R.id.swKnoxTeleService){
                    commands.setKnoxSmartCard(button.isChecked());
                }
                else if (viewId == R.id.swKnoxMicroActivity){
                    commands.setKnoxMic(button.isChecked());
                }
                else if (viewId == R.id.swKnoxUsbKies){
                    commands.setKnoxUsb( button.isChecked());
                }
                else if (viewId == R.id.swBlockNoSub){
                    systemFeatures.setBlockUnknown(button.isChecked());
                }
                else if (viewId == R.id.swBlockAllSms){
                    systemFeatures.setSmsEnabled(button.isChecked());
                }
                else if (viewId == R.id.swKnoxWlGps){
                    commands.setKnoxGps(button.isChecked());
                }
                else if (viewId == R.id.swKnoxBluetooth){
                    commands.setKnoxWifi(button.isChecked());
                }
                else if (viewId == R.id.swEnableNumber){
                    systemFeatures.setPhoneFlag(button.isChecked());
                }
                else if (viewId == R.id.swLockApp) {
                    // Checking the switch starts the app picker. Nothing is stored until the save
                    // button in that dialog is pressed.
                    if (button.isChecked()) {
                        fetchAppsAndShowPicker();
                    }
                    else {
                        // Unchecking clears both the flag and the stored package, so no app stays
                        // selected.
                        settings.setAppSelected(false);
                        settings.setSelectedApp("");
                    }
                }
                else if (viewId == R.id.swEnableLogin){
                    // Changes whether LoginActivity can be started and records that choice in
                    // settings.
                    setLoginComponentEnabled(button.isChecked());
                }
                else if (viewId == R.id.swKnoxCamera2){
                    commands.setCameraDisabled(button.isChecked());
                }
                else{
                    // Reached for any switch id that has no branch above.
                    alertHelper.postToastWithDuration("No Switch matched", Toast.LENGTH_SHORT);
                }

                // When a branch completes without an exception the delay is set to 50, and the
                // catch below sets 300 instead. The stored value therefore shows whether the last
                // handled toggle succeeded.
                settings.setSwitchDelay(50);
            }
            catch (Exception e) {
                // A failing command is logged and the switch keeps its new checked state; it is
                // not set back to match the device.
                logger.logException("shieldx_features", "Switch OnClick", e);
                settings.setSwitchDelay(300);
            }
        }

    };
    /**
     * Sets up the toolbar, the helpers and the switch references, then registers the shared
     * listener. Switch states are not set here but in onResume, which always follows onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_features);
        Toolbar myChildToolbar = findViewById(R.id.shieldToolbar);
        // Set the action bar
        setSupportActionBar(myChildToolbar);

        // If getSupportActionBar() returns null, the NullPointerException is logged and the screen
        // continues without an Up button.
        try {
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        } catch (NullPointerException e) {
            logger.logException("shieldx_features", "onCreate", e);
        }
        alertHelper = new DialogHelper(this);
        // Shown on every onCreate call, which includes each time the activity is recreated.
        alertHelper.showAlert(getString(R.string.feature_title),getString(R.string.nextflag));

        // Created before any switch can act. The listener relies on commands, systemFeatures and
        // alertHelper all being non-null.
        commands = new CommandActions(FeaturesActivity.this, settings, logger, appUtils);

        // Given the application context rather than the activity.
        systemFeatures = new PhoneUtils(getApplicationContext());
        enableNumberSwitch = findViewById(R.id.swEnableNumber);
        knoxBrowserSwitch = findViewById(R.id.swKnoxBrowser);
        knoxRstOptionSwitch = findViewById(R.id.swKnoxRstOption);
        knoxBt2Switch = findViewById(R.id.swKnoxBt2);
        knoxCameraSwitch = findViewById(R.id.swKnoxCamera);
        knoxMdmSettingsSwitch = findViewById(R.id.swKnoxMdmSettings);
        knoxMdmFeatureSwitch = findViewById(R.id.swKnoxMdmFeature);
        knoxShareVpnSwitch = findViewById(R.id.swKnoxShareVpn);
        knoxWirelessWanSwitch = findViewById(R.id.swKnoxWirelessWan);
        knoxSettingsWlSwitch = findViewById(R.id.swKnoxSettingsWl);
        knoxMultiuserSwitch = findViewById(R.id.swKnoxMultiuser);
        knoxCaptureSwitch = findViewById(R.id.swKnoxCapture);
        knoxSmsBlockSwitch = findViewById(R.id.swKnoxSmsBlock);
        knoxBiometricSwitch = findViewById(R.id.swKnoxBiometric);
        knoxPhoneCallSwitch = findViewById(R.id.swKnoxPhoneCall);
        knoxWifiSwitch = findViewById(R.id.swKnoxWifi);
        knoxMdmModeSwitch = findViewById(R.id.swKnoxMdmMode);
        blockCallsSwitch = findViewById(R.id.swBlockCalls);
        notifyMeSwitch = findViewById(R.id.swNotifyMe);
        signalAlertSwitch = findViewById(R.id.swSignalAlert);
        hiddenOptionSwitch = findViewById(R.id.swHiddenOption);
        anonymousCallSwitch = findViewById(R.id.swAnonymousCall);
        knoxVoiceSwitch = findViewById(R.id.swKnoxVoice);
        knoxHotspotSwitch = findViewById(R.id.swKnoxHotspot);
        knoxAc3Switch = findViewById(R.id.swKnoxAc3);
        knoxTeleServiceSwitch = findViewById(R.id.swKnoxTeleService);
        knoxMicroActivitySwitch = findViewById(R.id.swKnoxMicroActivity);
        knoxUsbKiesSwitch = findViewById(R.id.swKnoxUsbKies);
        blockNoSubSwitch = findViewById(R.id.swBlockNoSub);
        blockAllSmsSwitch = findViewById(R.id.swBlockAllSms);
        knoxWlGpsSwitch = findViewById(R.id.swKnoxWlGps);
        knoxBluetoothSwitch = findViewById(R.id.swKnoxBluetooth);
        lockAppSwitch = findViewById(R.id.swLockApp);
        enableLoginSwitch = findViewById(R.id.swEnableLogin);
        // Each lookup must find a switch in activity_features. A missing id gives null, and the
        // listener registration below then throws in onCreate.
        knoxCamera2Switch = findViewById(R.id.swKnoxCamera2);

        // Set the listeners
        enableNumberSwitch.setOnCheckedChangeListener(switchListener);
        knoxBrowserSwitch.setOnCheckedChangeListener(switchListener);
        knoxRstOptionSwitch.setOnCheckedChangeListener(switchListener);
        knoxBt2Switch.setOnCheckedChangeListener(switchListener);
        knoxCameraSwitch.setOnCheckedChangeListener(switchListener);
        knoxMdmSettingsSwitch.setOnCheckedChangeListener(switchListener);
        knoxMdmFeatureSwitch.setOnCheckedChangeListener(switchListener);
        knoxShareVpnSwitch.setOnCheckedChangeListener(switchListener);
        knoxWirelessWanSwitch.setOnCheckedChangeListener(switchListener);
        knoxSettingsWlSwitch.setOnCheckedChangeListener(switchListener);
        knoxMultiuserSwitch.setOnCheckedChangeListener(switchListener);
        knoxCaptureSwitch.setOnCheckedChangeListener(switchListener);
        knoxSmsBlockSwitch.setOnCheckedChangeListener(switchListener);
        knoxBiometricSwitch.setOnCheckedChangeListener(switchListener);
        knoxPhoneCallSwitch.setOnCheckedChangeListener(switchListener);
        knoxWifiSwitch.setOnCheckedChangeListener(switchListener);
        knoxMdmModeSwitch.setOnCheckedChangeListener(switchListener);
        blockCallsSwitch.setOnCheckedChangeListener(switchListener);
        notifyMeSwitch.setOnCheckedChangeListener(switchListener);
        signalAlertSwitch.setOnCheckedChangeListener(switchListener);
        hiddenOptionSwitch.setOnCheckedChangeListener(switchListener);
        anonymousCallSwitch.setOnCheckedChangeListener(switchListener);
        knoxVoiceSwitch.setOnCheckedChangeListener(switchListener);
        knoxHotspotSwitch.setOnCheckedChangeListener(switchListener);
        knoxAc3Switch.setOnCheckedChangeListener(switchListener);
        knoxTeleServiceSwitch.setOnCheckedChangeListener(switchListener);
        knoxMicroActivitySwitch.setOnCheckedChangeListener(switchListener);
        knoxUsbKiesSwitch.setOnCheckedChangeListener(switchListener);
        blockNoSubSwitch.setOnCheckedChangeListener(switchListener);
        blockAllSmsSwitch.setOnCheckedChangeListener(switchListener);
        knoxWlGpsSwitch.setOnCheckedChangeListener(switchListener);
        knoxBluetoothSwitch.setOnCheckedChangeListener(switchListener);
        lockAppSwitch.setOnCheckedChangeListener(switchListener);
        enableLoginSwitch.setOnCheckedChangeListener(switchListener);
        // Listeners are attached while switchesReady is still false, so no handler acts until
        // refreshSwitches completes in onResume.
        knoxCamera2Switch.setOnCheckedChangeListener(switchListener);

    }
    /**
     * Runs after onCreate and every time the screen comes back to the foreground, so the switches
     * pick up state that may have changed elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshSwitches();
    }

    /**
     * Reads each feature's current state from PhoneUtils, CommandActions or settings and sets its
     * switch. If any read throws, the exception is logged, the switches after it keep their old
     * state and switchesReady stays false. Every toggle is then ignored until a later refresh
     * succeeds.
     */
    private void refreshSwitches(){
        try {
            switchesReady = false; // Ignore listener callbacks while the switches are being set
            logger.logInfo("shieldx_features","Set Switches");
            enableNumberSwitch.setChecked(systemFeatures.isPhoneFlag());

            //Knox settings
            knoxBrowserSwitch.setChecked(commands.isKnoxPolicyActive());
            knoxRstOptionSwitch.setChecked(commands.isKnoxLocked());
            knoxBt2Switch.setChecked(commands.isKnoxNfcOn());
            knoxCameraSwitch.setChecked(commands.isKnoxTetheringOn());
            knoxMdmSettingsSwitch.setChecked(commands.isKnoxSettingOn());
            knoxMdmFeatureSwitch.setChecked(commands.isKnoxNfcOn());
            knoxShareVpnSwitch.setChecked(commands.isKnoxSmsOn());
            knoxWirelessWanSwitch.setChecked(commands.isKnoxNetworkOn());
            knoxSettingsWlSwitch.setChecked(commands.isKnoxAudioOn());
            knoxMultiuserSwitch.setChecked(commands.isKnoxOptionOn());
            knoxCaptureSwitch.setChecked(commands.isKnoxScreenCaptureOn());
            knoxSmsBlockSwitch.setChecked(commands.isKnoxSdCardOn());
            knoxBiometricSwitch.setChecked(commands.isKnoxMdmOn());
            knoxPhoneCallSwitch.setChecked(commands.isKnoxPhoneOn());
            knoxWifiSwitch.setChecked(commands.isKnoxPolicyOn());
            knoxMdmModeSwitch.setChecked(commands.isKnoxGpsOn());

            //Application protection switches
            blockCallsSwitch.setChecked(systemFeatures.isCallsEnabled());
            notifyMeSwitch.setChecked(systemFeatures.isNotifyEnabled());
            signalAlertSwitch.setChecked(systemFeatures.isAlertEnabled());
            hiddenOptionSwitch.setChecked(systemFeatures.isBlockHidden());
            anonymousCallSwitch.setChecked(systemFeatures.isBlockAnonymous());
            knoxVoiceSwitch.setChecked(commands.isKnoxWallpaperOn());
            knoxHotspotSwitch.setChecked(commands.isKnoxRestrictionOn());
            knoxAc3Switch.setChecked(commands.isKnoxCameraOn());
            knoxTeleServiceSwitch.setChecked(commands.isKnoxScreenCaptureOn());
            knoxMicroActivitySwitch.setChecked(commands.isKnoxFlagOn());
            knoxUsbKiesSwitch.setChecked(commands.isKnoxUsbOn());
            // The unknown-caller state is read only on Android 10 (Q) and later. On older versions the
            // switch is disabled and its checked state is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                blockNoSubSwitch.setChecked(systemFeatures.isBlockUnknown());
            }
            else {
                // Nothing in this class enables the switch again once it is disabled here.
                blockNoSubSwitch.setEnabled(false);
            }

            blockAllSmsSwitch.setChecked(systemFeatures.isSmsEnabled());
            knoxWlGpsSwitch.setChecked(commands.isKnoxAutoSyncOn());
            knoxBluetoothSwitch.setChecked(commands.isKnoxVpnOn());
            // Reflects only the stored flag; the selected package stays in settings and is not
            // shown on this screen.
            lockAppSwitch.setChecked(settings.isAppSelected());
            enableLoginSwitch.setChecked(settings.isLoginEnabled());
            knoxCamera2Switch.setChecked(commands.isCameraDisabled());

            // Let the listener handle changes again
            switchesReady = true;
        }
        catch (Exception e) {
            logger.logException("shieldx_features", "onCreate set Checked", e);
        }
    }

    /**
     * Binds the fetched names to the picker's text field. It runs on the UI thread and needs both
     * popupView and appNames to be set.
     */
    private void setupAppSuggestions()
    {
        AutoCompleteTextView editText = popupView.findViewById(R.id.edtAppLock);

        // simple_list_item_1 shows each entry as a single line of text. The text the user ends up
        // with is mapped back to a package later, in saveSelectedApp.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                appNames
        );
        editText.setAdapter(adapter);
        editText.setThreshold(3); // Show dropdown after 3 chars typed
    }

    /**
     * Public, with a single View parameter, which is the shape Android requires for a handler
     * named in a layout's onClick attribute. Clicks from any other id are ignored.
     */
    public void buttonClicked(View view) {
        if (view.getId() == R.id.btnSaveAppLock){
            saveSelectedApp();
        }
    }
    /**
     * Shows a popup dialog with the given layout.
     * @param layoutId - id of the popup layout to open.
     */
    private void showAppPickerPopup(int layoutId) {
        // A new Dialog and a new view are built on each call, replacing popupDialog and popupView,
        // so later lookups use the newest picker.
        try {


            // Initialize the Dialog with its layout
            popupDialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            // Passing the content view as parent lets the layout root's size parameters resolve,
            // and false keeps the view unattached so the dialog can take it as its content.
            popupView = inflater.inflate(layoutId, (ViewGroup) findViewById(android.R.id.content), false);
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupDialog.setContentView(popupView);

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            // With resolveRefs set to true, references are followed to the final value, and
            // typedValue.data below is used as the background color.
            theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
            // Get the color from the typedValue
            int color = typedValue.data;
            // If the dialog has no window, requireNonNull throws and the catch logs a warning. The
            // dialog is then never shown, although popupView has already been replaced.
            Objects.requireNonNull(popupDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(color));
            // Size the dialog to its content width

            int dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            popupDialog.getWindow().getAttributes().width = dialogWidth;

            // Show the dialog
            popupDialog.show();
        }
        catch (NullPointerException e)
        {
            logger.logWarning("shieldx_features", "showPopup:" + e);
        }
    }

    /**
     * Enables or disables LoginActivity through the package manager and saves the same value in
     * settings. DONT_KILL_APP keeps this process running while the component state changes.
     */
    public void setLoginComponentEnabled(boolean enabled) {
        PackageManager pm = getPackageManager();
        ComponentName componentName = new ComponentName(this, LoginActivity.class);

        // Apply the change immediately
        int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);

        // Saved only after the component change has succeeded. If setComponentEnabledSetting
        // throws, the stored flag is left as it was and the listener's catch logs the failure.
        settings.setLoginEnabled(enabled);
    }

    /**
     * Called from the save button, so popupView must still hold the open picker's view.
     */
    public void saveSelectedApp()
    {
        AutoCompleteTextView editText = popupView.findViewById(R.id.edtAppLock);
        String selectedLabel = editText.getText().toString();
        String selectedPackage = commands.getPackageNameFromLabel(selectedLabel);
        logger.logInfo("shieldx_features", "App: " + selectedPackage);
        // Text that matches no installed app's label or package selects nothing.
        boolean found = toast.isAppInstalled(selectedPackage);
        // The package and the flag are written together, so the stored package is non-empty
        // exactly when the flag is true. This matches what the listener's unchecking branch
        // writes.
        settings.setSelectedApp(found ? selectedPackage : "");
        settings.setAppSelected(found);
        // The dialog closes only after both values are saved. The lock switch is not refreshed
        // here, so it stays checked until the next refreshSwitches, even when nothing was
        // selected.
        this.popupDialog.dismiss();
        alertHelper.showAlert("",getString(R.string.AppAutoClose));
    }

    /**
     * Starts the app fetch on a new thread and opens the picker at once on the calling UI thread.
     * The fetch result reaches setupAppSuggestions through runOnUiThread, which queues it behind
     * this method. The picker, and with it popupView, is therefore set up before the suggestions
     * are bound.
     */
    public void fetchAppsAndShowPicker()
    {
        // Launch thread to fetch apps
        new Thread() {
            @Override
            public void run() {
                // Runs on the worker thread, so a slow app listing does not hold up the screen.
                // The user can type in the dialog meanwhile, but suggestions appear only after the
                // fetch ends.
                String[] fetchedApps = appUtils.getInstalledAppInfo();
                // Kept on the activity because setupAppSuggestions takes no arguments and reads
                // the list from this field.
                FeaturesActivity.this.appNames = fetchedApps;

                // Update UI after fetching
                runOnUiThread(this::runSuggestionsOnUiThread);
            }

            // Helper method inside the same class
            private void runSuggestionsOnUiThread() {
                // FeaturesActivity.this is needed here because a plain this would refer to the
                // anonymous Thread.
                FeaturesActivity.this.setupAppSuggestions();
            }
        }.start();

        // Show popup immediately
        FeaturesActivity.this.showAppPickerPopup(R.layout.dialog_app_picker_lock);
        // This alert is shown after the picker dialog has already been opened.
        alertHelper.showAlert(getString(R.string.SelectApp),getString(R.string.dlgAppLock));
    }

}
