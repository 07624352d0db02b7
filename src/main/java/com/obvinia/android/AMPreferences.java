/*
 * Scanner settings screen. onCreate starts a background load of excluded apps from AMDatabase and
 * shows SettingsFragment. The fragment seeds the schedule and scan-type lists from "scanEngine",
 * registers the activity as a listener on the default preferences and binds AMService. Each change
 * the screen writes reaches onSharedPreferenceChanged, which mirrors it, re-arms the repeating
 * scan alarm when the schedule changes, and starts RemoveWhitelistTask for apps picked in the
 * whitelist. Both background tasks finish on the UI thread by refilling the whitelist through
 * updateExcludedAppsPreference, which reaches it via the fragment field.
 */
package com.obvinia.android;

import android.app.AlarmManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obvinia.android.data.AMDatabase;
import com.obvinia.android.data.UserPackage;
import com.obvinia.android.service.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link PreferenceActivity} that shows the anti-malware settings and copies
 * changed values into the "scanEngine" preferences.
 */
public class AMPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final static String tag = AMPreferences.class.getSimpleName();
	private SettingsFragment fragment;
	/**
	 * Shown as the single whitelist entry when no app is excluded. It is dropped from any
	 * selection before deletion, so it never reaches the database.
	 */
	private static String noneLabel = "-- none --";

	/**
	 * Holds a Messenger for AMService while bound. The binding is made in
	 * SettingsFragment.onCreate and released in onDestroy.
	 */
	protected ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.v(tag, "onServiceConnected(): " + name);
			serviceMessenger = new Messenger(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.v(tag, "onServiceDisconnected(): " + name);
			serviceMessenger = null;
		}
	};
	private Messenger serviceMessenger = null;
	/**
	 * Last "enablePua" value seen by onSharedPreferenceChanged. It stays false until that key
	 * changes while this screen is open.
	 */
	private boolean puaEnabled = false;

	/**
	 * Reads every excluded app on a background thread. If the database read throws, excludedApps
	 * stays the empty list and the preference shows the placeholder.
	 */
	private class LoadExcludedAppsTask extends AsyncTask<String, String, String> {
		List<UserPackage> excludedApps = new ArrayList<UserPackage>();
		private Context context;

		LoadExcludedAppsTask(Context context) {
			this.context = context.getApplicationContext();
		}

		@Override
		protected String doInBackground(String... params) {

			AMDatabase db;
			try {
				db = AMDatabase.getInstance(context);
				excludedApps = db.userPackageDao().getAll();
			} catch (Exception e) {
				Log.e(tag, "Unexpected exception reading preference", e);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			updateExcludedAppsPreference(excludedApps);
		}
	}

	/**
	 * Entries and entry values are both the APK names, so a selection yields names that
	 * deleteByName takes directly, and an empty list is replaced by noneLabel. The preference is
	 * found through fragment, so the fragment's XML must be loaded before this runs.
	 */
	private void updateExcludedAppsPreference(List<UserPackage> excludedApps) {
		MultiSelectListPreference myPreference = (MultiSelectListPreference) fragment
				.findPreference("whitelistApps");

		Log.d(tag, "total number of excludedApps: " + excludedApps.size());
		List<String> excludeAPKs = new ArrayList<String>();
		for (UserPackage excludeApp : excludedApps) {
			excludeAPKs.add(excludeApp.getApkName());
		}
		String[] apks = excludeAPKs.toArray(new String[0]);
		Log.d("use whitelisted", Arrays.toString(apks));
		if (apks.length == 0) {
			apks = new String[] { noneLabel };
		}
		myPreference.setEntries(apks);
		myPreference.setEntryValues(apks);
		myPreference.setDefaultValue(new HashSet<String>());
		myPreference.setPositiveButtonText("Remove from list");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Started before the fragment exists. Its result is applied in onPostExecute on the UI
		// thread, after this method returns.
		new LoadExcludedAppsTask(this).execute("");

		fragment = new SettingsFragment();

		setContentView(R.layout.activity_preferences);

		// Display the fragment as the main content.
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(android.R.id.content, fragment);

		transaction.commit();
	}

	@Override
	protected void onDestroy() {
		Log.d(tag, "onDestroy()[" + puaEnabled + "]");
		if (serviceMessenger != null) {
			Message message = Message.obtain(null,
					9, 0, 0, puaEnabled);
			message.replyTo = null;
		}
		// Pairs with the bindService call in SettingsFragment.onCreate.
		unbindService(serviceConnection);
		super.onDestroy();
	}

	/**
	 * Copies the selected names, deletes each from the database, then re-reads the remaining list
	 * for the UI. An empty set returns at once, so the list is redrawn with only the placeholder.
	 */
	private class RemoveWhitelistTask extends AsyncTask<Void, Void, Void> {
		List<UserPackage> excludedApps = new ArrayList<UserPackage>();
		Set<String> whitelistItems = new HashSet<String>();
		private Context context;

		RemoveWhitelistTask(Context context, Set<String> whitelistItems) {
			this.context = context.getApplicationContext();
			this.whitelistItems.addAll(whitelistItems);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (whitelistItems.size() == 0) {
				return null;
			}
			try {
				AMDatabase db = AMDatabase.getInstance(context);
				for (String item : whitelistItems) {
					db.userPackageDao().deleteByName(item);
					Log.d(tag, "Removed whitelist item: " + item);
				}
				excludedApps = db.userPackageDao().getAll();
			} catch (Exception e) {
				Log.e(tag, "Unexpected exception removing whitelist entries",
						e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateExcludedAppsPreference(excludedApps);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		SharedPreferences prefs = this.getSharedPreferences("scanEngine",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// The stored int is inverted from the checkbox: checked gives 0, unchecked gives 1.
		if (key.equals("updatePolicy")) {
			boolean enabled = sharedPreferences.getBoolean(key, true);
			editor.putInt("updatePolicy", (enabled) ? 0 : 1);
		} else if (key.equals("enablePua")) {
			boolean enabled = sharedPreferences.getBoolean("enablePua", false);
			puaEnabled = enabled;
			editor.putBoolean("enablePua", enabled);
			Log.d(tag, "enablePua value:" + enabled);
		} else if (key.equals("schedule")) {
			// The list stores its value as a string, which must parse as an int. SetScheduleTask
			// gets the schedule together with the current scan type.
			int schedule = Integer.parseInt(sharedPreferences.getString(
					"schedule", "0"));
			String scanType = sharedPreferences.getString("scanType", "quick");

			editor.putInt("schedule", schedule);

			Log.d(tag, "new schedule value:" + schedule);
			new SetScheduleTask(schedule, scanType).execute();
			AlarmManager am = (AlarmManager) getApplicationContext()
					.getSystemService(Context.ALARM_SERVICE);
			// Converts hours to milliseconds. A schedule of 6 gives 6 × 3,600,000 = 21,600,000 ms,
			// used both as the first delay and as the repeat interval.
			long hours = schedule * 60L * 60 * 1000;
			PendingIntent pi = null;
			
			// From API 31 a PendingIntent needs an explicit mutability flag; earlier versions take
			// 0.
			if (Build.VERSION.SDK_INT >= 31) {
				pi = PendingIntent.getBroadcast(getApplicationContext(), 1,
						new Intent(getApplicationContext(), ScheduleReceiver.class),
						PendingIntent.FLAG_MUTABLE);
			} else {
				pi = PendingIntent.getBroadcast(getApplicationContext(), 1,
						new Intent(getApplicationContext(), ScheduleReceiver.class),
						0);
			}
			// The same request code 1 and receiver intent match the existing alarm, so cancelling
			// first leaves only the new schedule.
			am.cancel(pi);
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ hours, hours, pi);
		} else if (key.equals("scanType")) {
			// Re-sends the current schedule with the new scan type, so the task always gets both
			// values.
			int schedule = Integer.parseInt(sharedPreferences.getString(
					"schedule", "0"));
			String scanType = sharedPreferences.getString("scanType", "quick");
			editor.putString("scanType", scanType);
			Log.d(tag, "new scanType value:" + scanType);
			new SetScheduleTask(schedule, scanType).execute();
		} else if (key.equals("saveReport")) {
			boolean enabled = sharedPreferences.getBoolean(key, false);
			editor.putBoolean("saveReport", enabled);
		} else if (key.equals("emailReport")) {
			boolean enabled = sharedPreferences.getBoolean(key, true);
			editor.putBoolean("emailReport", enabled);
		}
		// Remove the selected apps (ignoring the placeholder entry) from the
		// whitelist, then clear the selection.
		else if (key.equals("whitelistApps")) {
			Set<String> whitelistItems = sharedPreferences.getStringSet(
					"whitelistApps", null);
			if (whitelistItems != null && whitelistItems.size() > 0) {
				// The returned set must not be edited, so the placeholder is removed from a copy.
				whitelistItems = new HashSet<String>(whitelistItems);
				whitelistItems.remove(noneLabel);
				String[] itemsArray = whitelistItems.toArray(new String[0]);
				Log.d(tag,
						"Removing whitelist items: "
								+ TextUtil.join(",", itemsArray));
				new RemoveWhitelistTask(this, whitelistItems).execute();
			}
			// Clearing the selection fires this listener again for the same key. That call finds
			// no set, skips the removal and only clears again.
			sharedPreferences.edit().putStringSet("whitelistApps", null).commit();
		}
		// Commits the "scanEngine" edits. For a key that none of the branches handles, the editor
		// is empty.
		editor.commit();
	}

	/**
	 * Must be hosted by AMPreferences, as it casts getActivity() to that type and uses its
	 * serviceConnection.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.antimalware_preferences);

			final AMPreferences thisActivity = (AMPreferences) getActivity();
			// Seeds the list widgets from the file that onSharedPreferenceChanged writes, using
			// the same defaults 0 and "quick".
			SharedPreferences prefs = thisActivity.getSharedPreferences(
					"scanEngine", Context.MODE_PRIVATE);

			// Read the "schedule" preference on the UI thread.
			int schedule = prefs.getInt("schedule", 0);
			((ListPreference) findPreference("schedule")).setValue(String
					.valueOf(schedule));

			// Read the "scanType" preference on the UI thread.
			String scanType = prefs.getString("scanType", "quick");

			Log.d(tag, scanType);
			((ListPreference) findPreference("scanType")).setValue(String
					.valueOf(scanType));

			// Registered on the application context's default preferences, which the preference
			// screen writes, so every change reaches onSharedPreferenceChanged.
			PreferenceManager.getDefaultSharedPreferences(
					thisActivity.getApplicationContext())
					.registerOnSharedPreferenceChangeListener(thisActivity);

			Intent serviceIntent = new Intent(
					thisActivity.getBaseContext(), AMService.class);
			serviceIntent.setPackage("com.obvinia.android");
			thisActivity.bindService(serviceIntent,
					thisActivity.serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
}
