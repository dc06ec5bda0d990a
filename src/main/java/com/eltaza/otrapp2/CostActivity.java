/*
 * Shows the price tiers of one recording and carries out the action chosen for a tier: saving to
 * storage, playing or casting a stream, sending to a home server, an FTP push, or copying the
 * link. onCreate reads the recording and the action type from the intent. filterFormats then fills
 * the shared formats list, which FormatAdapter renders as one card per offer with one button row
 * per price tier. A tier button locks every control in formatViews and runs a header check on a
 * worker thread; its ErrorAdapter either reports an error and unlocks the controls, or acts on
 * that tier. Paths that start a stream, download or transfer flag the recording in EpgDatabase and
 * post an ItemHolder on the EventBus 100 ms later, and finished actions set result codes 1 to 6
 * that tell the caller which one ran. On newer Android versions a download without a usable folder
 * detours through the system folder picker, with the recording parked in a preference until
 * onActivityResult resumes it in handleDownloadResult.
 */
package com.eltaza.otrapp2;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.PurchaseEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.eltaza.otrapp2.database.epg.DownloadTable;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.holder.ItemHolder;
import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.http.HeaderErrorCheckTask;
import com.eltaza.otrapp2.http.FtpPushTask;
import com.eltaza.otrapp2.http.EpgHosterSender;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.callback.ErrorAdapter;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.http.callback.ReadyCallback;
import com.eltaza.otrapp2.pojo.CancelClickListener;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.MediaFormat;
import com.eltaza.otrapp2.pojo.PurchaseClickListener;
import com.eltaza.otrapp2.pojo.UserAccount;
import com.eltaza.otrapp2.pojo.VideoOffer;
import com.eltaza.otrapp2.services.Download;
import com.eltaza.otrapp2.services.DownloadManager2;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.Analytics;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.util.CastSessionListener;
import com.eltaza.otrapp2.util.ShakeDetector;
import com.eltaza.otrapp2.util.StreamServerManager;
import com.eltaza.otrapp2.media.ordering.ChannelOrderComparator;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * State lives in fields shared by onCreate, filterFormats and the adapter's click callbacks; the
 * callbacks capture the activity, so they act on whatever recording, downloadType and cast manager
 * onCreate set.
 */
public class CostActivity extends AppCompatActivity {
    /**
     * Parsed from the SHOW extra; a tier click writes that tier's hash, size, filename and URL
     * into this same object before acting, so the values of the last clicked tier are the ones
     * stored.
     */
    DownloadItem recording = null;
    /**
     * onCreate overwrites this DOWNLOAD default with the TYPE extra, which then decides what a
     * tier button does and whether the clipboard button is visible.
     */
    DownloadType downloadType = DownloadType.DOWNLOAD;
    /**
     * Taken from App in onCreate; when it is null or not connected, streaming goes to an external
     * player instead of a cast device.
     */
    com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager = null;
    /**
     * Made visible when a tier is clicked and hidden again on error responses and on most return
     * paths.
     */
    SmoothProgressBar progressBar;

    /**
     * Only its premium flag is read, to choose the happy-hour banner text and the amount appended
     * to discounted prices.
     */
    private UserAccount account;
    /**
     * The same list instance is handed to FormatAdapter, so filterFormats edits it in place and
     * then only has to notify the adapter.
     */
    private final List<VideoOffer> formats = new ArrayList<>();
    private FormatAdapter adapter;
    /**
     * Reruns filterFormats with disabled formats included; it is only made visible when every
     * listed offer was hidden by that filter.
     */
    private Button showAllButton = null;

    private TextView disabledFormatsView = null;
    /**
     * Read once in onCreate from AppUtils.isInQuietHours; it switches on the banner and the
     * struck-through queue prices, and is not rechecked while the screen stays open.
     */
    private boolean happyHour = false;

    /**
     * Requires a SHOW extra holding the recording as JSON; with no intent or no SHOW the activity
     * finishes at once and no layout is set. TYPE is cast directly to DownloadType, so callers
     * pass it alongside SHOW, and when it is absent the DOWNLOAD default is replaced by null.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays false unless SHOW is present; it gates both the layout setup and the early finish
        // below.
        boolean canStartActivity = false;
        if (getIntent() != null) {
            String show = getIntent().getStringExtra("SHOW");
            if (show != null) {
                canStartActivity = true;
                castManager = App.getCastManager(this);
                account = UserAccount.loadLastAccount(this);
                happyHour = AppUtils.isInQuietHours();
                recording = new DownloadItem();
                recording.fromJson(getIntent().getStringExtra("SHOW"));
                downloadType = (DownloadType) getIntent().getSerializableExtra("TYPE");
            }
        }
        if (canStartActivity) {
            setContentView(R.layout.activity_cost);
            // Premium and beginner accounts get different happy-hour texts, matching the two
            // different amounts the price buttons append for them.
            if (happyHour) {
                TextView happyHourView = (TextView) findViewById(R.id.happyhour);
                happyHourView.setVisibility(View.VISIBLE);
                if (account.isPremium()) {
                    happyHourView.setText(R.string.happy_hour_premium);
                } else {
                    happyHourView.setText(R.string.happy_hour_beginner);
                }
            }
            showAllButton = (Button) findViewById(R.id.show_all);
            disabledFormatsView = (TextView) findViewById(R.id.disabled_formats);
            // Show all rebuilds the list without the disabled-format filter. Because the button
            // only appears when the list is empty, the second pass starts from an empty list and
            // adds no duplicates.
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterFormats(false);
                }
            });

            TextView header = (TextView) findViewById(R.id.header);
            TextView title = (TextView) findViewById(R.id.title);
            // STREAMING gets its own header; DOWNLOAD, HOMELOAD and FTP all share the download
            // header.
            if (downloadType == DownloadType.STREAMING) {
                header.setText(R.string.streaming);
            } else {
                header.setText(R.string.download);
            }
            title.setText(recording.title);
            progressBar = (SmoothProgressBar) findViewById(R.id.progress);

            // The first fill uses noDisabled true, so offers in formats the user turned off are
            // hidden until show all is pressed.
            RecyclerView formatView = (RecyclerView) findViewById(R.id.formats);
            formatView.setHasFixedSize(false);
            formatView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new FormatAdapter(formats);
            formatView.setAdapter(adapter);
            filterFormats(true);

            // The battery prompt appears while show.battery.nag is true (the default) and the app
            // is not yet exempt from battery optimization. OK turns the flag off before asking for
            // the exemption, so the prompt does not return whatever the user decides; closing the
            // dialog any other way keeps the flag and it shows again next time.
            if (AppUtils.getBooleanPreference(this, "show.battery.nag", true)) {
                if (!AppUtils.isIgnoringBatteryOptimizations(this)) {
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.battery_optimization)
                            .setMessage(R.string.battery_optimization_request)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set this to false in any case.
                                    AppUtils.saveBooleanPreference(CostActivity.this, "show.battery.nag", false);
                                    AppUtils.requestIgnoreBatteryOptimizations(CostActivity.this);
                                }
                            })
                            .create().show();
                }
            }
        } else {
            // Without a recording there is nothing to price, so the screen closes before any view
            // is used.
            finish();
        }
    }

    /**
     * Appends offers from recording.methods that have at least one URL. In streaming mode an offer
     * whose first URL ends in .otrkey is left out. With noDisabled true, an offer whose
     * downloadFormat matches a MediaFormat marked disabled is counted instead of added. Example:
     * three offers, two in disabled formats and one without URLs, leave formats empty with cnt 2,
     * so the show-all button appears with the plural text for 2.
     */
    private void filterFormats(boolean noDisabled) {
        // Both hint views start hidden on every call and are shown again below only when the
        // filter hid everything.
        showAllButton.setVisibility(View.GONE);
        disabledFormatsView.setVisibility(View.GONE);
        List<MediaFormat> mediaFormats = new ArrayList<>();
        // The format settings are loaded fresh on each call, each entry carrying a name and an
        // enabled flag.
        MediaFormat.loadFormats(this, mediaFormats);
        int cnt = 0;

        // The label lets the inner format loop skip the whole offer as soon as a disabled match is
        // found.
        too:
        for (Map.Entry<String, VideoOffer> method : recording.methods.entrySet()) {
            if (method.getValue() != null) {
                VideoOffer video = method.getValue();
                List<VideoOffer.DownloadUrl> urlMethods = video.urlMethods;
                if (urlMethods != null && urlMethods.size() != 0) {
                    // Only the first URL decides the .otrkey check; the other tiers of the same
                    // offer are not inspected.
                    if (downloadType != DownloadType.STREAMING || !urlMethods.get(0).url.endsWith(".otrkey")) {
                        if (noDisabled) {
                            for (MediaFormat format : mediaFormats) {
                                if (format.formatName.equals(video.downloadFormat) && !format.enabled) {
                                    cnt++;
                                    continue too;
                                }
                            }
                        }
                        formats.add(method.getValue());
                    }
                }
            }
        }
        // Both conditions are needed: nothing was listed and at least one offer was hidden by the
        // format filter. Offers dropped for missing URLs or for .otrkey in streaming mode are not
        // counted in cnt.
        if (formats.size() == 0 && cnt > 0) {
            showAllButton.setVisibility(View.VISIBLE);
            disabledFormatsView.setVisibility(View.VISIBLE);
            disabledFormatsView.setText(getResources().getQuantityString(R.plurals.x_disabled_format, cnt, cnt));
        }
        // Sorting runs after all additions, so the adapter sees the final order with a single
        // notify.
        Collections.sort(formats, new ChannelOrderComparator(this));
        AppUtils.isLegacyModeEnabled();
        adapter.notifyDataSetChanged();
    }

    /**
     * Registering here and unregistering in onPause limits TextIconSpec snacks to the time the
     * screen is in front; the isRegistered check keeps a repeated resume from registering twice.
     * The tracker field &cd names this screen while it is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Cost Dialog");
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing &cd on pause keeps this screen's name off hits sent after it leaves the front.
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. When iconRes is positive, a single space is appended and
     * covered by an ImageSpan, so the icon takes that character's place ahead of the text; zero or
     * negative iconRes gives plain text. The snackbar is anchored on base_layout with the duration
     * given in the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSnack(@NonNull TextIconSpec spec) {
        SpannableStringBuilder span = new SpannableStringBuilder();
        if (spec.iconRes > 0) {
            span.append(" ");
            span.setSpan(new ImageSpan(this, spec.iconRes), span.length() - 1, span.length(), 0);
        }
        span.append(spec.text);
        Snackbar.make(findViewById(R.id.base_layout), span, spec.duration).show();
    }

    /**
     * Handle result for download.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        // Results without data are dropped before any request code is checked, so a cancelled
        // picker changes nothing.
        if (data != null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (data == null) {
            return;
        }
        // Request 10101 goes on with any result code as long as a URI came back; 10102 is the
        // picker started from the download path and also requires RESULT_OK.
        if (requestCode == 10101 && data.getDataString() != null) {
            CacheFiles.saveStorageTreeUri(this, data.getData());
            handleDownloadResult(data);
        } else if (requestCode == 10102 && data.getDataString() != null && resultCode == RESULT_OK) {
            CacheFiles.saveStorageTreeUri(this, data.getData());
            // From API 19 the tree grant is made persistable for read and write, so it outlives
            // this process. If taking it throws, the user sees a message but the pending download
            // still goes ahead with the returned URI.
            if (Build.VERSION.SDK_INT >= 19) {
                int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                try {
                    getContentResolver().takePersistableUriPermission(data.getData(), flags);
                } catch (SecurityException exception) {
                    AppUtils.postMessageWithDuration(this, R.string.error_no_permission, Snackbar.LENGTH_SHORT);
                }
            }
            // Both request codes end here with the same returned data.
            handleDownloadResult(data);
        }
    }

    /**
     * Resumes a download that was parked before the folder picker opened. The recording is read
     * back from the tempdlserialized preference, and the preference is emptied at once, before any
     * check. Without a filename, a method URL or a returned URI, nothing further happens.
     */
    private void handleDownloadResult(@NonNull Intent data) {
        final DownloadItem item = new DownloadItem();
        item.fromJson(AppUtils.getStringPreference(this, "tempdlserialized", null));
        AppUtils.saveStringPreference(this, "tempdlserialized", "");

        if (item.filename == null || item.methodUrl == null || data.getData() == null) {
            return;
        }

        // Provisional value; it is overwritten below with the created file's URI once the file
        // exists.
        item.savedTo2 = data.getDataString();

        final DocumentFile documentFolder = DocumentFile.fromTreeUri(this, data.getData());
        final DocumentFile documentFile;
        if (item.filename.endsWith(".otrkey")) {
            documentFile = documentFolder.createFile("application/otrkey", item.filename);
        } else {
            documentFile = documentFolder.createFile("video/*", item.filename);
        }
        // createFile returns null when the file cannot be made; the controls and progress bar are
        // then reset so another tier can be tried.
        if (documentFile == null) {
            for (View view : formatViews) {
                view.setEnabled(true);
            }
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }
        item.savedTo2 = documentFile.getUri().toString();
        // The download writes to the new document URI and is enqueued before the recording is
        // flagged in EpgDatabase.
        Download build = new Download.Builder(item, item.methodUrl).build();
        build.uri = documentFile.getUri();
        DownloadManager2.getInstance(this).enqueue(build);
        item.recording = true;
        EpgDatabase.setRecording(this, item, true);
        // The ItemHolder event is posted 100 ms later on this thread's looper, after the database
        // flag is written. setResult(2) reports an enqueued download, the same code the direct
        // download path returns.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           EventBus.getDefault().post(new ItemHolder(item));
                                                       }
                                                   }, 100
        );
        setResult(2);
        finish();
    }

    /**
     * Shown when the chosen tier came without a link. The Credit/Bad event is sent at once; the
     * purchase button's callback sends Credit/Purchase and opens the purchase page through an
     * ACTION_VIEW intent, and the negative button uses CancelClickListener.
     */
    private void showNotEnoughPoints() {
        App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Credit").setAction("Bad").setNewSession().build());
        ReadyCallback purchaseCallback = new ReadyCallback() {
            @Override
            public void onReady() {
                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Credit").setAction("Purchase").setNewSession().build());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.acme-media.example"));
                startActivity(intent);
            }
        };
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.information));
        builder.setMessage(R.string.not_enough_points);
        builder.setPositiveButton(R.string.purchase_gwp, new PurchaseClickListener(purchaseCallback));
        builder.setNegativeButton(R.string.cancel, new CancelClickListener());
        builder.create().show();
    }

    /**
     * Holds the four views of one offer card: title, size, the container that receives one row per
     * price tier, and the note shown when casting needs a conversion.
     */
    final class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView size;
        final LinearLayout prices;
        final TextView castComment;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.method);
            size = (TextView) itemView.findViewById(R.id.size);
            prices = (LinearLayout) itemView.findViewById(R.id.prices);
            castComment = (TextView) itemView.findViewById(R.id.cast_transcode_comment);
        }
    }

    /**
     * Renders the list it is given, which is the activity's formats list, so changes made by
     * filterFormats show after notifyDataSetChanged.
     */
    private final class FormatAdapter extends RecyclerView.Adapter {
        private final List<VideoOffer> formats;

        public FormatAdapter(List<VideoOffer> formats) {
            this.formats = formats;
        }

        @Override
        public int getItemCount() {
            int size = formats.size();
            return size;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_download_method, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Each bind rebuilds the card from scratch. prices is emptied first because tier rows are
         * appended rather than reused, so a recycled holder would otherwise keep the previous
         * offer's rows.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final VideoOffer method = formats.get(position);
            final Context context = itemHolder.itemView.getContext();
            itemHolder.prices.removeAllViews();
            itemHolder.prices.setTag(method);
            itemHolder.title.setText(method.niceName);
            // size is divided by 1024 and printed with two decimals, so 1536 shows as 1.50 MiB;
            // zero or negative sizes leave the field blank.
            if (method.size > 0) {
                itemHolder.size.setText(String.format(Locale.US, "%.2f MiB", method.size / 1024.f));
            } else {
                itemHolder.size.setText("");
            }

            // The cast note appears only when streaming to a connected cast device and the first
            // tier's URL is not an .mp4. That is the case in which the click handler routes a link
            // through StreamServerManager, although the handler checks the clicked tier's URL
            // rather than the first.
            if (downloadType == DownloadType.STREAMING && castManager != null && castManager.isConnected()) {
                if (!method.urlMethods.get(0).url.endsWith(".mp4")) {
                    itemHolder.castComment.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.castComment.setVisibility(View.GONE);
                }
            } else {
                itemHolder.castComment.setVisibility(View.GONE);
            }

            // Dividers are 2 px high and full width with 16 px side margins, in white at alpha 40
            // of 255. The first tier gets none, so n tiers produce n - 1 dividers.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            params.setMargins(16, 0, 16, 0);
            boolean first = true;
            for (final VideoOffer.DownloadUrl urlMethod : method.urlMethods) {
                if (first) {
                    first = false;
                } else {
                    View divider = new View(context);
                    divider.setBackgroundColor(Color.argb(40, 255, 255, 255));
                    itemHolder.prices.addView(divider, params);
                }

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With attachToRoot true, inflate returns the prices container itself rather than
                // the new row. The lookups below therefore search every row added so far, and they
                // find the new row only because each wired control is given a different id
                // afterwards.
                ViewGroup row = (ViewGroup) inflater.inflate(R.layout.component_2button, itemHolder.prices, true);

                Button button = (Button) row.findViewById(R.id.left_button);
                // The icon shows the action: play for streaming, a download arrow for the other
                // three types.
                if (downloadType == DownloadType.STREAMING) {
                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_white_24dp, 0, 0, 0);
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download_white_24dp, 0, 0, 0);
                }
                // A click locks every collected tier control and shows the progress bar, then runs
                // HeaderErrorCheckTask on a new thread with the tier URL; the outcome arrives
                // through the ErrorAdapter below.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (View view : formatViews) {
                            view.setEnabled(false);
                        }
                        progressBar.setVisibility(View.VISIBLE);
                        OtrApiClient client = OtrApiClient.getInstance(CostActivity.this);
                        String connectString = urlMethod.url;
                        ErrorAdapter adapter = new ErrorAdapter() {
                            @Override
                            public void handleErrorResponse(int code, String message) {
                                if (code == 3) {
                                    AppUtils.v();
                                    new Thread(new HeaderErrorCheckTask(client, connectString, this)).start();
                                    return;
                                }
                                if (code == 24) {
                                    AppUtils.postMessageTimed(CostActivity.this, R.string.premium_download, 8000);
                                } else if (code == 803) {
                                    AppUtils.postMessageTimed(CostActivity.this, R.string.no_prio_dl, 8000);
                                } else if (code == 901) {
                                    AppUtils.postMessageTimed(CostActivity.this, R.string.no_flatrate, 8000);
                                } else {
                                    AppUtils.v();
                                    AppUtils.postMessageTimed(message, 8000);
                                }
                                for (View view : formatViews) {
                                    view.setEnabled(true);
                                }
                                progressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void handleFailure() {
                                AppSettings settings = AppSettings.getInstance(CostActivity.this).load();

                                String streamUrl = urlMethod.url;
                                final DownloadItem recording = CostActivity.this.recording;

                                AppUtils.v();
                                AppUtils.v();
                                new StringBuilder("V::method=").append(method);
                                AppUtils.v();
                                new StringBuilder("V::urlMethod=").append(urlMethod);
                                AppUtils.v();
                                new StringBuilder("V::cost=").append(urlMethod.cost);
                                AppUtils.v();
                                AppUtils.v();

                                // Index of the chosen price tier, reported as Free, Priority or Paid
                                int costNum = 0;
                                // Identity search over the first three tiers: clicking the second
                                // tier gives costNum 1 and reports Priority, and a tier that is
                                // not among the first three leaves costNum at 3, which reports
                                // Paid.
                                for (; costNum < 3; costNum++) {
                                    if (method.urlMethods.get(costNum) == urlMethod) {
                                        break;
                                    }
                                }
                                String costString = costNum == 0 ? "Free" : costNum == 1 ? "Priority" : "Paid";
                                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Formats").setAction(method.downloadFormat).setNewSession().build());
                                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Cost").setAction(costString).setNewSession().build());

                                // These fields are written before the link check, so they stay on
                                // the shared recording even when the not-enough-points dialog
                                // follows.
                                recording.hash2 = method.hash;
                                recording.filesize2 = method.size;
                                recording.filename = method.filename;

                                // A tier the account cannot pay comes without a link (the parser gives "").
                                if (!TextUtils.isEmpty(streamUrl)) {
                                    recording.methodUrl = streamUrl;
                                    recording.progressPercent2 = 0f;

                                    // Analytics
                                    {
                                        // The transaction id is the MD5 hex of the account email
                                        // followed by the EPG id, so the same account buying the
                                        // same recording again gives the same id.
                                        String transactionId = AppUtils.md5Hex(settings.getEmail() + recording.epgId);
                                        Analytics analytics = Analytics.getInstance(getApplicationContext());
                                        // Every report divides amount by 100: an amount of 150 is
                                        // sent as 1.5, and the purchase event names EUR as its
                                        // currency.
                                        com.google.android.gms.analytics.ecommerce.Product product = new com.google.android.gms.analytics.ecommerce.Product()
                                                .setId(String.valueOf(recording.epgId)).setName(recording.title).setCategory(recording.genre)
                                                .setVariant(urlMethod.title).setPrice(urlMethod.cost.amount.doubleValue() / 100.0);
                                        com.google.android.gms.analytics.ecommerce.ProductAction productAction = new com.google.android.gms.analytics.ecommerce.ProductAction("purchase")
                                                .setTransactionId(transactionId).setTransactionAffiliation("Acme Media").setTransactionRevenue(urlMethod.cost.amount.doubleValue() / 100.0);
                                        HitBuilders.ScreenViewBuilder hit = new HitBuilders.ScreenViewBuilder().addProduct(product);
                                        hit.setProductAction(productAction);
                                        analytics.tracker.send(hit.build());
                                        analytics.answers.logPurchase(new PurchaseEvent()
                                                .putItemPrice(BigDecimal.valueOf(urlMethod.cost.amount.doubleValue() / 100.0))
                                                .putCurrency(Currency.getInstance("EUR")).putItemName(recording.title)
                                                .putItemType(recording.genre).putItemId(String.valueOf(recording.epgId))
                                                .putSuccess(true));
                                        // Firebase Analytics
                                        Bundle bundle = new Bundle();
                                        bundle.putString("content", recording.title);
                                        bundle.putString("content_type", recording.genre);
                                        bundle.putString("item_id", String.valueOf(recording.epgId));
                                        bundle.putString("item_name", recording.title);
                                        bundle.putString("item_category", recording.genre);
                                        bundle.putString("price", BigDecimal.valueOf(urlMethod.cost.amount.doubleValue() / 100.0).toPlainString());
                                        bundle.putString("transaction_id", transactionId);
                                        analytics.firebase.logEvent("ecommerce_purchase", bundle);
                                    }

                                    // DOWNLOAD and STREAMING share this branch, and the cached
                                    // GetRecorded entry is dropped before either one runs.
                                    if (downloadType == DownloadType.DOWNLOAD || downloadType == DownloadType.STREAMING) {
                                        CacheStore.getInstance(CostActivity.this).delete("GetRecorded");
                                        if (downloadType == DownloadType.STREAMING) {
                                            // With a connected cast device the recording is
                                            // flagged and announced before the stream is prepared,
                                            // so it stays marked even when the method returns
                                            // early below.
                                            if (castManager != null && castManager.isConnected()) {
                                                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Download Method").setAction("Chromecast").setNewSession().build());
                                                recording.recording = true;
                                                EpgDatabase.setRecording(CostActivity.this, recording, true);
                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        EventBus.getDefault().post(new ItemHolder(recording));
                                                                                                    }
                                                                                                }, 100
                                                );
                                                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Play").setAction("Chromecast").setNewSession().build());
                                                AppUtils.d();
                                                // Links that are not .mp4 are replaced by the URL
                                                // that StreamServerManager.startStream returns.
                                                // Without ffmpeg installed, a CastSessionListener
                                                // for the manager's server is attached and the
                                                // method returns with the controls unlocked, without
                                                // casting, setting a result or finishing.
                                                if (!streamUrl.endsWith(".mp4")) {
                                                    StreamServerManager manager = StreamServerManager.getInstance(CostActivity.this);
                                                    streamUrl = manager.startStream(streamUrl);
                                                    AppUtils.d();
                                                    if (!StreamServerManager.isFfmpegInstalled(CostActivity.this)) {
                                                        castManager.addVideoCastConsumer(new CastSessionListener(manager.server));
                                                        for (View view : formatViews) {
                                                            view.setEnabled(true);
                                                        }
                                                        progressBar.setVisibility(View.INVISIBLE);
                                                        return;
                                                    }
                                                }
                                                // castRecording receives the link, rewritten above
                                                // when it was not an .mp4; result 4 reports a cast.
                                                ShakeDetector.castRecording(CostActivity.this, streamUrl, recording);
                                                setResult(4);
                                                finish();
                                            } else {
                                                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Download Method").setAction("Stream").setNewSession().build());
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                Uri uri = Uri.parse(streamUrl);
                                                i.setDataAndType(uri, "video/*");
                                                try {
                                                    startActivity(i);
                                                } catch (ActivityNotFoundException e) {
                                                    // No installed app plays this link.
                                                }
                                                recording.recording = true;
                                                EpgDatabase.setRecording(CostActivity.this, recording, true);
                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        EventBus.getDefault().post(new ItemHolder(recording));
                                                                                                    }
                                                                                                }, 100
                                                );
                                                setResult(3);
                                                finish();
                                            }
                                        } else if (!isFinishing() && recording.methodUrl != null && recording.filename != null) {
                                            AppUtils.v();
                                            // Without storage write permission the request is
                                            // raised with code 110 and the click ends with the
                                            // controls unlocked; the user presses the tier again
                                            // after granting it.
                                            if (ContextCompat.checkSelfPermission(CostActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                AppUtils.v();
                                                ActivityCompat.requestPermissions(CostActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                                                for (View view : formatViews) {
                                                    view.setEnabled(true);
                                                }
                                                progressBar.setVisibility(View.INVISIBLE);
                                                return;
                                            }

                                            App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Download Method").setAction("Download").setNewSession().build());
                                            // One download per EPG id: if one already exists,
                                            // download_exists is shown and nothing is enqueued.
                                            if (DownloadTable.hasDownloadForEpg(CostActivity.this, recording.epgId)) {
                                                AppUtils.postMessageTimed(CostActivity.this, R.string.download_exists, Snackbar.LENGTH_LONG);
                                                for (View view : formatViews) {
                                                    view.setEnabled(true);
                                                }
                                                progressBar.setVisibility(View.INVISIBLE);
                                                return;
                                            }
                                            final Download download = new Download.Builder(recording, recording.methodUrl).build();

                                            Uri safe = null;
                                            // The target folder comes from STORAGE_TREE6, falling
                                            // back to the downloadFolder setting; either may be
                                            // null, which each API-level branch below handles its
                                            // own way.
                                            String tree6 = AppUtils.getStringPreference(CostActivity.this, "STORAGE_TREE6", AppSettings.getInstance(CostActivity.this).downloadFolder);
                                            AppUtils.d();
                                            Uri saveto = tree6 == null ? null : Uri.parse(tree6);
                                            // Before Lollipop a plain file path is used. When
                                            // nothing is saved, the folder otr under external
                                            // storage is used and created if absent, and the file
                                            // URI is that folder plus the filename. If the folder
                                            // cannot be made, safe stays null and the failure
                                            // message below appears.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                                if (saveto == null) {
                                                    File parent = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "otr");
                                                    if (parent.exists() || parent.mkdirs()) {
                                                        saveto = Uri.fromFile(parent);
                                                    }
                                                }
                                                if (saveto != null) {
                                                    safe = saveto.buildUpon().appendPath(recording.filename).build();
                                                }
                                            } else {
                                                // From Lollipop on, a document tree with a persisted
                                                // permission is needed. Otherwise the recording is
                                                // serialized to tempdlserialized and the folder
                                                // picker opens with request 10102, whose result
                                                // continues in onActivityResult and
                                                // handleDownloadResult. This return leaves the
                                                // controls locked and the progress bar visible while
                                                // the picker is open.
                                                if (saveto == null || !AppUtils.hasPersistedUriPermission(CostActivity.this, saveto)) {
                                                    // Show picker
                                                    AppUtils.saveStringPreference(CostActivity.this, "tempdlserialized", recording.toJson());
                                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    try {
                                                        startActivityForResult(intent, 10102);
                                                    } catch (ActivityNotFoundException e) {
                                                        AppUtils.postMessageWithDuration(getString(R.string.error_x, e.getMessage()), Snackbar.LENGTH_SHORT);
                                                    }
                                                    return;
                                                } else {
                                                    // With a usable tree the file is created directly,
                                                    // by the same MIME rule as in handleDownloadResult;
                                                    // a null file shows failed_io and unlocks the
                                                    // controls.
                                                    final DocumentFile documentFolder = DocumentFile.fromTreeUri(CostActivity.this, saveto);
                                                    final DocumentFile documentFile;
                                                    if (recording.filename.endsWith(".otrkey")) {
                                                        documentFile = documentFolder.createFile("application/otrkey", recording.filename);
                                                    } else {
                                                        documentFile = documentFolder.createFile("video/*", recording.filename);
                                                    }
                                                    if (documentFile == null) {
                                                        AppUtils.postMessageTimed(CostActivity.this, R.string.failed_io, Snackbar.LENGTH_LONG);
                                                        for (View view : formatViews) {
                                                            view.setEnabled(true);
                                                        }
                                                        progressBar.setVisibility(View.INVISIBLE);
                                                        return;
                                                    }
                                                    recording.savedTo2 = documentFile.getUri().toString();
                                                    safe = documentFile.getUri();
                                                }
                                            }

                                            // safe is null only on the pre-Lollipop path when no
                                            // folder could be resolved; the newer path has either
                                            // returned or set it from the created file.
                                            if (safe == null) {
                                                AppUtils.postMessageTimed(CostActivity.this, R.string.failed_io, Snackbar.LENGTH_LONG);
                                                return;
                                            }

                                            // The steps run in this order: the URI is set on the
                                            // download and on the recording, the recording is
                                            // flagged in EpgDatabase, the ItemHolder event is
                                            // scheduled, and only then is the download enqueued.
                                            // Result 2 closes the screen.
                                            recording.savedTo2 = safe.toString();
                                            download.uri = safe;

                                            recording.recording = true;
                                            EpgDatabase.setRecording(CostActivity.this, recording, true);
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    EventBus.getDefault().post(new ItemHolder(recording));
                                                                                                }
                                                                                            }, 100
                                            );
                                            DownloadManager2.getInstance(CostActivity.this).enqueue(download);
                                            setResult(2);
                                            finish();
                                        }
                                    } else if (downloadType == DownloadType.HOMELOAD) {
                                        App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Download Method").setAction("Homeload").setNewSession().build());
                                        OtrApiClient client = OtrApiClient.getInstance(CostActivity.this);
                                        ProgressAdapter progressAdapter = new ProgressAdapter() {
                                            @Override
                                            public void onStartUi() {
                                                AppUtils.d();
                                                recording.recording = true;
                                                EpgDatabase.setRecording(CostActivity.this, recording, true);
                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        EventBus.getDefault().post(new ItemHolder(recording));
                                                                                                    }
                                                                                                }, 100
                                                );
                                                recording.homeloading = true;
                                                setResult(5);
                                                AppUtils.postMessageTimed(CostActivity.this, R.string.homeload_success, Snackbar.LENGTH_SHORT);
                                                EpgDatabase.saveRecording(CostActivity.this, recording);
                                            }

                                            @Override
                                            public void onProgressUi(int code) {
                                                AppUtils.d();
                                                AppUtils.postMessageTimed(CostActivity.this, R.string.homeload_failed, Snackbar.LENGTH_LONG);
                                            }

                                            @Override
                                            public void onFinishedUi() {
                                                finish();
                                            }
                                        };
                                        new Thread(new EpgHosterSender(client, new DownloadItem[]{recording}, progressAdapter)).start();
                                    } else if (downloadType == DownloadType.FTP) {
                                        if (recording.filename != null) {
                                            App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Download Method").setAction("FTP").setNewSession().build());
                                            OtrApiClient client = OtrApiClient.getInstance(CostActivity.this);
                                            final String filename = recording.filename;
                                            ProgressAdapter progressAdapter = new ProgressAdapter() {
                                                @Override
                                                public void onStartUi() {
                                                    if (!isFinishing()) {
                                                        recording.recording = true;
                                                        EpgDatabase.setRecording(CostActivity.this, recording, true);
                                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                EventBus.getDefault().post(new ItemHolder(recording));
                                                                                                            }
                                                                                                        }, 100
                                                        );
                                                        setResult(6);
                                                        AppUtils.showAlertDialogRes(CostActivity.this, R.string.information, R.string.ftp_success);
                                                    }
                                                }

                                                @Override
                                                public void onProgressUi(int code) {
                                                    if (!isFinishing()) {
                                                        String msg = getString(R.string.ftp_failed) + "\n\n";
                                                        switch (code) {
                                                            case 1:
                                                                msg += "Verdoppelt";
                                                                break;
                                                            case 3:
                                                                msg += "Fehler";
                                                                break;
                                                            default:
                                                                msg += "N/A";
                                                                break;
                                                        }
                                                        AppUtils.showAlertDialog(CostActivity.this, R.string.information, msg);
                                                    }
                                                }

                                                @Override
                                                public void onFinishedUi() {
                                                }
                                            };
                                            new Thread(new FtpPushTask(client, filename, progressAdapter)).start();
                                        }
                                    }
                                } else {
                                    showNotEnoughPoints();
                                }
                                // Reached by every branch that did not return, including those
                                // that already called finish, so the controls work again whenever
                                // the screen remains.
                                for (View view : formatViews) {
                                    view.setEnabled(true);
                                }
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        };
                        // The first check runs off the main thread; connectString is the tier URL,
                        // used both for this run and for any code-3 retry.
                        new Thread(new HeaderErrorCheckTask(client, connectString, adapter)).start();
                    }
                });
                // Changing the id after wiring hides this button from the next row's left_button
                // lookup, so the button from each inflation is set up exactly once.
                button.setId(android.R.id.button1);
                // A tier with a positive amount shows its title and price; an amount of zero or
                // below shows the mirror download label instead.
                if (urlMethod.cost.amount.signum() > 0) {
                    String costString = urlMethod.cost.toString();
                    // During happy hour, a tier whose lowercase title contains warteschlange gets
                    // a second amount appended: 0 for premium accounts and 2 for others. The text
                    // is upper-cased, and only the original price is struck through and coloured
                    // with the accent. For example, an original cost string of 5 characters found
                    // at index 12 gets spans from 12 to 17, which leaves the appended amount
                    // plain.
                    if (happyHour && urlMethod.title.toLowerCase().contains("warteschlange")) {
                        int costLen = costString.length();
                        if (account.isPremium()) {
                            costString += " 0";
                        } else {
                            costString += " 2";
                        }
                        button.setAllCaps(false);
                        String txt = getString(R.string.x_url_y_cent, urlMethod.title, costString).toUpperCase();
                        SpannableString span = new SpannableString(txt);
                        int startIndex = txt.indexOf(costString);
                        int endIndex = startIndex + costLen;
                        new StringBuilder("START INDEX=").append(startIndex).append(" END INDEX=").append(endIndex);
                        AppUtils.d();
                        new StringBuilder("cost originalLength=").append(costLen).append(" newLength=").append(costString.length());
                        AppUtils.d();
                        span.setSpan(new StrikethroughSpan(), startIndex, endIndex, 0);
                        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(CostActivity.this, R.color.colorAccent)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        button.setText(span);
                    } else {
                        String txt = getString(R.string.x_url_y_cent, urlMethod.title, costString);
                        button.setText(txt);
                    }
                } else {
                    button.setText(R.string.mirror_download);
                }

                ImageView clip = (ImageView) row.findViewById(R.id.right_button);
                // The clipboard control exists in every row but is hidden unless the type is
                // DOWNLOAD; its listener is attached either way.
                if (downloadType != DownloadType.DOWNLOAD) {
                    // Just hide it.
                    clip.setVisibility(View.GONE);
                }
                clip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Download Method").setAction("Clipboard").setNewSession().build());
                        String clipTitle = "Acme: " + recording.title;
                        String[] mimeTypes = new String[]{ClipDescription.MIMETYPE_TEXT_URILIST};
                        // The tier URL goes to the clipboard as a "text/uri-list" item titled with the
                        // recording name; result 1 closes the dialog.
                        ClipData clip = new ClipData(clipTitle, mimeTypes, new ClipData.Item(Uri.parse(urlMethod.url)));
                        ClipboardManager service = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        service.setPrimaryClip(clip);
                        setResult(1);
                        finish();
                    }
                });
                // Same id change as for the left button, so the next row's right_button lookup
                // finds the newly inflated view.
                clip.setId(android.R.id.button2);
                // Every tier button and clipboard control is collected here so that a click can
                // lock all of them together; entries are added on every bind.
                formatViews.add(button);
                formatViews.add(clip);
            }
        }
    }

    /**
     * Shared by the adapter and all click paths to lock and unlock the tier controls together. It
     * is declared after the adapter but initialized when the activity is constructed, before
     * onCreate runs.
     */
    final List<View> formatViews = new ArrayList<>();

    /**
     * Chooses what a tier button does: DOWNLOAD saves to storage and also shows the clipboard
     * control, HOMELOAD hands the recording to EpgHosterSender, FTP hands its filename to
     * FtpPushTask, and STREAMING plays the link or casts it.
     */
    public enum DownloadType {
        DOWNLOAD,
        HOMELOAD,
        FTP,
        STREAMING
    }
}
