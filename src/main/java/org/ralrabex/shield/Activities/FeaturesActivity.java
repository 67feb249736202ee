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
 * Screen of on/off switches for device restrictions, call and SMS filtering, app locking and login
 * visibility, all routed through one shared listener.
 */
public class FeaturesActivity extends BaseActivity {

    private View popupView;
    Dialog popupDialog;
    private SwitchCompat switchTwentyFive, switchTwentyFour, switchThirty, switchThirtyOne, switchThirtyTwo,
            switchThirtyThree, switchTwentyThree,switchTwentyTwo, switchTwentyOne, switchNineteen,
            switchTwenty, switchThirteen, switchFourteen, switchFifteen, switchSixteen,
            switchSeventeen, switchEighteen, switchOne, switchTwo, switchThree, switchFour,
            switchFive, switchSix, switchSeven, switchEight, switchNine, switchTen, switchEleven,
            switchTwelve, switchTwentySix, switchTwentySeven, switchTwentyEight, switchTwentyNine;
    private SwitchCompat switchThirtyFour, switchThirtyFive;
    private CommandActions settings2;
    private String[] appNames;
    PhoneUtils systemFeatures;
    /**
     * Starts false, so no listener call acts before the first refreshSwitches has finished. It
     * stays false if a refresh throws, and then every toggle is ignored until a later refresh
     * succeeds.
     */
    private boolean switchesReady = false;
    private DialogHelper alertHelper;

    /**
     * Shared handler for every switch on this screen. It acts only when switchesReady is true, so
     * setChecked calls made during refreshSwitches are not written back. Each switch is matched by
     * its view id.
     */
    CompoundButton.OnCheckedChangeListener switchListener = (button, isChecked) -> {
        if (switchesReady) {
            try {
                int viewId = button.getId();

                if (viewId == R.id.swKnoxBrowser) {
                    settings2.setKnoxBrowser(button.isChecked());
                }
                else if (viewId == R.id.swKnoxRstOption){
                    settings2.setKnoxOption(button.isChecked());
                }
                else if (viewId == R.id.swKnoxBt2){
                    settings2.setKnoxBluetooth(button.isChecked());
                }
                else if (viewId == R.id.swKnoxCamera){
                    settings2.setKnoxScreenLock(button.isChecked());
                }
                else if (viewId == R.id.swKnoxMdmSettings){
                    settings2.setKnoxSettings(button.isChecked());
                }
                else if (viewId == R.id.swKnoxMdmFeature){
                    settings2.setKnoxNfc(button.isChecked());
                }
                else if (viewId == R.id.swKnoxShareVpn){
                    settings2.setKnoxFactoryReset(button.isChecked());
                }
                else if (viewId == R.id.swKnoxWirelessWan){
                    settings2.setKnoxNetwork(button.isChecked());
                }
                else if (viewId == R.id.swKnoxSettingsWl){
                    settings2.setKnoxAudio(button.isChecked());
                }
                else if (viewId == R.id.swKnoxMultiuser){
                    settings2.setKnoxVideo(button.isChecked());
                }
                else if (viewId == R.id.swKnoxCapture){
                    settings2.setKnoxScreenCapture(button.isChecked());
                }
                else if (viewId == R.id.swKnoxSmsBlock){
                    settings2.setKnoxSms(button.isChecked());
                }
                else if (viewId == R.id.swKnoxBiometric){
                    settings2.setKnoxBluetoothShare(button.isChecked());
                }
                else if (viewId == R.id.swKnoxPhoneCall){
                    settings2.setKnoxCall(button.isChecked());
                }
                else if (viewId == R.id.swKnoxWifi){
                    // Only this switch reports its result, as a toast showing the value
                    // setWifiAllowed returned.
                    alertHelper.postToast("Returned: " + settings2.setWifiAllowed(button.isChecked()));
                }
                else if (viewId == R.id.swKnoxMdmMode){
                    settings2.setKnoxDevice(button.isChecked());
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
                    settings2.setKnoxVoice(button.isChecked());
                }
                else if (viewId == R.id.swKnoxHotspot){
                    settings2.setKnoxHotspot(button.isChecked());
                }
                else if (viewId == R.id.swKnoxAc3){
                    settings2.setKnoxCamera( button.isChecked());
                }
                else if (viewId == R.id.swKnoxTeleService){
                    settings2.setKnoxSmartCard(button.isChecked());
                }
                else if (viewId == R.id.swKnoxMicroActivity){
                    settings2.setKnoxMic(button.isChecked());
                }
                else if (viewId == R.id.swKnoxUsbKies){
                    settings2.setKnoxUsb( button.isChecked());
                }
                else if (viewId == R.id.swBlockNoSub){
                    systemFeatures.setBlockUnknown(button.isChecked());
                }
                else if (viewId == R.id.swBlockAllSms){
                    systemFeatures.setSmsEnabled(button.isChecked());
                }
                else if (viewId == R.id.swKnoxWlGps){
                    settings2.setKnoxGps(button.isChecked());
                }
                else if (viewId == R.id.swKnoxBluetooth){
                    settings2.setKnoxWifi(button.isChecked());
                }
                else if (viewId == R.id.swEnableNumber){
                    systemFeatures.setPhoneFlag(button.isChecked());
                }
                else if (viewId == R.id.swLockApp) {
                    // Turning this on only opens the picker. The selection is stored later by
                    // saveSelectedApp.
                    if (button.isChecked()) {
                        fetchAppsAndShowPicker();
                    }
                    else {
                        // Turning it off clears both the flag and the stored package, so no old
                        // app stays selected.
                        settings.setAppSelected(false);
                        settings.setSelectedApp("");
                    }
                }
                else if (viewId == R.id.swEnableLogin){
                    setLoginComponentEnabled(button.isChecked());
                }
                else if (viewId == R.id.swKnoxCamera2){
                    settings2.setCameraDisabled2(button.isChecked());
                }
                else{
                    // Reached only by a switch whose id has no branch above. Add a branch here
                    // whenever a switch gets this listener.
                    alertHelper.postToastWithDuration("No Switch matched", Toast.LENGTH_SHORT);
                }

                // Records 50 after a handled toggle. The catch below records 300 instead, so the
                // stored delay shows how the last toggle ended.
                settings.setSwitchDelay(50);
            }
            catch (Exception e) {
                logger.logException("shieldx_features", "Switch OnClick", e);
                // Any exception from a setter lands here. It is logged, and the switch keeps its
                // new position even though the change may not have been applied.
                settings.setSwitchDelay(300);
            }
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_features);
        Toolbar myChildToolbar = findViewById(R.id.shieldToolbar);
        // Set the action bar
        setSupportActionBar(myChildToolbar);

        // getSupportActionBar can return null, which ends here as a NullPointerException. The
        // screen then has no Up button but still opens.
        try {
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        } catch (NullPointerException e) {
            logger.logException("shieldx_features", "onCreate", e);
        }
        alertHelper = new DialogHelper(this);
        // The alert is shown on every creation, before any switch is bound.
        alertHelper.showAlert(getString(R.string.feature_title),getString(R.string.nextflag));

        settings2 = new CommandActions(FeaturesActivity.this, settings, logger, appUtils);

        systemFeatures = new PhoneUtils(getApplicationContext());
        switchTwentyFive = findViewById(R.id.swEnableNumber);
        switchOne = findViewById(R.id.swKnoxBrowser);
        switchTwo = findViewById(R.id.swKnoxRstOption);
        switchThree = findViewById(R.id.swKnoxBt2);
        switchTwentySix = findViewById(R.id.swKnoxCamera);
        switchFour = findViewById(R.id.swKnoxMdmSettings);
        switchFive = findViewById(R.id.swKnoxMdmFeature);
        switchSix = findViewById(R.id.swKnoxShareVpn);
        switchSeven = findViewById(R.id.swKnoxWirelessWan);
        switchEight = findViewById(R.id.swKnoxSettingsWl);
        switchNine = findViewById(R.id.swKnoxMultiuser);
        switchTen = findViewById(R.id.swKnoxCapture);
        switchEleven = findViewById(R.id.swKnoxSmsBlock);
        switchTwelve = findViewById(R.id.swKnoxBiometric);
        switchThirteen = findViewById(R.id.swKnoxPhoneCall);
        switchFourteen = findViewById(R.id.swKnoxWifi);
        switchFifteen = findViewById(R.id.swKnoxMdmMode);
        switchSixteen = findViewById(R.id.swBlockCalls);
        switchSeventeen = findViewById(R.id.swNotifyMe);
        switchEighteen = findViewById(R.id.swSignalAlert);
        switchNineteen = findViewById(R.id.swHiddenOption);
        switchTwenty = findViewById(R.id.swAnonymousCall);
        switchTwentyOne = findViewById(R.id.swKnoxVoice);
        switchTwentyTwo = findViewById(R.id.swKnoxHotspot);
        switchTwentyThree = findViewById(R.id.swKnoxAc3);
        switchTwentyFour = findViewById(R.id.swKnoxTeleService);
        switchTwentySeven = findViewById(R.id.swKnoxMicroActivity);
        switchTwentyEight = findViewById(R.id.swKnoxUsbKies);
        switchTwentyNine = findViewById(R.id.swBlockNoSub);
        switchThirty = findViewById(R.id.swBlockAllSms);
        switchThirtyOne = findViewById(R.id.swKnoxWlGps);
        switchThirtyTwo = findViewById(R.id.swKnoxBluetooth);
        switchThirtyThree = findViewById(R.id.swLockApp);
        switchThirtyFour = findViewById(R.id.swEnableLogin);
        switchThirtyFive = findViewById(R.id.swKnoxCamera2);

        // Set the listeners
        switchTwentyFive.setOnCheckedChangeListener(switchListener);
        // Listeners are attached before any switch is set. Setting them happens in onResume, while
        // switchesReady is false.
        switchOne.setOnCheckedChangeListener(switchListener);
        switchTwo.setOnCheckedChangeListener(switchListener);
        switchThree.setOnCheckedChangeListener(switchListener);
        switchTwentySix.setOnCheckedChangeListener(switchListener);
        switchFour.setOnCheckedChangeListener(switchListener);
        switchFive.setOnCheckedChangeListener(switchListener);
        switchSix.setOnCheckedChangeListener(switchListener);
        switchSeven.setOnCheckedChangeListener(switchListener);
        switchEight.setOnCheckedChangeListener(switchListener);
        switchNine.setOnCheckedChangeListener(switchListener);
        switchTen.setOnCheckedChangeListener(switchListener);
        switchEleven.setOnCheckedChangeListener(switchListener);
        switchTwelve.setOnCheckedChangeListener(switchListener);
        switchThirteen.setOnCheckedChangeListener(switchListener);
        switchFourteen.setOnCheckedChangeListener(switchListener);
        switchFifteen.setOnCheckedChangeListener(switchListener);
        switchSixteen.setOnCheckedChangeListener(switchListener);
        switchSeventeen.setOnCheckedChangeListener(switchListener);
        switchEighteen.setOnCheckedChangeListener(switchListener);
        switchNineteen.setOnCheckedChangeListener(switchListener);
        switchTwenty.setOnCheckedChangeListener(switchListener);
        switchTwentyOne.setOnCheckedChangeListener(switchListener);
        switchTwentyTwo.setOnCheckedChangeListener(switchListener);
        switchTwentyThree.setOnCheckedChangeListener(switchListener);
        switchTwentyFour.setOnCheckedChangeListener(switchListener);
        switchTwentySeven.setOnCheckedChangeListener(switchListener);
        switchTwentyEight.setOnCheckedChangeListener(switchListener);
        switchTwentyNine.setOnCheckedChangeListener(switchListener);
        switchThirty.setOnCheckedChangeListener(switchListener);
        switchThirtyOne.setOnCheckedChangeListener(switchListener);
        switchThirtyTwo.setOnCheckedChangeListener(switchListener);
        switchThirtyThree.setOnCheckedChangeListener(switchListener);
        switchThirtyFour.setOnCheckedChangeListener(switchListener);
        switchThirtyFive.setOnCheckedChangeListener(switchListener);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made while the screen was hidden show up here.
        refreshSwitches();
    }

    /**
     * Copies the stored state into each switch. switchesReady is false for the whole pass, so the
     * listener does not push these values straight back.
     */
    private void refreshSwitches(){
        try {
            switchesReady = false; // Ignore listener callbacks while the switches are being set
            logger.logInfo("shieldx_features","Set Switches");
            switchTwentyFive.setChecked(systemFeatures.isPhoneFlag());

            //Knox settings
            switchOne.setChecked(settings2.isKnoxPolicyActive());
            switchTwo.setChecked(settings2.isKnoxLocked());
            switchThree.setChecked(settings2.isKnoxNfcOn());
            switchTwentySix.setChecked(settings2.isKnoxTetheringOn());
            switchFour.setChecked(settings2.isKnoxSettingOn());
            switchFive.setChecked(settings2.isKnoxNfcOn());
            switchSix.setChecked(settings2.isKnoxSmsOn());
            switchSeven.setChecked(settings2.isKnoxNetworkOn());
            switchEight.setChecked(settings2.isKnoxAudioOn());
            switchNine.setChecked(settings2.isKnoxOptionOn());
            switchTen.setChecked(settings2.isKnoxScreenCaptureOn());
            switchEleven.setChecked(settings2.isKnoxSdCardOn());
            switchTwelve.setChecked(settings2.isKnoxMdmOn());
            switchThirteen.setChecked(settings2.isKnoxPhoneOn());
            switchFourteen.setChecked(settings2.isKnoxPolicyOn());
            switchFifteen.setChecked(settings2.isKnoxGpsOn());

            //Application protection switches
            switchSixteen.setChecked(systemFeatures.isCallsEnabled());
            switchSeventeen.setChecked(systemFeatures.isNotifyEnabled());
            switchEighteen.setChecked(systemFeatures.isAlertEnabled());
            switchNineteen.setChecked(systemFeatures.isBlockHidden());
            switchTwenty.setChecked(systemFeatures.isBlockAnonymous());
            switchTwentyOne.setChecked(settings2.isKnoxWallpaperOn());
            switchTwentyTwo.setChecked(settings2.isKnoxRestrictionOn());
            switchTwentyThree.setChecked(settings2.isKnoxCameraOn());
            switchTwentyFour.setChecked(settings2.isKnoxScreenCaptureOn());
            switchTwentySeven.setChecked(settings2.isKnoxFlagOn());
            switchTwentyEight.setChecked(settings2.isKnoxUsbOn());
            // The unknown-caller state is read only on Android 10 (Q) and later. On older versions the
            // switch is disabled and its checked state is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                switchTwentyNine.setChecked(systemFeatures.isBlockUnknown());
            }
            else {
                switchTwentyNine.setEnabled(false);
            }

            switchThirty.setChecked(systemFeatures.isSmsEnabled());
            switchThirtyOne.setChecked(settings2.isKnoxAutoSyncOn());
            switchThirtyTwo.setChecked(settings2.isKnoxVpnOn());
            switchThirtyThree.setChecked(settings.isAppSelected());
            switchThirtyFour.setChecked(settings.isLoginEnabled());
            switchThirtyFive.setChecked(settings2.isCameraDisabled());

            // Let the listener handle changes again
            switchesReady = true;
        }
        catch (Exception e) {
            logger.logException("shieldx_features", "onCreate set Checked", e);
        }
    }

    /**
     * Must run on the UI thread after appNames has been filled and popupView has been inflated.
     */
    private void setupAppSuggestions()
    {
        AutoCompleteTextView editText = popupView.findViewById(R.id.edtAppLock);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                appNames
        );
        editText.setAdapter(adapter);
        editText.setThreshold(3); // Show dropdown after 3 chars typed
    }

    /**
     * Only clicks on btnSaveAppLock do anything. Clicks from any other view are ignored.
     */
    public void buttonClicked(View view2) {
        if (view2.getId() == R.id.btnSaveAppLock){
            saveSelectedApp();
        }
    }
    /**
     * Shows a popup dialog with the given layout.
     * @param layoutId - id of the popup layout to open.
     */
    private void showAppPickerPopup(int layoutId) {
        // A NullPointerException is only logged, and the dialog is then not shown. popupView may
        // already point to the new inflated view by then.
        try {


            // Initialize the Dialog with its layout
            popupDialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            // The content root is passed only so the layout params can be resolved. attachToRoot
            // is false, so the dialog stays the sole parent.
            popupView = inflater.inflate(layoutId, (ViewGroup) findViewById(android.R.id.content), false);
            // Must come before setContentView, because Android rejects window feature requests
            // once content has been added.
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupDialog.setContentView(popupView);

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            // resolveRefs is true, so a reference is followed to its final value. data then holds
            // the colour itself, not a resource id.
            theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
            // Get the color from the typedValue
            int color = typedValue.data;
            Objects.requireNonNull(popupDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(color));
            // Size the dialog to its content width

            int dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Set before show() so the first layout already uses the content width.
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
     * Turns the LoginActivity component on or off in the package manager, then records the choice
     * in settings.
     */
    public void setLoginComponentEnabled(boolean enabled) {
        PackageManager pm = getPackageManager();
        ComponentName componentName = new ComponentName(this, LoginActivity.class);

        // Apply the change immediately
        int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP keeps this process alive while the component state changes.
        pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);

        // This runs only after the package manager call returns. If that call throws, the stored
        // flag is not changed.
        settings.setLoginEnabled(enabled);
    }

    /**
     * Saves whatever text is in the field. The label is mapped to a package name through
     * getPackageNameFromLabel.
     */
    public void saveSelectedApp()
    {
        AutoCompleteTextView editText = popupView.findViewById(R.id.edtAppLock);
        String selectedLabel = editText.getText().toString();
        String selectedPackage = settings2.getPackageNameFromLabel(selectedLabel);
        logger.logInfo("shieldx_features", "App: " + selectedPackage);
        // Text that matches no installed app's label or package selects nothing.
        boolean found = toast.isAppInstalled(selectedPackage);
        settings.setSelectedApp(found ? selectedPackage : "");
        settings.setAppSelected(found);
        this.popupDialog.dismiss();
        alertHelper.showAlert("",getString(R.string.AppAutoClose));
    }

    /**
     * Called on the UI thread from the switch listener. The app list is fetched in the background
     * while the popup opens at once.
     */
    public void fetchAppsAndShowPicker()
    {
        // Launch thread to fetch apps
        new Thread() {
            @Override
            public void run() {
                // The installed-app query runs off the UI thread so the popup is not blocked while
                // it runs.
                String[] fetchedApps = appUtils.getInstalledAppInfo();
                FeaturesActivity.this.appNames = fetchedApps;

                // Update UI after fetching
                runOnUiThread(this::runSuggestionsOnUiThread);
            }

            // Helper method inside the same class
            private void runSuggestionsOnUiThread() {
                // The posted call is queued behind the current UI work, so showAppPickerPopup has
                // already created popupView when this runs.
                FeaturesActivity.this.setupAppSuggestions();
            }
        }.start();

        // Show popup immediately
        FeaturesActivity.this.showAppPickerPopup(R.layout.dialog_app_picker_lock);
        // This alert appears along with the picker popup, which is already visible by this point.
        alertHelper.showAlert(getString(R.string.SelectApp),getString(R.string.dlgAppLock));
    }

}
