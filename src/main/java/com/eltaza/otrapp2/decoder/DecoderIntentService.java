/*
 * Runs one decode or verify job per start Intent on a worker thread, as a foreground service.
 * onHandleIntent reads the options and URIs from the Intent's extras and checks them. It then
 * builds a callback that turns decoder events into notifications, event-bus messages and a rolling
 * log kept in preferences, and registers it as the static DecoderLogger listener for the run. Read
 * and write descriptors are handed to CDecoder in stages: measure the length, check the file,
 * build and send the server request, then decode. A path that finishes the run calls onError,
 * which posts the sticky finished event.
 */
package com.eltaza.otrapp2.decoder;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;

import com.google.android.gms.analytics.HitBuilders;
import com.crashlytics.android.answers.CustomEvent;
import com.eltaza.otrapp2.MainActivity;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.eventbus.OnDecoderServiceFinished;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.Analytics;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.util.DebugLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * IntentService queues start requests and passes them one at a time to onHandleIntent on a single
 * worker thread, so jobs never overlap and the callback's state belongs to one run.
 */
public class DecoderIntentService extends IntentService {

    /**
     * Formats the timestamp prefixed to each stored log entry; a message sent at 14:05 is saved as
     * "14:05: text" followed by a newline.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * No-argument constructor that the system uses to create the service; the fixed name labels
     * the worker thread.
     */
    public DecoderIntentService() {
        super("DecoderIntentService");
    }

    /**
     * Creates an IntentService.
     *
     * @param name Used to name the worker thread.
     */
    public DecoderIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.getInstance().append("Service onCreate").append("\r\n");

        // Tapping the foreground notification opens MainActivity.
        Intent appIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, appIntent, 0);

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "decode-channel")
                .setSmallIcon(R.drawable.ic_extension_white_36dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.wait_decoding))
                .setTicker(getString(R.string.wait_decoding))
                .setContentIntent(pendingIntent)
                .build();

        DebugLog.getInstance().append("Service startForeground").append("\r\n");
        try {
            // Puts the service in the foreground with notification id 8 while it works; any
            // exception is swallowed, so the job still runs, just without foreground status.
            startForeground(8, notification);
        } catch (Exception ignored) {
        }
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        DebugLog.getInstance().append("Service onHandleIntent intent").append(intent).append("\r\n");
        if (intent == null) {
            return;
        }

        AppSettings settings = AppSettings.getInstance(getApplicationContext()).load();

        Locale locale = Locale.getDefault();
        // Falls back to "de" when there is no default locale; any code containing "en" selects
        // English, so "en" gives true and "de" gives false.
        String langCode = locale != null ? locale.getLanguage() : "de";
        boolean englishLanguage = langCode.contains("en");
        new StringBuilder("Locale=").append(locale)
                .append(" langCode=").append(langCode)
                .append(" isEnglish=").append(englishLanguage);
        AppUtils.onStart();

        // Defaults when an extra is absent: a full decode rather than verify only, verification
        // on, no overwriting, original kept.
        boolean verifyOnly = intent.getBooleanExtra("verify_only", false);
        boolean verify = intent.getBooleanExtra("do_verify", true);
        boolean dontOverwrite = intent.getBooleanExtra("dont_overwrite", true);
        boolean deleteOriginal = intent.getBooleanExtra("delete_after_decode", false);

        Uri inUri = intent.getParcelableExtra("inUri");
        Uri outUri = intent.getParcelableExtra("outUri");

        DebugLog.getInstance().append("Service onHandleIntent inUri ").append(inUri).append("\r\n");
        DebugLog.getInstance().append("Service onHandleIntent outUri ").append(outUri).append("\r\n");

        DebugLog.getInstance().append("Service onHandleIntent verifyOnly ").append(verifyOnly).append("\r\n");
        DebugLog.getInstance().append("Service onHandleIntent doVerify ").append(verify).append("\r\n");
        DebugLog.getInstance().append("Service onHandleIntent dontOverwrite ").append(dontOverwrite).append("\r\n");
        DebugLog.getInstance().append("Service onHandleIntent deleteAfterDecoding ").append(deleteOriginal).append("\r\n");

        // An input is always required; an output only when decoding, because a verify-only run
        // writes nothing.
        if (inUri == null || (!verifyOnly && outUri == null)) { // unusable data
            DebugLog.getInstance().append("A combination of URIs are null. This is broken.").append("\r\n");
            AppUtils.postMessage(getString(R.string.lost_uri));
            return;
        }

        // The notification id is the hash of the input's display name, so every update for the
        // same file replaces one notification; without a name the URI's hash is used, and before
        // KitKat the last path segment.
        int idHash;
        try {
            // notification id derived from the input file name
            Context context = getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DocumentFile inDoc = DocumentFile.fromSingleUri(context, inUri);
                if (inDoc != null && inDoc.getName() != null) {
                    idHash = inDoc.getName().hashCode();
                } else {
                    idHash = inUri.hashCode();
                }
            } else {
                String inFileName = new File(inUri.getPath()).getName();
                idHash = inFileName.hashCode();
            }
        } catch (Exception e) {
            DebugLog.getInstance().append("Uncontrolled exception: ").append(e.toString()).append("\r\n");
            AppUtils.postMessage(getString(R.string.lost_uri));
            return;
        }

        // Final copies so the anonymous callback below can capture them.
        final int hash = idHash;
        final Uri inputUri = inUri;
        final Uri outputUri = outUri;

        final NotificationHelper helper = NotificationHelper.getInstance(getApplicationContext());
        // Maps decoder events to notifications keyed by hash, to DecoderInput events and to the
        // stored log; verifying decides whether progress belongs to the verify phase or the decode
        // phase.
        final DecoderViewCallback callback = new DecoderViewCallback() {

            private boolean verifying = false;

            @Override
            public final void onStart() {
                AppUtils.onPause();
            }

            @Override
            public final void onReset() {
                // Starts the verify phase, so later progress goes to the progress notification;
                // the 0% notification appears only when there is an output.
                verifying = true;
                if (outputUri != null) {
                    helper.showDecodeProgress(hash, inputUri, 0);
                }
            }

            @Override
            public final void onAbort() {
                // Called just before decoding begins; clearing verifying routes later progress to
                // the decode notification.
                verifying = false;
                if (outputUri != null) {
                    helper.showDecodeNotification(hash, inputUri, outputUri, 0);
                }
            }

            @Override
            public final void onCheckStatus(int status) {
                // Drops the cached "GetRecorded" entry for every status. Status 0 shows the check
                // as complete at 100%; any other status removes the notification and deletes the
                // output file.
                CacheStore.getInstance(getApplicationContext()).delete("GetRecorded");
                if (status == 0) {
                    helper.showDecodeProgress(hash, inputUri, 100);
                    return;
                }
                helper.cancelNotification(hash);
                if (outputUri != null) {
                    CacheFiles.removeFile(getApplicationContext(), outputUri);
                }
            }

            @Override
            public final void onProgress(int progress) {
                // Updates the notification every 5% and logs a message every 20%: progress 35 only
                // updates the notification, 40 does both, 37 does neither.
                if (progress % 5 == 0) {
                    if (verifying) {
                        // During verification the notification is updated whether or not there is
                        // an output.
                        new StringBuilder("I::VERIFYING PROGRESS: ").append(progress).append("%");
                        AppUtils.onPause();
                        helper.showDecodeProgress(hash, inputUri, progress);
                    } else {
                        if (outputUri != null) {
                            new StringBuilder("I::DECODING PROGRESS: ").append(progress).append("%");
                            AppUtils.onPause();
                            helper.showDecodeNotification(hash, inputUri, outputUri, progress);
                        }
                    }
                }
                if (progress % 20 == 0) {
                    if (verifying) {
                        onMessage(getString(R.string.x_verified, new String[]{progress + "%"}));
                    } else {
                        if (outputUri != null) {
                            onMessage(getString(R.string.x_decoded, new String[]{progress + "%"}));
                        }
                    }
                }
            }

            @Override
            public final void onSuccess() {
                AppUtils.onPause();
                if (outputUri != null) {
                    helper.showDecodeNotification(hash, inputUri, outputUri, 100);
                }
            }

            // This posts OnDecoderServiceFinished. It is called on every failed step (also when the
            // login is missing or a step throws) and right after onSuccess, so it marks the end of
            // a run in all cases. It is sticky, so a decoder screen that is paused at the time gets
            // it when it resumes.
            @Override
            public final void onError() {
                EventBus.getDefault().postSticky(new OnDecoderServiceFinished());
            }

            @Override
            public final void onMessage(String message) {
                // Posts the text as a DecoderInput event for subscribers, then prepends it to the
                // stored log.
                AppUtils.onPause();
                EventBus.getDefault().post(new DecoderInput(message));

                String textLog = dateFormat.format(new Date()) + ": " + message.trim() + "\n";
                String oldLog = AppUtils.getStringPreference(getApplicationContext(), "decoder_log", "");
                // New entries go in front, so the stored log reads newest first.
                String newLog = textLog + oldLog;

                // keep the stored log at about 5000 characters, cut at a line end
                try {
                    // Up to 5001 characters the log is stored whole. Otherwise, with 6000
                    // characters, pos starts at 5000 and moves to the first '\n' at or after it,
                    // say 5012, keeping characters 0 to 5012. If no '\n' follows, charAt throws,
                    // the exception is caught, and textLog still holds only the newest entry,
                    // which is then stored.
                    if (newLog.length() > 5001) {
                        int pos = 5000;
                        while (newLog.charAt(pos) != '\n') {
                            pos++;
                        }
                        newLog = newLog.substring(0, pos + 1);
                    }
                    textLog = newLog;
                } catch (IndexOutOfBoundsException ignored) {
                }
                AppUtils.saveStringPreference(getApplicationContext(), "decoder_log", textLog);
            }

            @Override
            public final String getString(int res, Object[] args) {
                // Resolves a format string against the application context; onProgress uses it to
                // build the percent messages.
                String result = getApplicationContext().getString(res, args);
                AppUtils.onPause();
                return result;
            }

            @Override
            public final void onFinished() {
                AppUtils.onPause();
            }
        };

        // Credentials from the settings go to DecoderLogger, whose fields are later passed to
        // CDecoder.getRequest.
        String email = settings.getEmail();
        String password = settings.password;
        String mh = DecoderLogger.encodeParam(Build.FINGERPRINT);
        String operatingSystem = "A" + Build.VERSION.RELEASE + " " + Build.VERSION.CODENAME;
        String clientOS = DecoderLogger.encodeParam(operatingSystem);
        String clientVersion = "1.1.1.230A";
        // Builds the query tail sent to the server: M and IP stay empty, HD carries the encoded
        // build fingerprint, OS the encoded release and codename, LN the upper-cased language such
        // as "EN", and VN the fixed client version.
        String clientParams = "&M=" + "&IP=" + "&HD=" + mh + "&OS=" + clientOS + "&LN=" + langCode.toUpperCase() + "&VN=" + clientVersion;
        DebugLog.getInstance().append("Service onHandleIntent email").append(email).append("\r\n");

        int[] dummy = {1};
        // The body runs once, since the array holds one element; the returns inside leave
        // onHandleIntent.
        for (int i : dummy) {
            DebugLog.getInstance().append("Service onHandleIntent visible status").append("\r\n");
            // Each run's log starts with a separator line, then the input name and, when there is
            // one, the output name.
            callback.onMessage("-----");
            callback.onMessage(getString(R.string.input_x, CacheFiles.getFileName(getApplicationContext(), inputUri)));
            if (null != outputUri)
                callback.onMessage(getString(R.string.output_x, CacheFiles.getFileName(getApplicationContext(), outputUri)));

            // The logger holds the run's options and context; setListener makes callback the
            // static DecoderLogger.listener that every stage below reports through, so it has to
            // be set before the first stage.
            final DecoderLogger logger = new DecoderLogger(getApplicationContext(), email, password, clientParams,
                    !verifyOnly, verifyOnly || verify, dontOverwrite, deleteOriginal, englishLanguage);
            DecoderLogger.setListener(callback);

            if (!verifyOnly) {
                // Only full decodes check input and credentials first; on failure all
                // notifications are cleared, onError posts the finished event, and the listener is
                // removed before returning.
                if (!DecoderLogger.validateInput(inputUri.toString(), email, password)) {
                    helper.notificationManager.cancelAll();
                    callback.onError();
                    DecoderLogger.setListener(null);
                    return;
                }
                // Records the run mode with Firebase, Answers and Google Analytics; the Analytics
                // hit also starts a new session.
                Analytics analytics = Analytics.getInstance(getApplicationContext());
                Bundle bundle = new Bundle();
                bundle.putString("content_type", "Decoder");
                bundle.putString("content", "Decode");
                analytics.firebase.logEvent("Decoder", bundle);
                analytics.answers.logCustom(new CustomEvent("Decoder")
                        .putCustomAttribute("mode", "Decode"));
                analytics.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Decoder")
                        .setAction("Decode")
                        .setNewSession()
                        .build());
            } else {
                Analytics analytics = Analytics.getInstance(getApplicationContext());
                Bundle bundle = new Bundle();
                bundle.putString("content_type", "Decoder");
                bundle.putString("content", "Verify");
                analytics.firebase.logEvent("Decoder", bundle);
                analytics.answers.logCustom(new CustomEvent("Decoder")
                        .putCustomAttribute("mode", "Verify"));
                analytics.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Decoder")
                        .setAction("Verify")
                        .setNewSession()
                        .build());
            }
            DebugLog.getInstance().append("Service onHandleIntent START WORK HERE").append("\r\n");
            new StringBuilder("Decoder  in: ").append(inputUri);
            AppUtils.onStart();
            new StringBuilder("Decoder out: ").append(outputUri);
            AppUtils.onStart();
            try {
                // Three read descriptors on the same input: the first only measures the length,
                // the second feeds the check, the third feeds decoding. Two write descriptors on
                // the output give the decode stage its own descriptor after the check.
                ParcelFileDescriptor inFileDescriptor = CacheFiles.openReadDescriptor(logger.context.get(), inputUri);
                ParcelFileDescriptor inFileDescriptor1 = CacheFiles.openReadDescriptor(logger.context.get(), inputUri);
                ParcelFileDescriptor inFileDescriptor2 = CacheFiles.openReadDescriptor(logger.context.get(), inputUri);
                ParcelFileDescriptor outFileDescriptor = null;
                ParcelFileDescriptor outFileDescriptor2 = null;
                if (null != outputUri) {
                    outFileDescriptor = CacheFiles.openWriteDescriptor(logger.context.get(), outputUri);
                }
                if (null != outputUri) {
                    outFileDescriptor2 = CacheFiles.openWriteDescriptor(logger.context.get(), outputUri);
                }

                // onStart runs before any native call.
                DecoderLogger.listener.onStart();
                try {
                    if (null != inFileDescriptor) {
                        FileDescriptor inFileDescr = inFileDescriptor.getFileDescriptor();

                        // without an output file the decoder writes to standard output
                        FileDescriptor cleanFileDescr = FileDescriptor.out;
                        if (null != outFileDescriptor) {
                            cleanFileDescr = outFileDescriptor.getFileDescriptor();
                        }

                        // The first descriptor is closed right after its length is read and is not
                        // used again before the finally block.
                        long fileSize = CDecoder.getFileDescriptorLength(inFileDescr);
                        AppUtils.onStart();
                        inFileDescriptor.close();

                        if (null != inFileDescriptor1) {
                            inFileDescr = inFileDescriptor1.getFileDescriptor();
                            // The native side gets the second input descriptor and the output for
                            // the check stage.
                            CDecoder.giveFileDescriptors(inFileDescr, cleanFileDescr);
                            AppUtils.onStart();

                            if (logger.cancelable)
                                DecoderLogger.printMessageWithDefault(R.string.wait_verifying, null, "Please wait! Verifying...");
                            // onReset is called when either option is set, so the callback is in
                            // verify mode before checkOTRFileDescr reports progress.
                            if (logger.cancelable || logger.resumeRequired) {
                                DecoderLogger.listener.onReset();
                            }
                            String checkResult = CDecoder.checkOTRFileDescr(logger.cancelable, logger.resumeRequired, fileSize);
                            // Each stage returns true to go on; a false result from the check, the
                            // request or the server answer ends the run through onError in the
                            // matching else branch below.
                            if (CDecoder.handleCheckResult(checkResult, logger.resumeRequired, logger.notify, DecoderLogger.listener)) {
                                String providedRequest = CDecoder.getRequest(logger.inputPath, logger.email, logger.password);
                                AppUtils.onPause();
                                if (CDecoder.checkRequestError(providedRequest, logger.notify)) {
                                    DecoderLogger.printMessageWithDefault(R.string.wait_connecting, null, "Please wait! Connecting to the server...");
                                    // The server's response replaces the request string and is
                                    // what decodeFileDescr receives.
                                    providedRequest = CDecoder.fetchResponse(logger.context.get(), providedRequest, logger.notify);
                                    AppUtils.onPause();
                                    if (CDecoder.checkServerError(providedRequest, logger.notify)) {
                                        // For decoding, the second input and first output
                                        // descriptors are closed, and the third input and second
                                        // output descriptors are passed to the native side.
                                        inFileDescriptor1.close();

                                        if (null != inFileDescriptor2) {
                                            inFileDescr = inFileDescriptor2.getFileDescriptor();
                                        }
                                        if (null != outFileDescriptor) {
                                            outFileDescriptor.close();
                                            if (null != outFileDescriptor2) {
                                                cleanFileDescr = outFileDescriptor2.getFileDescriptor();
                                            }
                                        }
                                        CDecoder.giveFileDescriptors(inFileDescr, cleanFileDescr);
                                        // Here onAbort ends the verify phase and shows the decode
                                        // notification at 0%.
                                        DecoderLogger.listener.onAbort();

                                        DecoderLogger.printMessageWithDefault(R.string.wait_decoding, null, "Please wait! Decoding...");
                                        String otrResultCode = CDecoder.decodeFileDescr(providedRequest);
                                        AppUtils.onPause();

                                        // The result code is reported, then onSuccess shows the
                                        // decode at 100%.
                                        CDecoder.handleDecodeResult(logger.context.get(), otrResultCode, logger.notify, inputUri, logger.debugMode);
                                        DecoderLogger.listener.onSuccess();
                                        // Follows onSuccess so that listeners of
                                        // OnDecoderServiceFinished also learn that a successful decode
                                        // has ended.
                                        DecoderLogger.listener.onError();
                                    } else {
                                        DecoderLogger.listener.onError();
                                    }
                                } else {
                                    DecoderLogger.listener.onError();
                                }
                            } else {
                                DecoderLogger.listener.onError();
                            }
                        } else {
                            DecoderLogger.listener.onError();
                        }
                    } else {
                        DecoderLogger.listener.onError();
                    }

                } catch (UnsatisfiedLinkError e) {
                    // A missing native library gets its own message; both this failure and I/O
                    // errors end the run through onError.
                    e.printStackTrace();
                    DecoderLogger.printMessageWithDefault(R.string.cant_load_lib, null, "Error: Can't load library!");
                    callback.onError();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError();
                } finally {
                    // Closes every non-null descriptor, including those already closed above;
                    // close errors are ignored so each one gets its turn.
                    if (null != inFileDescriptor) {
                        try {
                            inFileDescriptor.close();
                        } catch (IOException e0) {
                        }
                    }
                    if (null != inFileDescriptor1) {
                        try {
                            inFileDescriptor1.close();
                        } catch (IOException e0) {
                        }
                    }
                    if (null != inFileDescriptor2) {
                        try {
                            inFileDescriptor2.close();
                        } catch (IOException e0) {
                        }
                    }
                    if (null != outFileDescriptor) {
                        try {
                            outFileDescriptor.close();
                        } catch (IOException e0) {
                        }
                    }
                    if (null != outFileDescriptor2) {
                        try {
                            outFileDescriptor2.close();
                        } catch (IOException e0) {
                        }
                    }
                }
            } catch (Exception e) {
                // Any other exception, including one thrown while opening descriptors, ends the
                // run through onError.
                new StringBuilder("Decoder: ").append(e.toString());
                AppUtils.onStart();
                e.printStackTrace();
                callback.onError();
            }
            // Removes this run's callback from the static listener once the run is over.
            DecoderLogger.setListener(null);
        }
    }
}
