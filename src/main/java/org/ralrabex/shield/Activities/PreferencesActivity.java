/*
 * Shows a settings screen of switches tied to stored settings and device state, plus the user's
 * avatar, two account dates, a language spinner and an options menu for file logging, setup and
 * cache clearing. refreshSwitches copies stored and system values into the switches. onCreate
 * calls it before attaching one shared listener, and onResume calls it again afterwards. Each
 * switch change goes through onSwitchChanged, which dispatches on the view id, writes the setting
 * and may open a dialog whose button handler finishes the action. The device-owner switch and its
 * confirm dialog together decide whether device ownership is cleared through AppManager.
 */
package org.ralrabex.shield.Activities;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.Objects;

import java.io.File;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.DeviceInfo;
import app.devicepolicy.AppManager;

public class PreferencesActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	SwitchCompat adminSwitch;
	SwitchCompat vpnSwitch;
	/**
	 * Bound to the switch_bhd_dev_mode view in onCreate; the switch_bhd_root view is held by
	 * vpnSwitch.
	 */
	SwitchCompat rootSwitch;
	SwitchCompat modelSwitch;
	SwitchCompat ownerSwitch;
	SwitchCompat pairSwitch;
	SwitchCompat audioSwitch;
	SwitchCompat notifySwitch;
	SwitchCompat lockSwitch;
	SwitchCompat debugSwitch;
	SwitchCompat longLogSwitch;
	/**
	 * Bound to the switch_bhd_prevent view in onCreate; the switch_bhd_device_owner view is held
	 * by ownerSwitch.
	 */
	SwitchCompat deviceOwnerSwitch;
	/**
	 * Assigned in onCreate before the first refreshSwitches, which reads device-owner status from
	 * it.
	 */
	DevicePolicyManager devicePolicyManager;
	SwitchCompat protectSwitch;

	/**
	 * Decodes the avatar file on a worker thread and hands the bitmap to the UI thread, because
	 * views may only be touched there. The one-element array lets the thread and the posted lambda
	 * share the result, since a lambda can only capture effectively final locals. If the file is
	 * missing, nothing is decoded and the image view keeps its current content.
	 */
	private void loadImage() {
		final ImageView imageView  = findViewById(R.id.image_profile);
		final Bitmap[]    bitmap     = new Bitmap[1];

		new Thread() {
			@Override
			public void run() {
				final File file = settings.getUserAvatarFile();

				if (file.exists()) {
					bitmap[0] = BitmapFactory.decodeFile(file.getAbsolutePath());
				}

				runOnUiThread(() -> showBitmap(file, imageView, bitmap));
			}

			private static void showBitmap(File file, ImageView imageView, Bitmap[] bitmap) {
				// Tests the file again rather than the bitmap, so a file that exists but that
				// decodeFile could not read gives the view a null bitmap.
				if (file.exists()) {
					imageView.setImageBitmap(bitmap[0]);
				}
			}
		}.start();
	}

	/**
	 * Copies stored settings and live device state into the switches and the two date labels,
	 * timed by a performance trace. In onCreate it runs before any listener is attached. When
	 * called from onResume the listeners are already in place, so each setChecked that actually
	 * changes a switch also runs onSwitchChanged, which writes that value back.
	 */
	private void refreshSwitches() {
		Trace trace = FirebasePerformance.startTrace("setSwitches");

		if (settings.isAllowAudio()) {
			audioSwitch.setChecked(true);
			// The notify switch is visible only while audio is allowed, and it is turned on here
			// only when isAllowHid is also true.
			notifySwitch.setVisibility(View.VISIBLE);

			if (settings.isAllowHid()) {
				notifySwitch.setChecked(true);
			}
		} else {
			audioSwitch.setChecked(false);
			notifySwitch.setVisibility(View.GONE);
		}

		longLogSwitch.setChecked(settings.isLongDisabled());

		final SwitchCompat blockVibSwitch = findViewById(R.id.switch_bhd_vib);
		// Inverted: the switch is on when vibration is not blocked, which matches the negation in
		// onSwitchChanged.
		blockVibSwitch.setChecked(!settings.isBlockVib());

		if (!appUtils.isDeviceRooted()) {
			// The switch is only hidden on unrooted devices; its checked state is still set from
			// isRoot below.
			vpnSwitch.setVisibility(View.GONE);
		}

		vpnSwitch.setChecked(settings.isRoot());

		// When admin is active, the stored flag is set to match. An inactive admin leaves both the
		// switch and the setting untouched.
		if (appUtils.isAdminEnabled(this, this)) {
			adminSwitch.setChecked(true);
			settings.setAdmin(true);
		}

		// The dev-mode switch is shown only when the appUtils device check passes, and then it is
		// checked only if isElm is true.
		if (appUtils.isSamsungKnoxDevice()) {
			if (settings.isElm()) {
				rootSwitch.setChecked(true);
			}
		} else {
			rootSwitch.setVisibility(View.GONE);
		}

		final DeviceInfo deviceInfo = new DeviceInfo(this);

		// The model switch is only shown on SM-N930 devices
		if (!deviceInfo.getDeviceInfo(2).toLowerCase().contains("sm-n930")) {
			modelSwitch.setVisibility(View.GONE);
		} else {
			modelSwitch.setChecked(settings.isAdminV2());
		}

		TextView regdate = findViewById(R.id.tv_regdate);
		// Both dates are stored as strings and passed through formatUnixDate before being placed
		// into their string resources.
		regdate.setText(getString(R.string.id_number, settings.formatUnixDate(settings.readString("user_regdate"))));
		TextView passchg = findViewById(R.id.tv_passchg);
		passchg.setText(getString(R.string.passchg, settings.formatUnixDate(settings.readString("user_passchg"))));
		lockSwitch.setChecked(settings.isRequireBioAuth());
		debugSwitch.setChecked(settings.isEnableBioAuth());
		// Unlike the other switches, this one reflects the system's device-owner status for this
		// package rather than a stored setting.
		ownerSwitch.setChecked(devicePolicyManager.isDeviceOwnerApp(getPackageName()));
		deviceOwnerSwitch.setChecked(settings.isPairedDevice());
		protectSwitch.setChecked(settings.isPreventRemoteReset());

		trace.stop();
	}

	/**
	 * Asks for confirmation after the device-owner switch was turned off. One listener serves both
	 * buttons, and onConfirmResult tells them apart by the button code. Dismissing the dialog
	 * without pressing a button leaves the switch off and ownership unchanged.
	 */
	private void showConfirmDialog(SwitchCompat switchCompat) {
		DialogInterface.OnClickListener listener = (dialog, which) -> onConfirmResult(switchCompat, dialog, which);

		new AlertDialog.Builder(this).setMessage(getString(R.string.really_exit))
		                             .setPositiveButton(getString(R.string.yes), listener).setNegativeButton(getString(R.string.no), listener).show();
	}

	/**
	 * Attaches LogFile.txt from the external cache directory to an email. The file is exposed as a
	 * content URI through the FileProvider authority, and the read-permission flag lets the chosen
	 * mail app open it.
	 */
	private void sendLogByEmail() {
		Uri path = FileProvider.getUriForFile(this, "org.ralrabex.shield.fileprovider",
		                                      new File(getApplicationContext().getExternalCacheDir(), "/LogFile.txt"));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		String recipientList = "support@vendor.example";
		// Splitting on commas allows several recipients; the current string yields a one-element
		// array.
		String[] recipients  = recipientList.split(",");

		intent.setType("vnd.android.cursor.dir/email");
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_STREAM, path);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Device Guard Debug Log");

		startActivity(Intent.createChooser(intent, "Send email..."));
	}

	/**
	 * Opens one of two screens depending on the clicked view's id; any other id does nothing.
	 */
	public void buttonClicked(View view) {
		switch (view.getId()) {
			case R.id.logbutton:
				startActivity(new Intent(this, PageView.class));
				break;
			case R.id.deviceButton:
				startActivity(new Intent(this, DeviceActivity.class));
				break;
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled, built from the pair layout, whose only button leads
	 * to onPairConfirmed. A NullPointerException while building it is logged and not rethrown.
	 */
	private void showPairDialog() {
		try {
			new MaterialAlertDialogBuilder(this).setTitle("Pair").setMessage("You need to pair").setCancelable(false)
			                                    .setView(R.layout.dialog_settings_pair).setPositiveButton(getString(R.string.submit),
			                                                                                              (dialog, which) -> onPairConfirmed(
					                                                                                              dialog, which)).show();
		} catch (NullPointerException t) {
			logger.logException("shieldx_profile", "getPairCode", t);
		}
	}

	/**
	 * Positive clears device ownership through AppManager and leaves the switch off; if that
	 * throws, the error is logged and a not-possible toast is shown. Negative turns the switch
	 * back on. That re-enters onSwitchChanged with the switch checked, which opens no dialog while
	 * settings.isOwner() is true.
	 */
	private void onConfirmResult(SwitchCompat switchCompat, DialogInterface dialogInterface, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				try {
					new AppManager(this).clearDeviceOwner();

					session.postToast(getString(R.string.yes));

					switchCompat.setChecked(false);
				} catch (Exception e) {
					logger.logError("shieldx_profile", e.toString());
					session.postToast(getString(R.string.action_not_possible));
				}

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				switchCompat.setChecked(true);

				break;
		}
	}

	private void onPairConfirmed(DialogInterface dialogInterface, int which) {
		TextInputEditText pairCode = findViewById(R.id.pair_code);
		TextInputEditText deviceName = findViewById(R.id.rndDeviceName);
	}

	/**
	 * Negative handler for the QR dialog; pressing the button just closes the dialog.
	 */
	private static void doNothing(DialogInterface dialog, int which) {

	}

	/**
	 * Opens the device-owner QR setup page in whichever app handles web links.
	 */
	private void openQrSetupPage(DialogInterface dialogInterface, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/device-owner-qr-setup/"));

		startActivity(intent);
	}

	@Override
	public void onNothingSelected(AdapterView adapterView) {
	}

	@Override
	public void onItemSelected(AdapterView adapterView, View selectedItemView, int position, long rowId) {
		// position is the index into the languages array that backs the spinner adapter.
		setLanguageAt(position, this);
	}

	/**
	 * Shared by every switch. It is created in onCreate so that it can capture the vibration
	 * switch, and it forwards each change to onSwitchChanged.
	 */
	CompoundButton.OnCheckedChangeListener switchListener;

	/**
	 * Handles a change on any switch according to its view id. Most cases store the new checked
	 * state; some also adjust other switches or open dialogs. Any exception is logged, and the
	 * switch keeps its new position.
	 */
	private void onSwitchChanged(SwitchCompat blockVibSwitch, CompoundButton compoundButton, boolean newState) {
		try {
			logger.logDebug("shieldx_profile", "Switch Action");

			switch (compoundButton.getId()) {
				case R.id.switch_bhd_administrator:
					if (!compoundButton.isChecked()) {
						// Turning admin off also unchecks the dev-mode switch and clears isElm;
						// turning it on calls activateAdmin.
						appUtils.deactivateAdmin();
						rootSwitch.setChecked(false);
						settings.setElm(false);
					} else {
						appUtils.activateAdmin(this);
					}

					break;
				case R.id.switch_bhd_root:
					settings.writeBoolean(compoundButton.isChecked(), "root");

					break;
				case R.id.switch_bhd_elm327:
					settings.setAdminV2(modelSwitch.isChecked());

					break;
				case R.id.switch_bhd_device_owner:
					// Without owner status the switch cannot stay on: the dialog offers the QR
					// setup page and the switch is reset, which comes back here switched off.
					if (!(settings.isOwner())) {
						if (!compoundButton.isChecked()) {
							break;
						}
						new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(R.string.gpl))
						                                                    .setMessage(getString(R.string.needResetFirst)).setCancelable(true).setPositiveButton(
										getString(R.string.yes), (dialog, which) -> openQrSetupPage(dialog, which))
						                                                    .setNegativeButton(getString(R.string.no),
						                                                                       (dialog, which) -> doNothing(dialog, which)).show();

						compoundButton.setChecked(false);
					} else {
						if (!compoundButton.isChecked()) {
							// The owner has switched it off, so confirmation is asked before
							// ownership is cleared in onConfirmResult.
							showConfirmDialog(findViewById(R.id.switch_bhd_device_owner));
						}
					}

					break;
				case R.id.switch_bhd_vib:
					// Negated to match the inverted display set in refreshSwitches.
					settings.setBlockVib(!blockVibSwitch.isChecked());

					break;
				case R.id.switch_bhd_audio:
					if (compoundButton.isChecked()) {
						session.showAlert(getString(R.string.app_name), getString(R.string.popup_audio));

						notifySwitch.setVisibility(View.VISIBLE);
					} else {
						// Turning audio off also revokes HID and hides the notify switch.
						// Unchecking that switch re-enters this method through the notify case,
						// which stores false again.
						settings.setAllowHid(false);

						notifySwitch.setChecked(false);
						notifySwitch.setVisibility(View.GONE);
					}

					settings.setAllowAudio(compoundButton.isChecked());

					break;
				case R.id.switch_bhd_notify:
					if (compoundButton.isChecked()) {
						session.showAlert(getString(R.string.app_name), getString(R.string.info_hidnotify));
					}

					settings.setAllowHid(compoundButton.isChecked());

					break;
				case R.id.switch_lockBtn:
					settings.setRequireBioAuth(compoundButton.isChecked());

					break;
				case R.id.switch_bhd_debug:
					settings.setEnableBioAuth(compoundButton.isChecked());

					break;
				case R.id.switch_bhd_longLog:
					// Logged before and after so the debug log shows the stored value changing.
					logger.logDebug("shieldx_profile", "Long: " + settings.isLongDisabled());
					settings.setLongDisabled(compoundButton.isChecked());
					logger.logDebug("shieldx_profile", "Long: " + settings.isLongDisabled());

					break;
				case R.id.switch_bhd_owner:
					// Pairing is offered only to mod or web-admin users on API 26 and later, and
					// only while no paired flag is stored. Below API 26 a toast is shown and the
					// switch stays on.
					if (settings.isMod() || settings.isWebAdmin()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							if (!settings.readBoolean("paired")) {
								showPairDialog();
							}
						} else {
							session.postToast(getString(R.string.action_not_possible));
						}
					} else {
						session.showAlert(getString(R.string.action_not_possible), getString(R.string.not_mod));

						// Users who are neither mod nor web-admin cannot keep this switch on.
						compoundButton.setChecked(false);
					}

					break;
				case R.id.switch_bhd_prevent:
					// Runs for a change in either direction.
					toast.pairDevice();
			}
		} catch (Exception e) {
			logger.logException("shieldx_profile", "Switch OnClick", e);
		}
	}

	/**
	 * Order matters here. The device policy manager must exist before refreshSwitches reads it,
	 * and refreshSwitches runs before the listeners are attached, so its setChecked calls do not
	 * trigger setting writes or dialogs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Toolbar myToolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);

		try {
			Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		} catch (NullPointerException t) {
			logger.logException("shieldx_profile", "onCreate", t);
		}

		devicePolicyManager = appUtils.getDevicePolicyManager(this);

		final SwitchCompat blockVibSwitch = findViewById(R.id.switch_bhd_vib);
		// The vibration switch is looked up once and captured, because it is not kept in a field.
		switchListener = (compoundButton, newState) -> onSwitchChanged(blockVibSwitch, compoundButton, newState);

		debugSwitch = findViewById(R.id.switch_bhd_debug);
		adminSwitch = findViewById(R.id.switch_bhd_administrator);
		vpnSwitch = findViewById(R.id.switch_bhd_root);
		modelSwitch = findViewById(R.id.switch_bhd_elm327);
		ownerSwitch = findViewById(R.id.switch_bhd_device_owner);
		pairSwitch = findViewById(R.id.switch_bhd_owner);
		audioSwitch = findViewById(R.id.switch_bhd_audio);
		notifySwitch = findViewById(R.id.switch_bhd_notify);
		lockSwitch = findViewById(R.id.switch_lockBtn);
		longLogSwitch = findViewById(R.id.switch_bhd_longLog);
		deviceOwnerSwitch = findViewById(R.id.switch_bhd_prevent);
		protectSwitch = findViewById(R.id.switch_bhd_protect);
		rootSwitch = findViewById(R.id.switch_bhd_dev_mode);

		refreshSwitches();
		loadImage();

		adminSwitch.setOnCheckedChangeListener(switchListener);
		rootSwitch.setOnCheckedChangeListener(switchListener);
		vpnSwitch.setOnCheckedChangeListener(switchListener);
		modelSwitch.setOnCheckedChangeListener(switchListener);
		ownerSwitch.setOnCheckedChangeListener(switchListener);
		pairSwitch.setOnCheckedChangeListener(switchListener);
		audioSwitch.setOnCheckedChangeListener(switchListener);
		notifySwitch.setOnCheckedChangeListener(switchListener);
		blockVibSwitch.setOnCheckedChangeListener(switchListener);
		lockSwitch.setOnCheckedChangeListener(switchListener);
		debugSwitch.setOnCheckedChangeListener(switchListener);
		longLogSwitch.setOnCheckedChangeListener(switchListener);
		deviceOwnerSwitch.setOnCheckedChangeListener(switchListener);
		protectSwitch.setOnCheckedChangeListener(switchListener);

		Spinner spinner = findViewById(R.id.spinner);
		ArrayAdapter<CharSequence>
				adapter = ArrayAdapter.createFromResource(this, R.array.languages, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		selectLanguageSpinner(spinner);

		spinner.setOnItemSelectedListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_settings, menu);

		// The check mark starts from the stored logToFile flag.
		if (settings.readBoolean("logToFile")) {
			menu.findItem(R.id.action_log).setChecked(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			int id = item.getItemId();

			// The log item toggles file logging. Switching it off stops logging and sends the
			// collected file by email. Switching it on first deletes the old file, then records
			// the current state, then enables logging.
			if (id == R.id.action_log) {
				if (settings.isLogToFile()) {
					settings.setLogToFile(false);

					sendLogByEmail();

					item.setChecked(false);
				} else {
					if (!logger.clearLogFile()) {
						logger.logError("shieldx_profile", "optionSelect: Couldn't delete file");
					}

					logger.logState();

					settings.setLogToFile(true);

					item.setChecked(true);
				}
			} else if (id == R.id.action_runConfig) {
				startActivity(new Intent(this, SetupActivity.class));
			} else if (id == R.id.action_clearCache) {
				// Removes the APK folder under the app's external files directory.
				appUtils.deleteRecursive(new File(getExternalFilesDir(null), "/APK/"));

				session.postToast(getString(R.string.cacheClear));
			}
		} catch (Exception e) {
			logger.logException("shieldx_profile", "onOptItemSel", e);
		}

		// Every item, whether handled above or not, is also passed to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-reads settings and device state so that changes made on other screens show up here.
		refreshSwitches();
	}
}
