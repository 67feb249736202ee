/*
 * onCreate sets up the toolbar, optional ads and the RecyclerView, then schedules the first list
 * request one second later. Tapping a row opens an action menu. The chosen action goes through an
 * input or confirmation dialog to a POST carrying the stored username and auth token plus the
 * row's device id. onResponse rebuilds the adapter around a freshly parsed list after a list
 * reply; after the other replies it patches the current list in place or just posts a toast. A
 * long press copies a short form of the row's id to the clipboard.
 */
package org.ralrabex.shield.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Locale;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.DeviceEntry;
import org.ralrabex.shield.utils.DeviceListAdapter;
import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.NetworkUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the account's devices and lets the user rename, message, delete or lock one. Every reply
 * arrives in onResponse, which tells the requests apart by URL. selectedPosition and
 * pendingName carry the tapped row and the new name across to that reply.
 */
public class DeviceActivity extends BaseActivity implements NetworkUtils.ResponseCallback {

    /**
     * Raw ArrayList holding DeviceEntry objects. Each parsed list reply replaces it, and the
     * click, rename and delete code index it by adapter position.
     */
    private ArrayList devices;
    private RecyclerView deviceListView;
    /**
     * Rebuilt on every list load; the delete and rename replies notify it at selectedPosition.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Set in onDeviceActionSelected before any dialog opens. Only one pending row is tracked at a
     * time, so a second action started before the first reply arrives changes which row that reply
     * updates.
     */
    private int selectedPosition;
    private String pendingName;
    private AdView adView;

    /**
     * The reply is handled in the deviceList.php branch of onResponse.
     */
    private void loadDevices() {
        try {
            NetworkUtils request = new NetworkUtils(getApplicationContext(), this);
            request.addParam("username", settings.getUsername());
            request.addParam("token", settings.getAuthToken());
            // Here did is this phone's own id from settings; the other requests send the chosen
            // row's id instead.
            request.addParam("did", settings.getDeviceId());
            request.post(request.getBaseUrl() + "/device/deviceList.php", true);
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "deviceList", ex);
        }
    }

    /**
     * Reads the text box only when the send button is pressed; an empty string is sent as it is.
     */
    private void onSendMessageConfirmed(String id, EditText editText, DialogInterface dialog, int whichButton) {
        sendMessage(id, editText.getText().toString());
    }

    /**
     * Single-line text dialog: the positive button sends through sendMessage and the negative
     * button only cancels it.
     */
    private void showSendMessageDialog(String id) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.send_message_title));
        final EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(edittext);
        alert.setPositiveButton(getString(R.string.send_text), (dialog, whichButton) -> onSendMessageConfirmed(id, edittext, dialog, whichButton));
        alert.setNegativeButton(getString(R.string.cancel_item), (dialog, whichButton) -> cancelDialog(dialog, whichButton));
        alert.show();
    }

    /**
     * Passes the typed name to updateDeviceName, which records it in pendingName for the reply.
     */
    private void onRenameConfirmed(String id, EditText rename, DialogInterface dialog, int whichButton) {
        updateDeviceName(id, rename.getText().toString());
    }

    /**
     * cancel() closes the dialog without sending any request.
     */
    private static void cancelDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    /**
     * The text box starts empty; pendingName keeps the old name until updateDeviceName overwrites
     * it with the typed one.
     */
    private void showRenameDialog(String id) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.rename_device_prompt));
        final EditText rename = new EditText(this);
        rename.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(rename);
        alert.setPositiveButton(getString(R.string.text_ok), (dialog, whichButton) -> onRenameConfirmed(id, rename, dialog, whichButton));
        alert.setNegativeButton(getString(R.string.cancel_item), (dialog, whichButton) -> cancelRename(dialog, whichButton));
        alert.show();
    }

    private static void cancelRename(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    /**
     * which is the index into the items array built in onDeviceClicked: 0 rename, 1 send message,
     * 2 delete, 3 lock; any other value does nothing. selectedPosition is stored first for every
     * choice, so the delete and rename replies know which row to change.
     */
    private void onDeviceActionSelected(String id, int position, String deviceName, DialogInterface dialog, int which) {
        logger.logDebug("shieldx_deviceActiity", "Click: " + id);
        selectedPosition = position;
        switch (which) {
            case 0:
                pendingName = deviceName;
                showRenameDialog(id);
                break;
            case 1:
                showSendMessageDialog(id);
                break;
            case 2:
                showDeleteDialog(id);
                break;
            case 3:
                showLockDialog(id);
                break;
        }
    }

    /**
     * Sends the row's id under the "delete" key and the token under "token"; the row is removed
     * only when onResponse receives the reply "done".
     */
    private void deleteDevice(String id, DialogInterface dialog, int whichButton) {
        logger.logDebug("shieldx_deviceActiity", "Click: Yes Delete");
        try {
            NetworkUtils request = new NetworkUtils(getApplicationContext(), this);
            request.addParam("username", settings.getUsername());
            request.addParam("token", settings.getAuthToken());
            request.addParam("delete", id);
            request.post(request.getBaseUrl() + "/device/deviceRemove.php", true);
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "deleteDevice", ex);
        }
    }

    /**
     * Empty on purpose: an AlertDialog button dismisses its dialog by itself, so No needs no
     * action.
     */
    private static void ignoreDeleteCancel(DialogInterface dialog, int whichButton) {
    }

    /**
     * Not cancelable, so neither Back nor a tap outside the dialog closes it; the user must pick
     * Yes or No.
     */
    private void showDeleteDialog(String id) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_msg_title))
                .setMessage(getString(R.string.delete_stat_msg_lvl))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.text_yes), (dialog, whichButton) -> deleteDevice(id, dialog, whichButton))
                .setNegativeButton(getString(R.string.text_no), (dialog, whichButton) -> ignoreDeleteCancel(dialog, whichButton))
                .show();
    }

    /**
     * Same non-cancelable Yes/No confirmation as the delete dialog, leading to lockDevice.
     */
    private void showLockDialog(String id) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.lock_dialog_title))
                .setMessage(getString(R.string.lock_dialog_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.text_yes), (dialog, whichButton) -> {
                    lockDevice(id, dialog, whichButton);
                })
                .setNegativeButton(getString(R.string.text_no), (dialog, whichButton) -> {
                    ignoreLockCancel(dialog, whichButton);
                })
                .show();
    }

    /**
     * Sends the token under "atoken", as sendMessage and updateDeviceName do, with the chosen id
     * as "did". On success the reply only shows a toast and the list stays as it is.
     */
    private void lockDevice(String id, DialogInterface dialog, int whichButton) {
        logger.logDebug("shieldx_deviceActiity", "Click: Yes Lock");
        try {
            NetworkUtils request = new NetworkUtils(getApplicationContext(), this);
            request.addParam("username", settings.getUsername());
            request.addParam("atoken", settings.getAuthToken());
            request.addParam("did", id);
            request.post(request.getBaseUrl() + "/device/deviceLock.php", true);
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "lockDevice", ex);
        }
    }

    private static void ignoreLockCancel(DialogInterface dialog, int whichButton) {
    }

    /**
     * Builds list entries from the "devices" array, with each setter filled from the JSON key
     * shown. onDeviceClicked sends getDid as the device id. The literal
     * "(No Name)" is swapped for the localized no-name text. On a parse error, the entries read so
     * far are kept.
     */
    private ArrayList parseDevices(String responseContent) {
        ArrayList<DeviceEntry> deviceList = new ArrayList<>();
        try {
            logger.logDebug("shieldx_deviceActiity", "Starting Update");
            JSONObject jsonObject = appUtils.parseJson(responseContent);
            // Turns a null parse result into an exception, which the catch below handles like any
            // other parse error.
            Objects.requireNonNull(jsonObject);
            JSONArray deviceArray = jsonObject.getJSONArray("devices");
            for (int i = 0; i < Objects.requireNonNull(deviceArray).length(); i++) {
                DeviceEntry entry = new DeviceEntry();
                JSONObject device = deviceArray.getJSONObject(i);
                entry.setModel(appUtils.getJsonString(device, "model"));
                if (!appUtils.getJsonString(device, "name").equals("(No Name)")) {
                    entry.setName(appUtils.getJsonString(device, "name"));
                } else {
                    entry.setName(getString(R.string.no_name_msg));
                }
                entry.setDisableCount(appUtils.getJsonString(device, "packageDisableCount"));
                entry.setKey(appUtils.getJsonString(device, "key"));
                entry.setDid(appUtils.getJsonString(device, "did"));
                entry.setLastLogin(appUtils.getJsonString(device, "lastLogin"));
                entry.setLastUpdate(appUtils.getJsonString(device, "lastUpdate"));
                deviceList.add(entry);
            }
            logger.logDebug("shieldx_deviceActiity", "Update Done size: "+deviceList.size());
        } catch (Exception ex) {
            logger.logWarning("shieldx_deviceActiity", "processResult: " + ex);
        }
        // An empty result gets a single placeholder row with the zero-devices text and no did set.
        // Example: a reply with an empty devices array yields a one-item list holding only this
        // row.
        if (deviceList.size() < 1) {
            DeviceEntry entry = new DeviceEntry();
            entry.setName(getString(R.string.zero_devices_msg));
            deviceList.add(entry);
        }
        return deviceList;
    }

    /**
     * Unlike the other actions, success here is the reply "Sent" rather than "done".
     */
    private void sendMessage(String id, String message) {
        try {
            NetworkUtils request = new NetworkUtils(getApplicationContext(), this);
            request.addParam("username", settings.getUsername());
            request.addParam("atoken", settings.getAuthToken());
            request.addParam("did", id);
            // Title is the localized heading, a space, then the sender's username, formatted with
            // the default locale.
            request.addParam("title", String.format(Locale.getDefault(), "%s %s",
                    getString(R.string.alert_message_heading), settings.getUsername()));
            request.addParam("body", message);
            request.post(request.getBaseUrl() + "/device/sendMessage.php", true);
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "sendMessage", ex);
        }
    }

    /**
     * Example: count 3 shows "3 " followed by the devices-found text; Locale.US formats the number
     * with ASCII digits whatever language the app uses.
     */
    private void showDeviceCount(int count) {
        TextView deviceCount = findViewById(R.id.device_count);
        deviceCount.setText(String.format(Locale.US, "%d %s", count,
                getString(R.string.devices_found_text)));
    }

    private void updateDeviceName(String id, String name) {
        try {
            NetworkUtils request = new NetworkUtils(getApplicationContext(), this);
            request.addParam("username", settings.getUsername());
            request.addParam("atoken", settings.getAuthToken());
            request.addParam("did", id);
            request.addParam("name", name);
            // Set before posting so the reply branch can write the new name into the row at
            // selectedPosition.
            pendingName = name;
            request.post(request.getBaseUrl() + "/device/updateName.php", true);
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "updateName", ex);
        }
    }

    /**
     * Runs once MobileAds has finished initializing; only then is the ad view made visible and a
     * default AdRequest loaded.
     */
    private void onAdsInitialized(InitializationStatus it) {
        adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Ads load only when showAd is on and adBlock is off; otherwise the ad view keeps the
     * visibility set in the layout.
     */
    public void loadAds() {
        try {
            if (settings.isShowAd()) {
                if (!settings.isAdBlock()) {
                    logger.logDebug("shieldx_deviceActiity", "Showing ad");
                    MobileAds.initialize(this, (it) -> onAdsInitialized(it));
                }
            }
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "loadAD", ex);
        }
    }

    /**
     * Branches are picked by substrings of the request URL, checked in order. Only the list branch
     * tests isSuccess; the other branches read the body of whatever result arrives.
     */
    @Override
    public void onResponse(HttpResult result) {
        logger.logDebug("shieldx_deviceActiity", "Enter sendData");
        try {
            if (result.isSuccess() && result.getUrl().contains("deviceList.php")) {
                // A body of exactly "Test" appends a placeholder row to the current list instead
                // of parsing.
                if (!result.decodeBody().equals("Test")) {
                    devices = parseDevices(result.decodeBody());
                } else {
                    DeviceEntry placeholder = new DeviceEntry();
                    placeholder.setName(getString(R.string.zero_devices_msg));
                    devices.add(placeholder);
                }
                // A new adapter is built around the list on every load rather than reusing the old
                // one.
                DeviceListAdapter deviceListAdapter = new DeviceListAdapter(getApplicationContext(), devices);
                adapter = deviceListAdapter;
                deviceListView.setAdapter(deviceListAdapter);
                adapter.notifyDataSetChanged();
                // Counts only rows whose did is non-empty, so the number shown can be smaller than
                // the list size.
                showDeviceCount((int) devices.stream().filter(entry -> !((DeviceEntry) entry).getDid().isEmpty()).count());
            } else if (result.getUrl().contains("deviceRemove")) {
                logger.logDebug("shieldx_deviceActiity", "sendData Result: " + result.decodeBody());
                if (result.decodeBody().equals("done")) {
                    // With one row left the list is cleared instead of removed by index.
                    if (devices.size() > 1) {
                        devices.remove(selectedPosition);
                    } else {
                        devices.clear();
                    }
                    // Using the same index lets the RecyclerView animate the single removal
                    // without a full rebind.
                    adapter.notifyItemRemoved(selectedPosition);
                    // Here the count is the plain list size, unlike the did-filtered count shown
                    // after a load.
                    showDeviceCount(devices.size());
                    session.postToast(getString(R.string.delete_device_alert_msg));
                } else if (result.decodeBody().contains("Delete Check Error:")) {
                    session.postToast(getString(R.string.delete_unauthotrize_msg));
                } else if (result.decodeBody().equals("Auth Error")) {
                    session.postToast(getString(R.string.auth_err_msg));
                } else {
                    session.postToast(getString(R.string.zero_devices_msg));
                }
            } else if (result.getUrl().contains("updateName.php")) {
                if (result.decodeBody().equals("done")) {
                    // Only the local row is renamed and redrawn; the list is not fetched again.
                    DeviceEntry entry = (DeviceEntry) devices.get(selectedPosition);
                    entry.setName(pendingName);
                    adapter.notifyItemChanged(selectedPosition);
                } else if (result.decodeBody().contains("Delete Check Error:")) {
                    session.postToast(getString(R.string.delete_unauthotrize_msg));
                }
            } else if (result.getUrl().contains("deviceLock.php")) {
                if (result.decodeBody().equals("done")) {
                    session.postToast(getString(R.string.device_locked_msg));
                } else if (result.decodeBody().contains("Delete Check Error:")) {
                    session.postToast(getString(R.string.delete_unauthotrize_msg));
                }
            } else if (result.getUrl().contains("sendMessage.php")) {
                if (result.decodeBody().equals("Sent")) {
                    session.postToast(getString(R.string.message_sent_msg));
                } else if (result.decodeBody().contains("Delete Check Error:")) {
                    session.postToast(getString(R.string.delete_unauthotrize_msg));
                }
            }
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "sendData", ex);
        }
        logger.logDebug("shieldx_deviceActiity", "Exit sendData");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        Toolbar toolbar = findViewById(R.id.device_toolbar);
        setSupportActionBar(toolbar);
        try {
            // requireNonNull makes a missing action bar throw, so the catch below logs it.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException ex) {
            logger.logException("shieldx_deviceActiity", "onCreate", ex);
        }
        loadAds();
        // Starts empty so the "Test" reply branch in onResponse has a list to append to.
        devices = new ArrayList();
        deviceListView = findViewById(R.id.device_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        deviceListView.setLayoutManager(linearLayoutManager);
        // The Handler is created on the main thread here, so loadDevices runs there one second
        // after onCreate.
        new Handler().postDelayed(this::loadDevices, 1000);
        deviceListView.addOnItemTouchListener(new RecyclerItemTouchListener(getApplicationContext(), deviceListView, new RecyclerItemTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onDeviceClicked(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Copies the last 8 characters of the device id as a short id
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                TextView deviceId = view.findViewById(R.id.device_id);
                String id = deviceId.getText().toString();
                // An id of 8 characters or fewer is not copied; the zero-devices text goes to the
                // clipboard instead.
                if (id.length() > 8) {
                    // Example: id "abcdef123456" copies "ef123456".
                    id = id.substring(id.length() - 8);
                    ClipData data = ClipData.newPlainText(getString(R.string.short_id_title), id);
                    clipboard.setPrimaryClip(data);
                } else {
                    ClipData clip = ClipData.newPlainText(getString(R.string.short_id_title), getString(R.string.zero_devices_msg));
                    clipboard.setPrimaryClip(clip);
                }
                // Vibrates after either branch as feedback that something was copied.
                settings.vibrate(50);
            }
        }));
    }

    /**
     * An out-of-range position is logged and the menu still opens, using an empty id and name.
     */
    public void onDeviceClicked(int position) {
        String id = "";
        String name = "";
        try {
            id = ((DeviceEntry) devices.get(position)).getDid();
            name = ((DeviceEntry) devices.get(position)).getName();
        } catch (Exception ex) {
            logger.logException("shieldx_deviceActiity", "deviceClick", ex);
        }
        // The order of this array defines the which values handled in onDeviceActionSelected.
        String[] items = {getString(R.string.rename_item), getString(R.string.send_message_item), getString(R.string.delete_item), getString(R.string.lock_dialog_title)};
        // Copied into effectively final locals so the lambda below can capture them.
        String finalDeviceId = id;
        String finalName = name;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.dialog_option));
        dialogBuilder.setItems(items, (dialog, which) -> onDeviceActionSelected(finalDeviceId, position, finalName, dialog, which));
        dialogBuilder.show();
    }
}
