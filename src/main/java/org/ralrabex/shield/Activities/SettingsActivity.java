/*
 * Builds header-and-fragment preference screens: headers come from pref_headers and open one of
 * two fragment classes, shown side by side only on extra-large screens. Each fragment loads its
 * XML and binds one preference to a shared static listener that keeps its summary text in step
 * with its value. Choosing home inside a fragment starts SettingsActivity again.
 */
package org.ralrabex.shield.Activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import java.util.List;

import org.ralrabex.shield.R;
import app.theme.ThemedPreferenceActivity;

public class SettingsActivity extends ThemedPreferenceActivity {
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static final Preference.OnPreferenceChangeListener summaryListener = SettingsActivity::updateSummary;

	/**
	 * Attaches the summary listener and fills in the summary right away from the stored value.
	 */
	static void bindPreferenceSummary(Preference preference) {
		applyInitialValue(preference);
	}

	/**
	 * Calling the listener once by hand sets the summary at start-up, since otherwise it fires
	 * only on later changes. The value is read with an empty default, so an unset key gives an
	 * empty string and never null; a stored non-string value makes getString throw
	 * ClassCastException.
	 */
	private static void applyInitialValue(Preference preference) {
		preference.setOnPreferenceChangeListener(summaryListener);

		summaryListener.onPreferenceChange(preference,
		                                          PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(),
		                                                                                                                           ""));
	}

	private static boolean isLargeScreen(Context context) {
		// screenLayout packs several fields; masking keeps only the size bits, so this returns
		// true for xlarge screens and false for large, normal or small ones.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Chooses the summary by preference type and always returns true, so the new value is kept.
	 */
	private static boolean updateSummary(Preference preference, Object value) {
		// value must not be null.
		String summary = value.toString();

		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;

			// A value that is not among the list's entry values gives index -1, which clears the
			// summary.
			int index = listPreference.findIndexOfValue(summary);

			preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
		} else if (preference instanceof RingtonePreference) {
			// An empty ringtone value means silent.
			if (TextUtils.isEmpty(summary)) {
				preference.setSummary(R.string.pref_ringtone_silent);
			} else {
				Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(summary));

				// getRingtone returns null when the URI cannot be resolved, and the summary is
				// then cleared.
				if (ringtone == null) {
					preference.setSummary(null);
				} else {
					preference.setSummary(ringtone.getTitle(preference.getContext()));
				}
			}
		} else {
			preference.setSummary(summary);

			Log.i("preference", "Preference value was updated to: " + value);
		}

		return true;
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Only these three fragment class names are accepted; any other name returns false.
	 */
	protected boolean isValidFragment(String fragmentName) {
		return PreferenceFragment.class.getName().equals(fragmentName) || GeneralPreferenceFragment.class.getName()
		                                                                                                 .equals(fragmentName) || NotificationPreferenceFragment.class
				.getName()
				.equals(fragmentName);
	}

	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setupActionBar();
	}

	/**
	 * Uses the two-pane layout on extra-large screens only.
	 */
	public boolean onIsMultiPane() {
		return isLargeScreen(this);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		private boolean openSetup(Preference preference) {
			startActivity(new Intent(getActivity(), SetupActivity.class));

			return true;
		}

		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);

			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);

			// The pref_theme summary follows its value. The setup entry opens SetupActivity and
			// reports the click as handled.
			SettingsActivity.bindPreferenceSummary(findPreference("pref_theme"));

			findPreference("setup").setOnPreferenceClickListener(this::openSetup);

		}

		public boolean onOptionsItemSelected(MenuItem menuItem) {
			if (menuItem.getItemId() == android.R.id.home) {
				// Up from a fragment starts SettingsActivity again and consumes the event.
				startActivity(new Intent(getActivity(), SettingsActivity.class));

				return true;
			}

			return super.onOptionsItemSelected(menuItem);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class NotificationPreferenceFragment extends PreferenceFragment {
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);

			addPreferencesFromResource(R.xml.pref_notification);
			setHasOptionsMenu(true);

			SettingsActivity.bindPreferenceSummary(findPreference("notifications_new_message_ringtone"));
		}

		public boolean onOptionsItemSelected(MenuItem menuItem) {
			if (menuItem.getItemId() == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));

				return true;
			}

			return super.onOptionsItemSelected(menuItem);
		}
	}
}
