/*
 * Shows one page of the app's settings, loading the preference XML named by the "resource"
 * argument and pruning entries that do not fit the running API level: from 21 up, folder pickers
 * based on document trees; below 21, folder text fields and preset buttons. The fragment listens
 * to the default shared preferences from onCreate until onDestroy. Each change can start a new
 * login, a folder write check or a radio group sync, and then goes through updatePreferenceTree.
 * That method walks the whole tree, refreshing summaries and attaching click and change listeners.
 * onActivityResult receives the two folder pickers' results, stores the chosen tree URIs and takes
 * persistable permissions on them.
 */
package com.eltaza.otrapp2.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.text.TextUtils;

import com.evernote.android.job.JobManager;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.http.LoginTask;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.services.jobs.JobScheduler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DefaultPreferenceFragment extends PreferenceFragment 
implements SharedPreferences.OnSharedPreferenceChangeListener {
	
    /**
     * Default preferences of the app, set in onCreate; it stays null when onCreate returned early.
     */
    private SharedPreferences sharedPreferences = null;
    /**
     * True only while updatePreferenceTree ticks or unticks radio boxes, so that
     * onSharedPreferenceChanged ignores the changes those calls cause.
     */
    private boolean updatingRadios = false;
    /**
     * Application context, used by the background threads and listeners created below so they do
     * not hold the activity.
     */
    private Context appContext = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an activity there is no context, so the page stays empty and no listener is
		// registered.
		if (this.getActivity() == null){
			return;
		}
		this.appContext = this.getActivity().getApplicationContext();

		this.sharedPreferences  = PreferenceManager.getDefaultSharedPreferences(
				this.appContext);
		if (this.sharedPreferences  == null) {
			return;
		}
		
		// Auf Änderungen warten
		this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		// Einstellungen laden
		this.addPreferencesFromResource(this.appContext.getResources().getIdentifier(
				this.getArguments().getString("resource"), "xml", this.appContext.getPackageName()));
		
		// Je nach Android-Version nicht passende Einträge entfernen
		PreferenceCategory dlManager = (PreferenceCategory)
				this.getPreferenceScreen().findPreference("downloadManager");
		// The loaded resource may have no download category, in which case there is nothing to
		// prune.
		if (dlManager == null){
			AppUtils.onPause();
		} else if (Build.VERSION.SDK_INT >=21){
			dlManager.removePreference(dlManager.findPreference("fileDownloadFolder"));
			dlManager.removePreference(dlManager.findPreference("managerVideo"));
			dlManager.removePreference(dlManager.findPreference("managerDefault"));
			dlManager.removePreference(dlManager.findPreference("managerPublic"));
		} else {
			dlManager.removePreference(dlManager.findPreference("managerKitkat"));
			dlManager.removePreference(dlManager.findPreference("downloadPathOnly"));
		}
		PreferenceCategory decManager = (PreferenceCategory)
				this.getPreferenceScreen().findPreference("decoderManager");
		// Same split for the decoder category: from API 21, decoderPath, decoderOverwrite and
		// decoderPathOnly stay; below 21, they are removed and the text field with its presets
		// stays.
		if (decManager == null){
			AppUtils.onPause();
		} else if (Build.VERSION.SDK_INT >=21){
			decManager.removePreference(decManager.findPreference("fileDecodeFolder"));
			decManager.removePreference(decManager.findPreference("decoderVideo"));
			decManager.removePreference(decManager.findPreference("decoderDefault"));
			decManager.removePreference(decManager.findPreference("decoderPublic"));
		} else {
			decManager.removePreference(decManager.findPreference("decoderPath"));
			decManager.removePreference(decManager.findPreference("decoderOverwrite"));
			decManager.removePreference(decManager.findPreference("decoderPathOnly"));
		}
		
		// Zusammenfassung je nach Status der Akku-Optimierung setzen
		final Preference batteryOptimization = this.getPreferenceScreen().findPreference("batteryOptimization");
		// The key is only present in some resources, so a missing entry is skipped.
		if (batteryOptimization != null){
			if (AppUtils.isIgnoringBatteryOptimizations(this.appContext)){
				batteryOptimization.setSummary(R.string.battery_optimization_disabled);
			} else {
				batteryOptimization.setSummary(R.string.battery_optimization_enabled);
			}
		}

		// Zusammenfassungen aller Einstellungen aktualisieren
		this.updatePreferenceTree(this.getPreferenceScreen(), null);
	}
	
	/**
	 * Receives the folder pickers started by the managerKitkat listener (request 10102, download
	 * folder) and the decoderPath listener (request 10104, decoder folder); any other request code
	 * only refreshes the tree.
	 */
	@Override
	public void onActivityResult(
			final int requestCode			/* the request code which has been chosen at startActivityForResult */,
			final int resultCode			/* the result code, like RESULT_OK */,
			final Intent resultData			/* Die eigentlichen Daten */){
		super.onActivityResult(requestCode, resultCode, resultData);
		new StringBuilder("TEST requestCode=").append(requestCode).append(" resultCode=").append(resultCode).append(" intent=").append(resultData);
		AppUtils.onStart();
		try {
			// A result without data or without a data string is ignored, as is any result code
			// other than RESULT_OK.
			if ((requestCode == 10102) && (resultData != null) && (resultData.getDataString() != null)) {
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = resultData.getData();
					new StringBuilder("I::Set storage path to: ").append(uri);
					AppUtils.onPause();

					// Berechtigung fuer Zukunft speichern
					CacheFiles.saveStorageTreeUri(this.appContext, uri);
					
					// takePersistableUriPermission keeps access across restarts; it exists from
					// KitKat and throws SecurityException when the grant cannot be persisted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Auch direkt weiter benutzen: Berechtigung uebernehmen
						this.appContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						this.appContext.grantUriPermission(this.appContext.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
				}
			} else if ((requestCode == 10104) && (resultData != null) && (resultData.getDataString() != null)) {
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = resultData.getData();
					new StringBuilder("I::Set decoder path to: ").append(uri);
					AppUtils.onPause();
					AppUtils.saveStringPreference(this.appContext, "DECODER_TREE6", uri.toString());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						this.appContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						this.appContext.grantUriPermission(this.appContext.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
				}
			}
		} catch (SecurityException e){
			// The URI is already stored when the permission call fails; the user only sees a short
			// snackbar.
			AppUtils.postMessageWithDuration(this.getActivity(), R.string.error_no_permission, Snackbar.LENGTH_SHORT);
		}
		// Refreshes summaries after every result, so a newly chosen path shows at once.
		this.updatePreferenceTree(this.getPreferenceScreen(), null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A closed page no longer answers changes with its own boxes.
		if (this.sharedPreferences != null) {
			this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Aktualisiert die Übersichtsseite mit den Einstellwerten
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
		// Changes caused by the radio sync in updatePreferenceTree end here, which keeps that sync
		// from calling itself again.
		if (this.updatingRadios){
			return;
		}
		
		if (key.equalsIgnoreCase("otr_email") || key.equalsIgnoreCase("otr_password")) {
			// the old credentials' session is not kept
			OtrApiClient.resetSession();
			String otrUser = sharedPreferences.getString("otr_email", null);
			String otrPwd = sharedPreferences.getString("otr_password", null);
			// Both values must be non-empty for a new login; clearing either one only resets the
			// session.
			if (!TextUtils.isEmpty(otrUser) && !TextUtils.isEmpty(otrPwd)) {
				final OtrApiClient client = OtrApiClient.getInstance(this.appContext);

				// Login in einem separaten Thread
				new Thread(new LoginTask(client)).start();
			}
		} else if (key.equalsIgnoreCase("fileDownloadFolder")) {
			// A typed folder path is checked in the background right after it is stored.
			this.verifyFolderWritable(sharedPreferences.getString("fileDownloadFolder", null));
		} else if (key.equalsIgnoreCase("fileDecodeFolder")) {
			this.verifyFolderWritable(sharedPreferences.getString("fileDecodeFolder", null));
		} else if ((key.startsWith("radio_po_") || key.startsWith("radio_lo_")) && sharedPreferences.getBoolean(key, false)) {
			// The guide style ticked for an orientation, as the guide's own chooser stores it:
			// 1 the list (one station), 2 the canvas guide (many stations side by side).
			AppUtils.saveIntPreference(this.appContext, "epg.orientation.style." + (key.startsWith("radio_po_") ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE), key.endsWith("_vertical") ? 1 : 2);
		}
		
		// Passes the key on, so a radio change can untick the other boxes of its group during the
		// walk.
		this.updatePreferenceTree(this.getPreferenceScreen(), key);
	}
	
	/**
	 * Returns at once; on a new thread it creates the folder if needed, writes a one-character
	 * temp.txt and deletes it. The only visible result is a message, shown for 10000 ms, when any
	 * of these steps throws IOException.
	 */
	private void verifyFolderWritable(final String folderPath){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Test: Ordner anlegen und eine Testdatei hineinschreiben
					File parentFolder = new File(folderPath);
					// If the folder is missing and cannot be created, the check reports it like
					// any other write error.
					if (!parentFolder.exists() && !parentFolder.mkdirs()){
						throw new IOException("Cannot create folder: " + folderPath);
					}
					File outFile = new File(parentFolder, "temp.txt");
					FileWriter writer = new FileWriter(outFile);
					writer.write("1");
					writer.close();
					org.apache.commons.io.FileUtils.deleteQuietly(outFile);
				} catch (IOException e) {
					new StringBuilder("E::Cannot write to storage: ").append(e.toString());
					AppUtils.onPause();
					AppUtils.postMessageTimed(appContext, R.string.cannot_write_kitkat, 10000);
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
				}
			}
		}).start();
	}
	
	/**
	 * Aktualisiert alle Eigenschaften im Settingsbildschirm
	 * @param prefRoot
	 * @param changedPref
	 */
	private void updatePreferenceTree(Preference prefRoot, final String changedPref){
		// getPreferenceScreen returns null when no preferences were added, so the walk stops
		// there.
		if (prefRoot == null){
			return;
		}
		// Depth-first walk; the cast holds because only the screen and nested PreferenceGroups are
		// ever passed in.
		for (int i = 0; i < ((PreferenceGroup)prefRoot).getPreferenceCount(); i++) {
			Preference pref = ((PreferenceGroup)prefRoot).getPreference(i);
			if (pref instanceof PreferenceGroup) {
				this.updatePreferenceTree(pref, changedPref);
			} else if (pref instanceof EditTextPreference){
				EditTextPreference editTextPref = (EditTextPreference) pref;
				// Matches when the input type carries the password variation bits. For example,
				// TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD = 0x81, and 0x81 & 0x80 = 0x80,
				// so the field is masked.
				if ((editTextPref.getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
					Preference etPref = pref;
					// Shows ten stars once a value is stored, and otherwise keeps the summary from
					// the XML, so the password never appears.
					etPref.setSummary(this.sharedPreferences.contains(etPref.getKey()) ? "**********" : etPref.getSummary());
				} else {
					Preference etPref = pref;
					// Plain text fields show their stored value and fall back to the current
					// summary, or to "" when there is none.
					etPref.setSummary(this.sharedPreferences.getString(pref.getKey(), pref.getSummary() != null ? pref.getSummary().toString() : ""));
				}
			} else if (pref instanceof CheckBoxPreference){
				// Boxes keyed "radio_<group>_<name>" act as one radio group per group part, but
				// only when the change being handled was itself a radio key.
				if ((changedPref != null) 
						&& (changedPref.startsWith("radio_")) 
						&& (pref.getKey().startsWith("radio_"))){
					// Splitting into at most three parts picks the group. For example, a change to
					// "radio_po_vertical" gives group "po": "radio_po_horizontal" is unticked,
					// "radio_po_vertical" stays ticked and "radio_lo_vertical" is untouched.
					// Unticking the current box ticks it again, so the group keeps its tick.
					String prefKey = pref.getKey().split("_", 3)[1];
					String changedKey = changedPref.split("_", 3)[1];
					// While the flag is set, change callbacks caused by setChecked return early in
					// onSharedPreferenceChanged.
					this.updatingRadios = true;
					if (prefKey.equals(changedKey)){
						if (changedPref.equals(pref.getKey())){
							((CheckBoxPreference)pref).setChecked(true);
						} else {
							((CheckBoxPreference)pref).setChecked(false);
						}
					}
					this.updatingRadios = false;
				}
			} else if (pref.getKey().equals("batteryOptimization")){
				// The summary is refreshed on every walk, so returning from the system settings
				// shows the new state after the next change or picker result.
				if (AppUtils.isIgnoringBatteryOptimizations(this.appContext)){
					pref.setSummary(R.string.battery_optimization_disabled);
				} else {
					pref.setSummary(R.string.battery_optimization_enabled);
				}
				// Each walk sets a new listener, which replaces the previous one.
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Info-Text entfernen, sobald man geklickt hat
						preference.setSummary("");
						// The state is checked again on click, because it may have changed since
						// the summary was set.
						// The settings screen is started from the activity: the application context
						// cannot start it without a new task.
						if (AppUtils.isIgnoringBatteryOptimizations(appContext)){
							AppUtils.openBatteryOptimizationSettings(getActivity());
						} else {
							AppUtils.requestIgnoreBatteryOptimizations(getActivity());
						}
						return true;
					}
				});
			} else if (pref.getKey().equals("night_update_frequency")){
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					/* (non-Javadoc)
					 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
					 */
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The list value arrives as a string; "0" turns night updates off. Every
						// value cancels all jobs, and a non-zero one, such as "6", schedules them
						// all again.
						int hours = Integer.parseInt((String) newValue);
						if (hours == 0){
							AppUtils.onPause();
							JobManager.instance().cancelAll();
						} else {
							AppUtils.onPause();
							JobManager.instance().cancelAll();
							JobScheduler.scheduleAll();
						}
						// Returning true lets the new value be stored.
						return true;
					}
				});
			} else if (pref.getKey().equals("fileDownloadFolder")){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					// Der Name ist nur für Android API < 21
					this.getPreferenceScreen().removePreference(pref);
				}
			} else if (pref.getKey().equals("fileDecodeFolder")){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					// Der Name ist nur für Android API < 21
					this.getPreferenceScreen().removePreference(pref);
				}
			} else if (pref.getKey().equals("managerKitkat")){
				// The download tree picker is only offered from API 21; below that the button is
				// removed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					// Knopf öffnet die Auswahl des Download-Ordners
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@TargetApi(21)
						@Override
						public boolean onPreferenceClick(Preference preference) {
				            // The picker returns one document tree; its result arrives in
				            // onActivityResult with request 10102.
				            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							try {
								startActivityForResult(intent, 10102);
							} catch (ActivityNotFoundException e) {
								// When no app on the device handles the picker, a short message
								// with the exception text is shown instead.
								AppUtils.postMessageWithDuration(getString(R.string.error_x, e.getMessage()), Snackbar.LENGTH_SHORT);
							}
							return true;
						}
					});
				} else {
					this.getPreferenceScreen().removePreference(pref);
				}
			} else if (pref.getKey().equals("decoderPath")){
				// Knopf öffnet die Auswahl des Dekodier-Ordners
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					// The listener is always attached, but below API 21 onCreate has already
					// removed decoderPath from its category; the result arrives with request
					// 10104.
					@TargetApi(21)
					@Override
					public boolean onPreferenceClick(Preference preference) {
			            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						try {
							startActivityForResult(intent, 10104);
						} catch (ActivityNotFoundException e) {
							AppUtils.postMessageWithDuration(getString(R.string.error_x, e.getMessage()), Snackbar.LENGTH_SHORT);
						}
						return true;
					}
				});
			} else if (pref.getKey().equals("managerDefault")){
				// Below API 21, this preset sets the download folder to "otr" under the external
				// storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					getPreferenceScreen().removePreference(pref);
				} else {
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Preference myPreference = findPreference("fileDownloadFolder");
							String myPath = new File(Environment.getExternalStorageDirectory(), "otr").toString();
							// Writes the path straight into the text field's preference and
							// summary, because that field is not edited here.
							myPreference.getEditor().putString("fileDownloadFolder", myPath).apply();
							myPreference.setSummary(myPath);
							File parentFolder = new File(myPath);
							// The write check only runs once the folder exists or could be
							// created.
							if (parentFolder.exists() || parentFolder.mkdirs()){
								verifyFolderWritable(myPath);
							}
							return true;
						}
					});
				}
			} else if (pref.getKey().equals("managerPublic")){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					getPreferenceScreen().removePreference(pref);
				} else {
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Preference myPreference = findPreference("fileDownloadFolder");
							// Preset for the public Downloads folder; it works like the default
							// preset above.
							String myPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
							myPreference.getEditor().putString("fileDownloadFolder", myPath).apply();
							myPreference.setSummary(myPath);
							File parentFolder = new File(myPath);
							if (parentFolder.exists() || parentFolder.mkdirs()){
								verifyFolderWritable(myPath);
							}
							return true;
						}
					});
				}
			} else if (pref.getKey().equals("managerVideo")){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					getPreferenceScreen().removePreference(pref);
				} else {
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Preference myPreference = findPreference("fileDownloadFolder");
							// Preset for the public Movies folder.
							String myPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
							myPreference.getEditor().putString("fileDownloadFolder", myPath).apply();
							myPreference.setSummary(myPath);
							File parentFolder = new File(myPath);
							if (parentFolder.exists() || parentFolder.mkdirs()){
								verifyFolderWritable(myPath);
							}
							return true;
						}
					});
				}
			} else if (pref.getKey().equals("decoderDefault")){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					getPreferenceScreen().removePreference(pref);
				} else {
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Preference myPreference = findPreference("fileDecodeFolder");
							// The three decoder presets mirror the download ones, but write
							// fileDecodeFolder: "otr" under the storage root, public Downloads and
							// public Movies.
							String myPath = new File(Environment.getExternalStorageDirectory(), "otr").toString();
							myPreference.getEditor().putString("fileDecodeFolder", myPath).apply();
							myPreference.setSummary(myPath);
							File parentFolder = new File(myPath);
							if (parentFolder.exists() || parentFolder.mkdirs()){
								verifyFolderWritable(myPath);
							}
							return true;
						}
					});
				}
			} else if (pref.getKey().equals("decoderPublic")){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					getPreferenceScreen().removePreference(pref);
				} else {
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Preference myPreference = findPreference("fileDecodeFolder");
							String myPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
							myPreference.getEditor().putString("fileDecodeFolder", myPath).apply();
							myPreference.setSummary(myPath);
							File parentFolder = new File(myPath);
							if (parentFolder.exists() || parentFolder.mkdirs()){
								verifyFolderWritable(myPath);
							}
							return true;
						}
					});
				}
			} else if (pref.getKey().equals("decoderVideo")){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					getPreferenceScreen().removePreference(pref);
				} else {
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Preference myPreference = findPreference("fileDecodeFolder");
							String myPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
							myPreference.getEditor().putString("fileDecodeFolder", myPath).apply();
							myPreference.setSummary(myPath);
							File parentFolder = new File(myPath);
							if (parentFolder.exists() || parentFolder.mkdirs()){
								verifyFolderWritable(myPath);
							}
							return true;
						}
					});
				}
			}
		}
	}
}
