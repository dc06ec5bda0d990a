/*
 * Lets the user pick encrypted recordings, checks each one and runs DecoderIntentService on it,
 * either to verify only or to decode into a chosen or default location. A pick fills
 * pendingInputs, and setInput tests one input asynchronously. A passing input goes to
 * startVerifying, or to chooseOutput and then startDecoding. The running flag and the sticky
 * OnDecoderServiceFinished event make the service handle one input at a time, and the finish event
 * starts the next queued one. Status lines are shown newest first in logView and saved to the
 * "decoder_log" preference. Below KitKat, a FileListTask scan and a dialog take the place of the
 * document picker.
 */
package com.eltaza.otrapp2.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.SettingsActivity;
import com.eltaza.otrapp2.eventbus.OnDecoderServiceFinished;
import com.eltaza.otrapp2.holder.UriWrapper;
import com.eltaza.otrapp2.decoder.DecoderInput;
import com.eltaza.otrapp2.decoder.DecoderIntentService;
import com.eltaza.otrapp2.decoder.DecoderManager;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.settings.DefaultPreferenceFragment;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.util.DebugLog;
import com.eltaza.otrapp2.util.FileListTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import java8.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * TargetApi(19) tells lint to accept the KitKat calls, while the code still branches on SDK_INT
 * where older devices need another path.
 */
@TargetApi(19)
public class DecoderFragment extends Fragment    //-------- Decoder -----------------
{
	/**
	 * Set by setInput once an input passes its checks, and read later by chooseOutput and by the
	 * create-document result.
	 */
	private Uri inputUri = null;
	/**
	 * Set either by chooseOutput from the default folder or by the create-document result, then
	 * passed to startDecoding.
	 */
	private Uri outputUri = null;
	/**
	 * Newest line at the top. Besides showing the log, it serves as the UI-thread poster for the
	 * checks in setInput and for showFileChoice.
	 */
	TextView logView = null;
	/**
	 * Read only when an input's checks finish, so pressing the other button also changes the mode
	 * for inputs that are still queued.
	 */
	private boolean verifyMode = false;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	/**
	 * First-in first-out list of picked inputs. It is polled by onActivityResult, by the rejection
	 * paths in setInput and by onDecoderServiceFinished.
	 */
	private Queue<Uri> pendingInputs = new LinkedList<>();
	/**
	 * True from the start of a service run until the service reports its end, so that inputs
	 * picked meanwhile wait in the queue instead of starting a second run.
	 */
	private boolean running = false;

	//region LifeCycle events
	@Override
	public void onResume()
	{
		super.onResume();

		// Events are only received between onResume and onPause. The finish event is sticky, so
		// one posted while paused is delivered here and the queue goes on.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);

		// Sets the app tracker's "&cd" field to "Decoder"; onPause sets it back to null.
		App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Decoder");

		// Restores only the saved text. Lines added with flush false and never followed by a
		// flushed line are replaced by the last saved log here.
		logView.setText(AppUtils.getStringPreference(getContext(), "decoder_log", ""));

		DebugLog.getInstance().log(this.getClass().getSimpleName()+" onResume").log("\r\n");
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Mirrors the registration in onResume, so no events reach a paused fragment except the
		// sticky finish event, which is redelivered on the next register.
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);

		App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);

		DebugLog.getInstance().log(this.getClass().getSimpleName() + " onPause").log("\r\n");
	}
	//endregion

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// The retained instance keeps the queue, the running flag and both URIs across activity
		// recreation. onCreateView still runs again and assigns a fresh logView.
		setRetainInstance(true);

		// Opened to decode one file: it is checked and decoded like a picked input.
		final Uri decodeUri = getArguments() == null ? null : (Uri) getArguments().getParcelable("inUri");
		if (decodeUri != null)
		{
			// Removed so that a later onActivityCreated call on this retained instance does not
			// submit the same file again.
			getArguments().remove("inUri");
			verifyMode = false;
			// A fresh request object whose inputUri and outputUri are filled in later by setInput
			// and by the output-choice paths.
			DecoderManager.getInstance().logger = new DecoderManager.DecodeRequest(false);
			// Goes straight to setInput, past the queue and without looking at running.
			setInput(decodeUri);
		}
	}

	/**
	 * The decoder screen for decoding one file (a finished download's "decode").
	 */
	public static DecoderFragment forInput(@NonNull final Uri uri)
	{
		final DecoderFragment fragment = new DecoderFragment();
		final Bundle args = new Bundle();
		// The same "inUri" key is read back in onActivityCreated.
		args.putParcelable("inUri", uri);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_decoder, container, false);
		logView = (TextView) view.findViewById(R.id.log);

		view.findViewById(R.id.verify).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View v)
			{
				// The mode and a new DecodeRequest with true are set before the picker opens, so
				// the result handler and setInput see verify mode.
				verifyMode = true;
				DecoderManager.getInstance().logger = new DecoderManager.DecodeRequest(true);
				chooseInputFile();
			}
		});

		view.findViewById(R.id.decode).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View v)
			{
				verifyMode = false;
				DecoderManager.getInstance().logger = new DecoderManager.DecodeRequest(false);
				chooseInputFile();
			}
		});

		return view;
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStatus(final DecoderInput status)
	{
		// Service status lines are shown but not saved at once. The next flushed append saves the
		// whole view, these lines included.
		appendLog(status.value, false);
	}

	private void appendLog(@NonNull final String msg)
	{
		appendLog(msg, true);
	}

	private void appendLog(@NonNull final String text, final boolean flush)
	{
		// The trimmed message gets an "HH:mm: " prefix and is put in front of the existing text at
		// the next step.
		final String newText = timeFormat.format(new Date()) + ": " + text.trim();
		AppUtils.onStart();

		final String value = newText + "\n" + this.logView.getText();
		final String output;
		// Example: a 5200-character result whose first newline at or after index 5000 is at index
		// 5030 keeps 5031 characters, ending on that newline, and the oldest lines are dropped.
		if (value.length() > 5000)
		{
			// Cut the log after the first complete line past 5000 characters
			int i = 5000;
			while (value.charAt(i) != '\n') i++;
			output = value.substring(0, i + 1);
		}
		else
		{
			output = value;
		}

		this.logView.setText(output);
		if (flush)
		{
			// Only flushed lines write the preference that onResume reloads.
			AppUtils.saveStringPreference(getContext(), "decoder_log", output);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData)
	{
		if (resultData != null)
		{
			super.onActivityResult(requestCode, resultCode, resultData);
		}

		DebugLog.getInstance().log(getClass().getSimpleName() + " onActivityResult req=" + requestCode + " res=" + resultCode).log("\r\n");

		if (resultData == null)
		{
			return;
		}

		// 13000 is the request code of the create-document picker launched at the end of
		// chooseOutput.
		if (requestCode == 13000 && resultData.getDataString() != null)
		{
			DebugLog.getInstance().log(getClass().getSimpleName() + " Decode Ouput data=" + resultData.getDataString()).log("\r\n");
			if (resultCode != Activity.RESULT_OK)
			{
				return;
			}

			final Uri outUri = resultData.getData();
			if (outUri == null)
			{
				return;
			}

			DebugLog.getInstance().log(getClass().getSimpleName() + " outputUri=" + outUri).log("\r\n");
			try
			{
				getContext().getContentResolver().takePersistableUriPermission(outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			catch (Exception e)
			{
				//Do nothing, we can continue anyway, but there will be no persistable permissions
			}

			this.outputUri = outUri;
			// The chosen output is also recorded on the current DecoderManager request.
			DecoderManager.getInstance().getLogger().outputUri = this.outputUri;
			DebugLog.getInstance().log(getClass().getSimpleName()+" start decoding").log("\r\n");
			// inputUri was stored by setInput before chooseOutput opened the picker, so this pairs
			// the checked input with its chosen output.
			startDecoding(this.inputUri, this.outputUri);
		}
		else if (requestCode == 13001)
		{
			DebugLog.getInstance().log(getClass().getSimpleName() + " Decode Input").log("\r\n");
			if (resultCode != Activity.RESULT_OK)
			{
				return;
			}

			//region Collect Uri's
			final List<Uri> uris = new ArrayList<>();
			// With multiple selection the picks arrive as ClipData, and a single pick may come
			// only through getData. Example: selecting three files gives three items, and all of
			// them are queued.
			final ClipData clipData = resultData.getClipData();
			if (clipData == null)
			{
				final Uri uri = resultData.getData();
				if (uri == null)
					return;
				uris.add(uri);
			}
			else
			{
				for (int i=0; i < clipData.getItemCount(); i++)
				{
					uris.add(clipData.getItemAt(i).getUri());
				}
			}
			//endregion

			if (uris.size() == 0)
			{
				return;
			}
			DebugLog.getInstance().log(getClass().getSimpleName() + " inputs=" + uris).log("\r\n");

			if (getContext() == null)
				return;

			// New picks are appended behind any that are still queued, and one input is started
			// immediately unless a run is under way; its end starts the next.
			pendingInputs.addAll(uris);
			// running is set only when a service is started. While an input is still being checked
			// or waiting for its output choice, running is false, so a new pick starts another
			// input at once.
			if (!running && pendingInputs.size() > 0)
			{
				final Uri nextUri = pendingInputs.poll();
				setInput(nextUri);
			}
		}
	}

	/**
	 * Tests one input and routes it. A zero-size file or one that fails the otrkey test is logged,
	 * shown as a toast and skipped, and the next queued input is tried. A passing input is stored,
	 * then verified or sent to output selection depending on verifyMode.
	 */
	final void setInput(@NonNull final Uri uri)
	{
		DebugLog.getInstance().log(getClass().getSimpleName() + " setInput=" + uri).log("\r\n");

		// Both checks run asynchronously. The callback runs once the size is known and the otrkey
		// test is done, on the UI thread (it touches the log view).
		CacheFiles.getFileSizeAsync(getContext(), uri)
				.thenAcceptBothAsync(AppUtils.isOtrKeyFileAsync(getContext(), uri),
						new BiConsumer<Long, Boolean>()
				{
					@Override
					public void accept(final Long size, final Boolean isOtr)
					{
						// size is an unboxed Long, and zero bytes rejects the file before the
						// otrkey result is looked at.
						if (size == 0)
						{
							appendLog(getString(R.string.file_x, CacheFiles.getFileName(getContext(), uri)));
							appendLog(getString(R.string.file_small));
							AppUtils.postMessageWithDuration(logView.getContext(), R.string.file_small, Toast.LENGTH_SHORT);

							// A rejected input starts no service, so no finish event will arrive.
							// Polling here keeps the queue moving, and running is left as it was.
							if (pendingInputs.size() > 0)
							{
								final Uri nextUri = pendingInputs.poll();
								setInput(nextUri);
							}
							return;
						}

						if (!isOtr)
						{
							appendLog(getString(R.string.file_x, CacheFiles.getFileName(getContext(), uri)));
							appendLog(getString(R.string.file_nootrkey));
							AppUtils.postMessageWithDuration(logView.getContext(), R.string.file_nootrkey, Toast.LENGTH_SHORT);

							// Same queue step as for the empty file, for the same reason.
							if (pendingInputs.size() > 0)
							{
								final Uri nextUri = pendingInputs.poll();
								setInput(nextUri);
							}
							return;
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							try
							{
								getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							}
							catch (Exception e)
							{
								//We do nothing, we're gonna read the file anyway ...
							}
						}

						// Kept in the field because the output picker's result arrives later in
						// onActivityResult and needs it there.
						inputUri = uri;
						DecoderManager.getInstance().getLogger().inputUri = inputUri;
						if (verifyMode)
						{
							DebugLog.getInstance().log("DecoderFragment start verifying").log("\r\n");
							startVerifying(uri);
						}
						else
						{
							DebugLog.getInstance().log("DecoderFragment choose output").log("\r\n");
							chooseOutput();
						}
					}
				}, logView::post);
	}

	/**
	 * Any UriWrapper event shows the no-permission message; the event's contents are not read.
	 */
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onFileSecurityException(final UriWrapper eventData)
	{
		AppUtils.postMessageWithDuration(this.logView.getContext(), R.string.error_no_permission, Toast.LENGTH_SHORT);
	}

	/**
	 * Builds the service intent for a full decode. The output extra is left out when outputUri is
	 * null, and the three options come from AppSettings.
	 */
	private void startDecoding(@NonNull final Uri inputUri, @Nullable final Uri outputUri)
	{
		if (getContext() == null)
			return;

		final Intent decoderIntent = new Intent(getContext(), DecoderIntentService.class);
		decoderIntent.putExtra("inUri", inputUri);
		if (null != outputUri)
		{
			decoderIntent.putExtra("outUri", outputUri);
		}

		final AppSettings settings = AppSettings.getInstance(getContext());
		new StringBuilder("Decoder settings: delete=").append(settings.decoderDeleteOriginal).append(" verify=").append(settings.decoderVerifyFirst).append(" overwrite=").append(settings.decoderOverwrite);
		AppUtils.onStart();

		decoderIntent.putExtra("delete_after_decode", settings.decoderDeleteOriginal);
		decoderIntent.putExtra("do_verify", settings.decoderVerifyFirst);
		// The service takes the inverse flag, so overwrite on in settings is sent as
		// dont_overwrite false.
		decoderIntent.putExtra("dont_overwrite", !settings.decoderOverwrite);
		decoderIntent.putExtra("verify_only", false);

		ContextCompat.startForegroundService(getContext(), decoderIntent);
		// Cleared only by onDecoderServiceFinished, which also starts the next queued input.
		running = true;
	}

	/**
	 * This starts the next queued input. Without it, only the first file of a multi-selection
	 * would ever be processed. It runs on the main thread, where the picks fill the queue.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onDecoderServiceFinished(@NonNull final OnDecoderServiceFinished eventData)
	{
		// Removing the sticky event keeps it from being delivered again on the next register in
		// onResume, where it would clear running and poll another input a second time.
		EventBus.getDefault().removeStickyEvent(eventData);
		running = false;
		if (pendingInputs.size() > 0)
		{
			final Uri nextUri = pendingInputs.poll();
			setInput(nextUri);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		// The menu is cleared first, then the base, main and decoder menus are inflated in that
		// order.
		menu.clear();
		inflater.inflate(R.menu.base, menu);
		inflater.inflate(R.menu.main, menu);
		inflater.inflate(R.menu.decoder, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		switch (id)
		{
			// Clears both the saved and the shown log, then falls through to the superclass
			// result, while the settings item returns true itself.
			case R.id.menu_clear_log:
			AppUtils.saveStringPreference(getContext(), "decoder_log", "");
			this.logView.setText("");
			break;

			case R.id.menu_settings:
			final Intent intent = new Intent(getContext(), SettingsActivity.class);
			// Opens SettingsActivity on DefaultPreferenceFragment with the "pref_decoder" resource
			// as its argument.
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DefaultPreferenceFragment.class.getName());
			final Bundle args = new Bundle();
			args.putString("resource", "pref_decoder");
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * From KitKat on, opens a document picker that allows several files. Older versions scan
	 * storage for candidate files and show them in a dialog.
	 */
	private void chooseInputFile()
	{
		final Intent intent = new Intent(AppUtils.getOpenDocumentAction(getContext().getPackageManager()));
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// With multiple selection the result may come as ClipData, which onActivityResult handles.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		// Every type is offered; the otrkey test in setInput is what filters the files.
		intent.setType("*/*");

		DebugLog.getInstance().log(getClass().getSimpleName() + " choose input file").log("\r\n");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			try
			{
				startActivityForResult(intent, 13001);
			}
			catch (ActivityNotFoundException e)
			{
				AppUtils.postMessageWithDuration(getString(R.string.error_x, e.getMessage()), Snackbar.LENGTH_SHORT);
			}
		}
		else
		{
			// Below KitKat, a FileListTask looks under /storage/ for names ending in ".otrkey",
			// searching deeper and sorting by date, and hands the matches to showFileChoice.
			final FileListTask.TaskHolder holder = new FileListTask.TaskHolder(getContext());
			FileListTask.setNameSuffix(holder.task, ".otrkey");
			FileListTask.setExtendedDepth(holder.task);
			FileListTask.enableSortByDate(holder.task);
			FileListTask.FileListCallback callback = new FileListTask.FileListCallback()
			{
				@Override
				public void onFilesFound(final File[] files)
				{
					for (final File file : files)
					{
						new StringBuilder("file=").append(file);
						AppUtils.onStart();
					}

					showFileChoice(files);
				}
			};
			FileListTask.setCallback(holder.task, callback);

			if (null == FileListTask.getCallback(holder.task)) {
				throw new NullPointerException("The callback must be set with 'Builder#setCallback', otherwise results cannot be interpretted.");
			}

			// Runs on the shared thread pool rather than the default serial executor.
			holder.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File("/storage/"));
		}
	}

	/**
	 * Starts a verify-only run that never deletes or overwrites and does not read the user's
	 * decoder settings. No output location is needed.
	 */
	private void startVerifying(final Uri inputUri)
	{
		if (getContext() == null)
			return;

		final Intent decoderIntent = new Intent(getContext(), DecoderIntentService.class);
		decoderIntent.putExtra("inUri", inputUri);
		decoderIntent.putExtra("delete_after_decode", false);
		decoderIntent.putExtra("do_verify", true);
		decoderIntent.putExtra("dont_overwrite", true);
		decoderIntent.putExtra("verify_only", true);

		ContextCompat.startForegroundService(getContext(), decoderIntent);
		running = true;
	}

	/**
	 * Derives the output name from the input's name. Example: "show.mp4.otrkey" becomes "show.mp4"
	 * with ext "mp4" and MIME "video/mp4". A name with no dot yields the whole name as ext.
	 */
	private void chooseOutput()
	{
		String filename = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ?
				DocumentFile.fromSingleUri(getContext(), this.inputUri).getName() :
				this.inputUri.getLastPathSegment();
		filename = filename.replaceAll("\\.otrkey$", "");
		final String ext = filename.substring(filename.lastIndexOf(".") + 1);
		new StringBuilder("I::file=").append(filename).append(" ext=").append(ext);
		AppUtils.onStart();

		final AppSettings settings = AppSettings.getInstance(getContext());

		DebugLog.getInstance().log(getClass().getSimpleName()+" choose output").log("\r\n");
		try
		{
			final Context context = getContext();
			// The stored tree URI under "DECODER_TREE6" wins, and the decodeFolder setting is the
			// fallback.
			final String defaultPathString = AppUtils.getStringPreference(context, "DECODER_TREE6", AppSettings.getInstance(context).decodeFolder);
			AppUtils.onStart();
			final Uri defaultPath = defaultPathString==null ? null : Uri.parse(defaultPathString);
			// The default folder is used without asking when decoderPathOnly is set or the device
			// is below KitKat.
			if (settings.decoderPathOnly || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					{
						final Uri path;
						if (null == defaultPath)
						{
							// Below KitKat with no stored folder, an "otr" folder under external
							// storage is used and created if missing. If it can be neither found
							// nor made, no decode starts and no picker is shown.
							final File defaultFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/otr");
							if (defaultFile.exists() || defaultFile.mkdirs())
							{
								path = Uri.parse(defaultFile.getAbsolutePath());
							} else
							{
								path = null;
							}
						} else
						{
							path = defaultPath;
						}

						if (null != path)
						{
							// Below KitKat the output is a plain path: the folder with the file
							// name appended.
							this.outputUri = path.buildUpon().appendPath(filename).build();
							DecoderManager.getInstance().getLogger().outputUri = this.outputUri;
							startDecoding(this.inputUri, this.outputUri);
						}
						return;
					}
				}
				else
				{
					// The tree URI is used only while a persisted permission for it is held;
					// otherwise the code falls through to the picker.
					if (null != defaultPath && AppUtils.hasPersistedUriPermission(getContext(), defaultPath))
					{
						final DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), defaultPath);

						//region Overwrite if requested
						if (settings.decoderOverwrite)
						{
							// With overwrite on, a file of the same name is deleted before the new
							// document is created.
							final DocumentFile oldFile = pickedDir.findFile(filename);
							if (null != oldFile)
							{
								oldFile.delete();
							}
						}
						//endregion

						final DocumentFile newFile = pickedDir.createFile("video/" + ext, filename);
						this.outputUri = newFile.getUri();

						DecoderManager.getInstance().getLogger().outputUri = this.outputUri;
						startDecoding(this.inputUri, this.outputUri);
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			new StringBuilder("W::Error when attempting to create standard output file... Ignore that, and ask the user where to save. ").append(e.toString());
			AppUtils.onStart();
			e.printStackTrace();
		}

		// Fallback: asks the user where to save, suggesting the derived name. The result comes
		// back as request 13000 and starts decoding.
		final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("video/"+ext);
		//Suggested name for the new document
		intent.putExtra(Intent.EXTRA_TITLE, filename);

		try
		{
			startActivityForResult(intent, 13000);
		}
		catch (ActivityNotFoundException e)
		{
			AppUtils.postMessageWithDuration(getString(R.string.error_x, e.getMessage()), Snackbar.LENGTH_SHORT);
		}
	}

	/**
	 * Called from the scan callback and posted through logView to reach the UI thread. Tapping a
	 * name sends that file to setInput directly, past the queue.
	 */
	private void showFileChoice(final File[] files)
	{
		this.logView.post(new Runnable()
		{
			@Override
			public void run()
			{
				final String[] names = new String[files.length];
				for (int i = 0; i < files.length; i++)
				{
					names[i] = files[i].getName();
				}

				// The fragment may have been detached while the scan ran, in which case no dialog
				// is shown.
				if (getContext() == null)
					return;
				new AlertDialog.Builder(getContext())
						.setTitle(R.string.menu_search)
						.setItems(names, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								AppUtils.onStart();
								final File file = files[which];
								setInput(Uri.fromFile(file));
							}
						})
						.show();
			}
		});
	}
}
