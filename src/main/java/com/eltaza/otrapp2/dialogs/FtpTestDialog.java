/*
 * Tests the stored FTP settings by running an FtpSession and lists each step, then shows a green
 * or red verdict in the info text. onCreate keeps a weak reference to the activity. onCreateDialog
 * loads AppSettings and binds the message list to an ArrayAdapter. When a host is set, it also
 * starts the session with a listener whose callbacks change views only through runOnUiThread. A
 * line listener reports the server greeting, and onDestroy disconnects any session.
 */
package com.eltaza.otrapp2.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.SettingsActivity;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.FtpSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests the configured FTP settings and lists the progress of the connection.
 */
public final class FtpTestDialog extends DialogFragment {

	/**
	 * Weak, so the session thread can outlive the dialog without holding on to the activity;
	 * appendMessage checks it for null.
	 */
	private WeakReference<FragmentActivity> activityRef = null;

	ListView listView = null;
	TextView infoText = null;
	/**
	 * Backing list of the list view's adapter; it is changed only on the UI thread, each time
	 * followed by notifyDataSetChanged.
	 */
	private List<String> messages = null;
	private FtpSession connection = null;

	public static FtpTestDialog newInstance() {

		return new FtpTestDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentActivity activity = getActivity();
		activityRef = new WeakReference<>(activity);
	}

	@Override
	public void onDestroy() {
		// connection stays null when no host is configured, because no session is started then.
		if (connection != null) {
			connection.disconnect();
		}
		super.onDestroy();
	}

	/**
	 * Can be called from the session thread: the list is changed and the adapter notified on the
	 * UI thread, and the message is dropped once the activity is gone.
	 */
	private void appendMessage(@NonNull final String message) {

		FragmentActivity activity = activityRef.get();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messages.add(message);
				((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
		});
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final AppSettings settings =
				AppSettings.getInstance(activityRef.get()).load();
		final View layout = activityRef.get().getLayoutInflater()
				.inflate(R.layout.ftp_test_dialog,
						(ViewGroup) activityRef.get().findViewById(R.id.dialog_root));
		final AlertDialog.Builder builder =
				new AlertDialog.Builder(activityRef.get());

		listView = (ListView) layout.findViewById(R.id.ftp_test_list);
		infoText = (TextView) layout.findViewById(R.id.ftp_info);

		messages = new ArrayList<>();
		listView.setAdapter(new ArrayAdapter(activityRef.get(), R.layout.row,
				messages));

		// With an empty host no session starts, the list stays empty and the info text keeps its
		// layout value.
		if (!settings.ftpHost.equals("")) {
			FtpSession.SessionListener listener = new FtpSession.SessionListener() {

				@Override
				public void onDisconnected() {
					// The activity is looked up and checked before getString is called on it.
					FragmentActivity activity = activityRef.get();
					if (activity != null) {
						appendMessage(activity.getString(R.string.disconnected_from_server));
					}
				}

				@Override
				public void onConnected() {
					appendMessage(activityRef.get().getString(R.string.connected_to_server));
				}

				@Override
				public void onConnectFailed() {
					appendMessage(activityRef.get().getString(R.string.connection_failed));
					activityRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							infoText.setText(R.string.settings_incorrect);
							infoText.setTextColor(Color.RED);
							((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onError(Exception e) {
					appendMessage(activityRef.get().
									getString(R.string.error_x, e.getMessage()));
					activityRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							infoText.setText(R.string.settings_incorrect);
							infoText.setTextColor(Color.RED);
							((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onLoggedIn() {
					appendMessage(activityRef.get().getString(R.string.user_login_success));
					// With no directory configured, a successful login already proves the
					// settings; otherwise the verdict waits for onDirectoryChanged or
					// onFileNotFound.
					if (settings.ftpDirectory.equals("")) {
						// Success!
						activityRef.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								infoText.setText(R.string.settings_correct);
								infoText.setTextColor(Color.GREEN);
								((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
							}
						});
						connection.disconnect();
					}
				}

				@Override
				public void onLoginFailed() {
					appendMessage(activityRef.get().getString(R.string.user_login_failure));
					activityRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							infoText.setText(R.string.settings_incorrect);
							infoText.setTextColor(Color.RED);
							((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onDirectoryChanged() {
					appendMessage(activityRef.get().getString(R.string.directory_found));
					activityRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							infoText.setText(R.string.settings_correct);
							infoText.setTextColor(Color.GREEN);
							((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
						}
					});
					connection.disconnect();
				}

				@Override
				public void onFileNotFound() {
					// The configured directory could not be entered, so the settings are reported
					// wrong even though the login worked.
					appendMessage(activityRef.get().getString(R.string.directory_not_found));
					activityRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							infoText.setText(R.string.settings_incorrect);
							infoText.setTextColor(Color.RED);
							((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
						}
					});
				}
			};
			// An empty port falls back to 21, the standard FTP control port; a non-numeric port
			// makes parseInt throw NumberFormatException here, before any session starts.
			connection = new FtpSession(
					settings.ftpHost,
					settings.ftpUsername,
					settings.ftpPassword,
					Integer.parseInt(settings.ftpPort.equals("") ? "21" : settings.ftpPort),
					settings.ftpDirectory,
					listener);
			// Set before start() so that the greeting, the first reply, is not missed.
			connection.lineListener = new FtpSession.LineListener() {
				@Override
				public void onLine(String str) {
					try {
						// FTP replies begin with a three-digit code, and 220 is the service-ready
						// greeting; "220 Welcome" is shown as "MOTD: Welcome", while lines too
						// short for either substring throw and are ignored.
						String code = str.substring(0, 3);
						if (code.equals("220")) {
							final String motd = str.substring(4);
							appendMessage("MOTD: " + motd);
						}
					} catch (StringIndexOutOfBoundsException ignored) {
					}
				}
			};
			// runs the session on a daemon thread
			connection.start();
		}

		builder.setView(layout);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNeutralButton(R.string.preferences,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						// Opens the settings screen so the user can change the values, then closes
						// this dialog.
						Intent i = new Intent(activityRef.get(),
								SettingsActivity.class);
						startActivity(i);
						dialog.dismiss();
					}
				});

		return builder.create();
	}
}
