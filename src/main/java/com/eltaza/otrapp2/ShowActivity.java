/*
 * Shows one programme guide entry on a detail screen: a screenshot header, station, start time,
 * runtime, description and a toolbar whose entries depend on whether the show is upcoming, running
 * or over. handleExtras picks where the show comes from: a JSON extra, the local EPG database, a
 * fetch, or an XML stream parsed on a worker thread. initUi then binds it on the main thread. For
 * past shows an api call adds the download offers, and menu taps lead through startTransfer,
 * prepareTransfer and openCostActivity to the cost screen, whose result comes back in
 * onActivityResult. EventBus delivers progress and errors between onResume and onPause, while
 * resumed and canCommit keep dialogs and screen changes from starting after state is saved.
 */
package com.eltaza.otrapp2;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.eltaza.otrapp2.holder.IntStringPair;
import com.eltaza.otrapp2.holder.ItemHolder;
import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.holder.service.ServiceRange;
import com.eltaza.otrapp2.holder.service.ServiceTask;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.callback.MessageCallbackAdapter;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.media.ordering.ChannelOrderComparator;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.MediaFormat;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.pojo.UserAccount;
import com.eltaza.otrapp2.pojo.VideoOffer;
import com.eltaza.otrapp2.services.Download;
import com.eltaza.otrapp2.services.DownloadManager2;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.Analytics;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.views.transition.ShowSharedElementCallback;
import com.eltaza.otrapp2.views.transition.RevealTransition;
import com.eltaza.otrapp2.views.transition.ScaleTransition;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles its own toolbar menu: onCreate registers this activity with setOnMenuItemClickListener,
 * so onMenuItemClick receives every tap on the show menu.
 */
public class ShowActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

	/**
	 * Screen density, used to scale the header animations.
	 */
	static float screenDensity = 1f;

	/**
	 * Static, so a single flag is shared by every ShowActivity instance. onResume and
	 * onRestoreInstanceState set it, onPause and onSaveInstanceState clear it. The info dialogs,
	 * the low-memory prompt, the ftp and homeload cost screens and the duplicate-recording
	 * snackbar start only while it is true.
	 */
	static final AtomicBoolean resumed = new AtomicBoolean(true);

	/**
	 * The show bound to this screen. It stays null until handleExtras or a background load sets
	 * it; onMenuItemClick, initUi and both progress handlers do nothing while it is null.
	 */
	DownloadItem show = null;
	/**
	 * Holds the "mParams" map passed with a JSON show, or an empty map for shows read from the
	 * database. bindShow prefers its "textDescription" entry over the show's own text.
	 */
	private HashMap<String, String> params = null;
	/**
	 * Every use checks for null. initUi keeps the cast entry for past shows only while it reports
	 * a connection, and onResume and onPause adjust its UI counter in pairs.
	 */
	private VideoCastManager castManager = null;

	private TextView footerView = null;
	private TextView stationView = null;
	TextView filesizeView = null;
	private TextView startAtView = null;
	private TextView runtimeView = null;
	TextView descriptionView = null;
	private TextView genreView = null;
	private TextView ratingView = null;

	Toolbar toolbar = null;
	ImageView screenshotView = null;
	RelativeLayout headerFrame = null;
	private ProgressBar progressBar = null;
	/**
	 * Indeterminate bar shown while api requests are counted in activeRequests.
	 */
	SmoothProgressBar apiProgressBar = null;

	/**
	 * Cleared once the instance state has been saved; guards the back animation and starting the cost dialog.
	 */
	boolean canCommit = true;

	/**
	 * Number of running API requests; the api progress bar is hidden again when it drops to zero.
	 */
	final AtomicInteger activeRequests = new AtomicInteger(0);

	/**
	 * Loads the screenshots of this screen over the api client's connection; built on first use
	 * and shut down in onDestroy.
	 */
	private Picasso picasso = null;

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestFeature has to come before the content view is set, which setContentView does
		// further down, so the transition setup runs first in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

			Window w = getWindow();
			Transition fade = new Fade();
			// The status and navigation bar backgrounds are excluded so they stay in place while
			// the rest of the window fades in.
			fade.excludeTarget(android.R.id.navigationBarBackground, true);
			fade.excludeTarget(android.R.id.statusBarBackground, true);
			w.setEnterTransition(fade);

			w = getWindow();
			// Scaling, bounds change and circular reveal run together on the list row and the view
			// whose transition name is "title_view", combining into one move into this screen's
			// header.
			TransitionSet transitionSet = new TransitionSet();
			transitionSet.setOrdering( TransitionSet.ORDERING_TOGETHER );
			Transition scale = new ScaleTransition();
			scale.addTarget(R.id.row_item);
			scale.addTarget("title_view");
			transitionSet.addTransition(scale);

			Transition changeBounds = new ChangeBounds();
			changeBounds.addTarget(R.id.row_item);
			changeBounds.addTarget("title_view");
			transitionSet.addTransition(changeBounds);

			Transition circReveal = new RevealTransition();
			circReveal.addTarget(R.id.row_item);
			circReveal.addTarget("title_view");
			transitionSet.addTransition(circReveal);

			w.setSharedElementEnterTransition(transitionSet);

			setEnterSharedElementCallback(new ShowSharedElementCallback(this));
		}

		super.onCreate(savedInstanceState);

		AppSettings settings = AppSettings.getInstance(getApplicationContext()).load();

		if (show != null) {
			String transactionId = AppUtils.md5Hex(settings.getEmail() + show.epgId);
			Analytics analytics = Analytics.getInstance(getApplicationContext());
			EpgEntry entry = show;
			com.google.android.gms.analytics.ecommerce.Product product = new com.google.android.gms.analytics.ecommerce.Product()
					.setId(String.valueOf(entry.epgId)).setName(entry.title).setCategory(entry.genre);
			com.google.android.gms.analytics.ecommerce.ProductAction productAction = new com.google.android.gms.analytics.ecommerce.ProductAction("detail")
					.setTransactionId(transactionId).setTransactionAffiliation("Example Media");
			HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder()
					.addImpression(product, "Show Activity").addProduct(product);
			hitBuilder.setProductAction(productAction);
			HitBuilders.ScreenViewBuilder screenViewBuilder = hitBuilder;
			analytics.tracker.send(screenViewBuilder.build());
			analytics.answers.logContentView(new ContentViewEvent().putContentName(entry.title).putContentType(entry.genre)
					.putContentId(String.valueOf(entry.epgId)));
			Bundle itemBundle = new Bundle();
			itemBundle.putString("content", entry.title);
			itemBundle.putString("content_type", entry.genre);
			itemBundle.putString("item_id", String.valueOf(entry.epgId));
			itemBundle.putString("item_name", entry.title);
			itemBundle.putString("item_category", entry.genre);
			itemBundle.putString("transaction_id", transactionId);
			analytics.firebase.logEvent("view_item", itemBundle);
		}

		castManager = App.getCastManager(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// setStatusBarColor only takes effect while the window draws the system bar
			// backgrounds, so the flag is added first.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryAccent));
		}

		setContentView(R.layout.activity_show);

		// Kept in the static field so the header and back animations can turn their dp values, 50
		// and 100, into pixels.
		screenDensity = getResources().getDisplayMetrics().density;

		footerView = (TextView) findViewById(R.id.footer);
		ratingView = (TextView) findViewById(R.id.imdbRating);
		genreView = (TextView) findViewById(R.id.imdbGenre);
		stationView = (TextView) findViewById(R.id.station);
		filesizeView = (TextView) findViewById(R.id.filesize);
		startAtView = (TextView) findViewById(R.id.start_at);
		runtimeView = (TextView) findViewById(R.id.runtime);
		descriptionView = (TextView) findViewById(R.id.description);
		toolbar = (Toolbar) findViewById(R.id.show_toolbar);
		screenshotView = (ImageView) findViewById(R.id.screenshot);
		headerFrame = (RelativeLayout) findViewById(R.id.header_frame);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		apiProgressBar = (SmoothProgressBar) findViewById(R.id.api_progress);

		// The menu is inflated before handleExtras runs, so initUi and setupFutureMenu can find
		// its items; in the other order findItem would return null.
		toolbar.inflateMenu(R.menu.show);
		toolbar.setOnMenuItemClickListener(this);

		// getExtras returns null for an intent without extras; handleExtras then closes the
		// screen.
		Bundle extras = getIntent().getExtras();
		handleExtras(extras);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// handleExtras reads EPG_ID, TITLE, STATION and START_TIME from getIntent().
		setIntent(intent);

		// The new intent replaces the current one, so handleExtras loads the show afresh and
		// initUi rebinds the same views and menu.
		Bundle extras = intent.getExtras();
		handleExtras(extras);
	}

	/**
	 * Process message extras this Activity receives.
	 * @param extras    extras processed as intent
	 */
	private void handleExtras(Bundle extras) {
		// Chooses the source of the show: an "mShow" JSON extra, an "mEpgId" looked up locally or
		// fetched, or EPG_ID and TITLE extras read from the current intent. A null bundle closes
		// the screen.
		if (extras != null) {
			if (extras.containsKey("mShow")) {
				show = new DownloadItem();
				String s = extras.getString("mShow");
				// A key that is present with a null value is rejected with
				// IllegalArgumentException, which ends onCreate or onNewIntent.
				if (s == null) {
					throw new IllegalArgumentException("Requires valid Show to be passed.");
				}
				// The show is read from its JSON form, and params takes the "mParams" entry. When
				// that entry is missing, params stays null and bindShow falls back to the show's
				// own description.
				show.fromJson(s);
				//noinspection unchecked
				params = (HashMap<String, String>) extras.getSerializable("mParams");
			}

			if (extras.containsKey("mEpgId")) {
				// getByIds takes an array, so the single id is wrapped. An empty result means the
				// entry is not stored locally yet.
				final List<EpgEntry> shows = EpgDatabase.getByIds(this, new Long[]{extras.getLong("mEpgId")});
				if (shows.size() == 0) {
					// not in the local database yet, fetch it first
					EpgDatabase.fetchEpgByIds(this, new EpgDatabase.EmptyCallback() {
						@Override
						public void onStart() {
							// The callback reads the database again after the fetch. If the entry
							// is still missing, show is left as it was and initUi is never called.
							List<EpgEntry> s = EpgDatabase.getByIds(getApplicationContext(), new Long[]{extras.getLong("mEpgId")});
							if (s.size()>0) {
								show = new DownloadItem();
								// The stored entry is copied into a DownloadItem through its JSON
								// form, since the screen works on a DownloadItem.
								show.fromJson(s.get(0).toJson());

								params = new HashMap<>();
								// Posting to the main looper keeps initUi, which touches views, on
								// the UI thread, whatever thread runs this callback.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										initUi();
									}
								});
							}
						}
					}, extras.getLong("mEpgId"));

				} else {
					show = new DownloadItem();
					show.fromJson(shows.get(0).toJson());

					params = new HashMap<>();
					initUi();
				}

			} else if (getIntent().hasExtra("EPG_ID") || getIntent().hasExtra("TITLE")) {
				// -1 marks a missing EPG_ID. An intent with only TITLE takes the station and
				// start-time lookup further down.
				long epgid = getIntent().getLongExtra("EPG_ID", -1);

				if (epgid > -1) {
					final EpgEntry epg = EpgDatabase.getById(this, epgid);
					if (epg == null) {
						// The entry is read from the network on a worker thread, with the fields of
						// a local copy filled one element at a time. The copy is handed to the show
						// field and initUi on the main thread, so a menu tap meanwhile finds no
						// half-filled show. Without a reply the screen closes, as when nothing is
						// found.
						new Thread(new Runnable() {
							@Override
							public void run() {
								final DownloadItem show = new DownloadItem();
								// A null stream means there is no reply. The screen then closes on
								// the UI thread, and nothing is parsed.
								InputStream epgStream = OtrApiClient.getInstance(getApplicationContext()).openEpgStream(epgid);
								if (epgStream == null) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											finish();
										}
									});
									return;
								}
								try {
									XmlPullParser parser = Xml.newPullParser();
									// With namespaces off, getName returns the plain tag names
									// that are compared below.
									parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
									parser.setInput(epgStream, null);
									long begin = 0;
									long end = 0;
									int eventType;
									int i = 0;
									// Flat scan: each start tag is paired with the first TEXT or
									// END_TAG event after it. For <TITLE>News</TITLE> the text
									// "News" is taken. For an empty <TEXT/> the END_TAG has null
									// text, and the isEmpty check skips it.
									while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
										if(eventType != XmlPullParser.START_TAG) {
											continue;
										}
										String element = parser.getName();
										do {
											eventType = parser.next();
										} while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.TEXT);

										++i;
										new StringBuilder().append(i).append("Parser: ").append(eventType)
												.append(" ").append(element).append(" -> ").append(parser.getText());
										AppUtils.onStart();

										if (TextUtils.isEmpty(parser.getText())) {
											continue;
										}

										// Tags not named here, including container elements, are
										// ignored, so their whitespace text never reaches a field.
										if ("ID".equals(element)) {
											show.epgId = Long.parseLong(parser.getText());
										} else if ("BEGIN".equals(element)) {
											// BEGIN and END are kept in locals and combined into
											// DateTimes only after the loop has finished.
											begin = Long.parseLong(parser.getText());
										} else if ("END".equals(element)) {
											end = Long.parseLong(parser.getText());
										} else if ("DURATION".equals(element)) {
											show.duration = parser.getText();
										} else if ("STATION".equals(element)) {
											show.stationName = parser.getText();
											show.setStation(new Station(parser.getText()));
										} else if ("TITLE".equals(element)) {
											show.title = parser.getText();
										} else if ("TYP".equals(element)) {
											show.genre = parser.getText();
										} else if ("TEXT".equals(element)) {
											show.textDescription = parser.getText();
										} else if ("HIGHLIGHT".equals(element)) {
											show.highlight = Integer.parseInt(parser.getText());
										} else if ("WEEKDAY".equals(element)) {
											show.weekday = parser.getText();
										} else if ("WDH".equals(element)) {
											show.weekdayHd = Integer.parseInt(parser.getText());
										} else if ("PROGRAMINGS".equals(element)) {
											show.programmings = Integer.parseInt(parser.getText());
										} else if ("DOWNLOADLINK".equals(element)) {
											show.downloadLink = parser.getText();
										} else if ("PROGRAMLINK".equals(element)) {
											show.programLink = parser.getText();
										} else if ("REQUESTFILE".equals(element)) {
											show.setFileRequest(parser.getText());
										}
									}
									// The values are seconds: multiplying by 1000 gives
									// milliseconds in App.timeZone, so BEGIN 1500000000 becomes
									// 1500000000000 ms.
									show.setTimes(new DateTime(begin * 1000, App.timeZone), new DateTime(end * 1000, App.timeZone));

								} catch (XmlPullParserException e) {
									// A parse or read error jumps past setTimes, so begin stays
									// null and the check posted below closes the screen.
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									// closeQuietly closes the stream on every path and swallows
									// any error from the close.
									IOUtils.closeQuietly(epgStream);
								}
								new StringBuilder().append("serial=").append(show.toJson());
								AppUtils.onStart();

								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										// A reply that breaks off or does not parse leaves begin
										// unset, and one without an item (an id the service does
										// not know, a checksum error) leaves the title unset;
										// neither is a show to bind.
										if (show.begin == null || show.title == null) {
											finish();
											return;
										}
										// The field is replaced only here, on the main thread,
										// after parsing has ended.
										ShowActivity.this.show = show;
										initUi();
									}
								});
							}
						}).start();
						return;
					}
					// Found locally: the copy is made on this thread, and initUi runs after the
					// branch.
					show = new DownloadItem();
					show.fromJson(epg.toJson());

				} else {
					String station = getIntent().getStringExtra("STATION");
					String title = getIntent().getStringExtra("TITLE");
					long startingAt = getIntent().getLongExtra("START_TIME", System.currentTimeMillis());
					// The lookup uses only station and start time; TITLE is read but not used
					// here. START_TIME (ms) defaults to now, so this finds what currently runs on
					// the station; the table holds seconds.
					EpgEntry epg = EpgDatabase.getCurrentProgram(this, station, startingAt / 1000);
					// A null result leaves show as it was. On a first start that means null, and
					// the screen finishes.
					if (epg != null) {
						show = new DownloadItem();
						show.fromJson(epg.toJson());
					}
					// finish only schedules the close, so initUi below still runs; it returns at
					// once because show is null.
					if (show == null) {
						finish();
					}
				}
				// Reached on the local-database and station paths. The network path has already
				// returned and calls initUi itself once the parse is done.
				initUi();

			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Populate UI elements and the toolbar menu according to the timing of the show.
	 */
	@UiThread
	private synchronized void initUi() {
		if (show == null) {
			return;
		}

		// Labels are filled first. The timing state then decides the menu: CURRENT and FUTURE hide
		// every transfer entry, and PAST asks the api for the offers.
		bindShow();

		EpgEntry.Timing state = show.currentTiming();
		new StringBuilder().append("initUi=").append(state.name());
		AppUtils.onStart();

		if (state == EpgEntry.Timing.CURRENT) {
			Menu toolbarMenu = toolbar.getMenu();
			// The record icon shows whether the show is already marked for recording: the "_out"
			// drawable when it is, the plain one otherwise.
			if (show.recording) {
				toolbarMenu.findItem(R.id.menu_record).setIcon(R.drawable.ic_launcher_notification_out);
			} else {
				toolbarMenu.findItem(R.id.menu_record).setIcon(R.drawable.ic_launcher_notification);
			}
			loadScreenshot("http://127.0.0.1/empty.png");
			toolbarMenu.findItem(R.id.menu_download).setVisible(false);
			toolbarMenu.findItem(R.id.menu_calendar).setVisible(false);
			toolbarMenu.findItem(R.id.menu_alarm).setVisible(false);
			toolbarMenu.findItem(R.id.menu_watch_cast).setVisible(false);
			toolbarMenu.findItem(R.id.menu_watch).setVisible(false);
			toolbarMenu.findItem(R.id.menu_homeload).setVisible(false);
			toolbarMenu.findItem(R.id.menu_ftp).setVisible(false);
			// The size label stays disabled while no offers are listed. The PAST branch enables it
			// once offers arrive.
			filesizeView.setEnabled(false);

		} else if (state == EpgEntry.Timing.PAST) {
			Menu toolbarMenu = toolbar.getMenu();
			if (show.recording) {
				toolbarMenu.findItem(R.id.menu_record).setIcon(R.drawable.ic_launcher_notification_out);
			} else {
				toolbarMenu.findItem(R.id.menu_record).setIcon(R.drawable.ic_launcher_notification);
			}

			// Starting menu for a past show: download and watch visible, mirror and scheduling
			// entries hidden. The api reply below can change these.
			toolbar.getMenu().findItem(R.id.menu_mirror).setVisible(false);
			toolbar.getMenu().findItem(R.id.menu_download).setVisible(true);
			toolbar.getMenu().findItem(R.id.menu_watch).setVisible(true);
			toolbarMenu.findItem(R.id.menu_calendar).setVisible(false);
			toolbarMenu.findItem(R.id.menu_alarm).setVisible(false);
			toolbarMenu.findItem(R.id.menu_watch_now).setVisible(false);
			// When castManager.isConnected() is true, the watch and download entries are hidden and the cast
			// entry stays. Otherwise the cast entry is hidden.
			if (castManager!=null && castManager.isConnected()) {
				toolbarMenu.findItem(R.id.menu_watch).setVisible(false);
				toolbarMenu.findItem(R.id.menu_download).setVisible(false);
			} else {
				toolbarMenu.findItem(R.id.menu_watch_cast).setVisible(false);
			}
			// The adapter handles the reply. onErrorUi counts the request and shows the api bar,
			// onStartUi lists the offers, onProgressUi marks a failure, and onFinishedUi adjusts
			// the menu and hides the bar once the count is back at zero.
			OtrApiClient.getInstance(getApplicationContext()).startRecording(new ProgressAdapter() {
				@Override
				public void onFinishedUi() {
					if (failed) {
						// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. A show that ended within
						// the last day gets "not ready" text and loses mirror, download and watch.
						// An older one keeps only the mirror entry.
						if (show.end.getMillis() > System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
							descriptionView.setText(String.format("%s\n\n%s", descriptionView.getText(), getString(R.string.download_not_ready)));

							toolbar.getMenu().findItem(R.id.menu_mirror).setVisible(false);
							toolbar.getMenu().findItem(R.id.menu_download).setVisible(false);
							toolbar.getMenu().findItem(R.id.menu_watch).setVisible(false);
						} else {
							toolbar.getMenu().findItem(R.id.menu_mirror).setVisible(true);
							toolbar.getMenu().findItem(R.id.menu_download).setVisible(false);
							toolbar.getMenu().findItem(R.id.menu_watch).setVisible(false);
						}
					}
					// Paired with the increment in onErrorUi, so the bar hides only when no other
					// request is still counted. With two requests running, the first finish leaves
					// 1 and the bar stays.
					if (activeRequests.decrementAndGet() == 0) {
						apiProgressBar.setVisibility(View.INVISIBLE);
					}
				}

				// Set by onProgressUi and read by onFinishedUi of the same adapter, so each
				// request tracks only its own failure.
				private boolean failed = false;

				@Override
				public void onProgressUi(int responseCode) {
					// An empty uri skips the thumbnail build in loadScreenshot, which leaves the
					// stored screenshot url and the api image url.
					loadScreenshot("");
					failed = true;
				}

				/**
				 * {@inheritDoc}
				 * <p>
				 * This will set the progress bar visible and
				 * increase the counter for active requests by one.
				 */
				@Override
				public void onErrorUi() {
					apiProgressBar.setVisibility(View.VISIBLE);
					activeRequests.incrementAndGet();    // init with 0
				}

				@Override
				public void onStartUi() {
					List<MediaFormat> allMediaFormats = new ArrayList<>();
					// Fills the list with the known formats and their enabled flags. They are used
					// below to mark offers whose format is turned off.
					MediaFormat.loadFormats(getApplicationContext(), allMediaFormats);
					SpannableStringBuilder descriptionStringBuilder = new SpannableStringBuilder();
					// Starts from the description bindShow has already set, so the offer list
					// appears below it.
					descriptionStringBuilder.append(descriptionView.getText()).append("\n");

					Map<String, VideoOffer> methods = show.methods;
					if (methods.size() > 0) {
						List<VideoOffer> filteredOffers = new ArrayList<>();
						for (Map.Entry<String, VideoOffer> method : methods.entrySet()) {
							filteredOffers.add(method.getValue());
						}
						// The map gives no order of its own; after sorting, the first offer
						// decides the size label and the screenshot filename.
						Collections.sort(filteredOffers, new ChannelOrderComparator(getApplicationContext()));

						VideoOffer chosen = filteredOffers.get(0);
						filesizeView.setEnabled(true);
						if (chosen.size == 0) {
							filesizeView.setText(R.string.unknown);
						} else {
							// Integer division by 1024: a size of 2,097,152 prints "2048 MiB", and
							// anything below 1024 prints 0.
							filesizeView.setText(String.format(Locale.US, "%d MiB", chosen.size / 1024));
						}

						int disabledCount = 0;
						for (VideoOffer method : filteredOffers) {
							boolean enabled = true;
							for (MediaFormat format : allMediaFormats) {
								// An offer is marked disabled when a known format with the same
								// name is disabled. Each such match adds one to disabledCount.
								if (format.formatName.equals(method.downloadFormat) && !format.enabled) {
									++disabledCount;
									enabled = false;
								}
							}
							descriptionStringBuilder.append("\n");
							Spannable info = new SpannableString(method.niceName + (!enabled ? " (\u2716)" : ""));
							if (!enabled) {
								info.setSpan(new ForegroundColorSpan(Color.RED), 0, method.niceName.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							descriptionStringBuilder.append(info);
							if (method.size > 0) {
								descriptionStringBuilder.append(": \t");
								descriptionStringBuilder.append(String.format(Locale.US, "%d MiB", method.size / 1024));
							}
						}
						if (disabledCount > 0) {
							// The plural string gets the count twice, once to choose the plural
							// form and once as the format argument.
							descriptionStringBuilder.append("\n\n").append(getResources().getQuantityString(R.plurals.x_disabled_format, disabledCount, disabledCount)).append("\n\n");
						}
						descriptionView.setText(descriptionStringBuilder);
						loadScreenshot(chosen.filename);

					} else if (show.end.getMillis() > System.currentTimeMillis() - 24 * 60 * 60 * 1000 && show.downloadability != 1) {
						filesizeView.setText(getString(R.string.download_not_ready));
						// Color.argb(255, 255, 180, 0) is an opaque orange, used for both warning
						// texts.
						filesizeView.setTextColor(Color.argb(255, 255, 180, 0));

					} else {
						filesizeView.setText(getString(R.string.unknown));
						filesizeView.setTextColor(Color.argb(255, 255, 180, 0));
						descriptionStringBuilder.append("\n").append(getString(R.string.show_deleted));
						descriptionView.setText(descriptionStringBuilder);
					}
				}
			}, true, show);

		} else if (state == EpgEntry.Timing.FUTURE) {
			setupFutureMenu();
		}

		toolbar.requestFocus();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		resumed.set(true);
		super.onResume();
		App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Show");
		// Resets the flag that onSaveInstanceState cleared, so the back animation and the cost
		// screens work again.
		canCommit = true;

		// The check comes first because EventBus throws when a subscriber registers twice. onPause
		// unregisters, so events arrive only while the screen is resumed.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (castManager!=null) {
			// Paired with decrementUiCounter in onPause.
			castManager.incrementUiCounter();
		}
	}

	@Override
	public void onBackPressed() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The circle is centred 50 dp from the left at half the header height and shrinks from
			// the larger side of the view down to radius 0. With density 2 and a 400 px header,
			// the centre is at (100, 200).
			int revealHeight = getResources().getDimensionPixelSize(R.dimen.show_screenshot_header_height);
			int bigDimen = Math.max(screenshotView.getWidth(), screenshotView.getHeight());
			Animator circleAnimator = ViewAnimationUtils.createCircularReveal(screenshotView, (int) (50 * screenDensity), revealHeight/2, bigDimen, 0);

			circleAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					screenshotView.setVisibility(View.INVISIBLE);
					// The real back step runs only while canCommit holds, that is, when no
					// onSaveInstanceState came during the animation. Hiding the screenshot first
					// keeps it from showing again after the reveal ends.
					if (canCommit) {
						ShowActivity.super.onBackPressed();
					}
				}
			});
			circleAnimator.start();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Update the progress bar and file size for a running download of this show.
	 *
	 * @param event is the progress event with relevant informations about the active download.
	 */
	@SuppressWarnings("Duplicates")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ServiceTask event) {
		// Events for other shows are ignored; comparing epgIds ties a download's progress to this
		// screen.
		if (show!=null && show.epgId == event.service.show.epgId) {
			progressBar.setVisibility(View.VISIBLE);
			// flags is used as the progress value and timeout as the expected size in bytes:
			// 734,003,200 / 1024 / 1024 prints "700 MiB", and 0 prints "unknown".
			progressBar.setProgress(event.flags);
			new StringBuilder().append("event.expectedFilesize=").append(event.timeout);
			AppUtils.onStart();
			if (event.timeout == 0) {
				filesizeView.setText(R.string.unknown);
			} else {
				filesizeView.setText(String.format(Locale.US, "%d MiB", event.timeout/1024/1024));
			}
		}
	}

	/**
	 * Reports error messages to the tracker and reacts on known error codes.
	 *
	 * @param msg error code and text
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(IntStringPair msg) {
		new StringBuilder().append("E::Send error report: ").append(msg.number).append(":").append(msg.text);
		AppUtils.onPause();
		// Every error number is tracked under category "Error", with the number as the action.
		// Only the two cases below get a reaction on this screen.
		App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Error").setAction(String.valueOf(msg.number)).setNewSession().build());

		switch (msg.number) {
			case 10001:
				// 10001 posts the downtime message for the short snackbar duration.
				AppUtils.postMessageTimed(this, R.string.otr_downtime, Snackbar.LENGTH_SHORT);
				break;
			case 10002:
				// 10002 shows the bad wifi notification stamped with the current time, then clears
				// the two stored no-access wifi keys.
				NotificationHelper.getInstance(getApplicationContext()).showBadWifiNotification(System.currentTimeMillis(), "Unbekannt");
				AppUtils.removeSharedPreferences(this, new String[]{"wifi.network.no.access", "wifi.network.no.access.name"});
				break;
		}
	}

	/**
	 * Show message within a {@link Snackbar} on the activity root layout.
	 *
	 * @param iconText to be shown with IconSpan
	 */
	@SuppressWarnings("WrongConstant")
	@Subscribe(threadMode=ThreadMode.MAIN)
	public void onSnack(@NonNull TextIconSpec iconText) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		// A single space carries the ImageSpan, so the icon takes that character's place in front
		// of the text. With an icon resource of 0 or less, the text appears alone.
		if (iconText.iconRes >0) {
			text.append(" ");
			text.setSpan(new ImageSpan(this, iconText.iconRes), text.length()-1, text.length(), 0/* Spanned.SPAN_INCLUSIVE_EXCLUSIVE */);
		}
		text.append(iconText.text);

		// iconText.duration is passed as the snackbar duration.
		Snackbar snackbar = Snackbar.make(findViewById(R.id.base_layout), text, iconText.duration);
		snackbar.show();
	}

	/**
	 * Show the progress of a running download of this show, hide the progress bar otherwise.
	 */
	@SuppressWarnings("Duplicates")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ServiceRange event) {
		// Only events for this show count. Status 1 shows the progress and size, and any other
		// status hides the bar, so a finished or stopped download leaves no progress on screen.
		if (show!=null && show.epgId == event.service.show.epgId) {
			if (event.service.status == 1) {  // Piece in progress
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(event.service.progress);
				new StringBuilder().append("event.request.getExpectedFilesize()=").append(event.service.sizeBytes);
				AppUtils.onStart();
				if (event.service.sizeBytes == 0) {
					filesizeView.setText(R.string.unknown);
				} else {
					// Same conversion from bytes to MiB as for ServiceTask: 1,073,741,824 prints
					// "1024 MiB".
					filesizeView.setText(String.format(Locale.US, "%d MiB", event.service.sizeBytes/1024/1024));
				}
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>In restoring also set {@link #resumed} back to <code>true</code>.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The screen is coming back, so the shared flag is set before the views are restored.
		resumed.set(true);
		AppUtils.onStart();
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		// Cleared before super.onPause, so from here on no dialog or cost screen is started by
		// this screen.
		resumed.set(false);
		super.onPause();
		// Clears the screen name set in onResume, so later hits are not counted for this screen.
		App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);

		if (EventBus.getDefault().isRegistered(this)) {
			// Ends EventBus delivery to this screen until the next onResume registers it again.
			EventBus.getDefault().unregister(this);
		}

		if (castManager != null) {
			castManager.decrementUiCounter();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		// The screenshot loader's threads and memory cache end with the screen.
		if (picasso != null) {
			picasso.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * Bind show with title, station, time labels and description.
	 */
	@UiThread
	private synchronized void bindShow() {
		// Without a begin time neither the start label nor the runtime can be computed, so nothing
		// is bound.
		if (show == null || show.begin == null) {
			return;
		}

		new StringBuilder().append("formatted=").append(show.begin.toString("dd MMM HH:mm"));
		AppUtils.onPause();
		new StringBuilder().append("millis=").append(show.begin.getMillis());
		AppUtils.onPause();
		// Joda pattern "dd MMM HH:mm" gives, for example, "05 Mar 20:15", with the month name in
		// the default locale.
		String formatted = show.begin.toString("dd MMM HH:mm");
		// Runtime in whole minutes: a begin of 20:15 and an end of 21:45 give "90 Min".
		Duration duration = new Duration(show.begin, show.end);
		AppSettings settings = AppSettings.getInstance(getApplicationContext());
		// With the accessTextCaps setting, the title is shown in capitals.
		if (settings.accessTextCaps) {
			footerView.setText(show.title.toUpperCase());
		} else {
			footerView.setText(show.title);
		}
		new StringBuilder().append("show=").append(show);
		AppUtils.onPause();
		new StringBuilder().append("show.getStationName=").append(show.stationName);
		AppUtils.onPause();
		new StringBuilder().append("show.getStation=").append(show.station);
		AppUtils.onPause();
		stationView.setText(show.stationName);
		// The label is reset to "unknown" first. A show not marked downloadable gets the orange
		// "not ready" text instead, and the PAST request may later overwrite both.
		filesizeView.setText(getString(R.string.unknown));
		if (show.downloadability != 1) {
			filesizeView.setText(getString(R.string.download_not_ready));
			filesizeView.setTextColor(Color.argb(255, 255, 180, 0));
		}
		startAtView.setText(formatted);
		runtimeView.setText(String.format(Locale.US, "%d Min", duration.getStandardMinutes()));

		String descr;
		// Description sources in order: a "textDescription" passed in params, then textDescription
		// when content is empty, otherwise content.
		if (params != null && params.containsKey("textDescription")) {
			descr = params.get("textDescription");
		} else if (TextUtils.isEmpty(show.content)) {
			descr = show.textDescription;
		} else {
			descr = show.content;
		}
		if (descr != null) {
			// Each "|" becomes a line break, so "Plot|Cast" shows as two lines. A null description
			// is passed on unchanged.
			descr = descr.replace("|", "\n");
		}
		descriptionView.setText(descr);

		ratingView.setText("");
		genreView.setText("");

		ratingView.setVisibility(View.INVISIBLE);
		genreView.setVisibility(View.INVISIBLE);

		// The final state is GONE, so rating and genre take no space in the layout.
		ratingView.setVisibility(View.GONE);
		genreView.setVisibility(View.GONE);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Taps before a show is loaded are consumed and ignored.
		if (show==null) {
			return true;
		}

		// Every path returns true, so the toolbar treats each tap as handled.
		switch (item.getItemId()) {
			case R.id.menu_alarm: {
				DownloadItem s = show;
				// Toggles the alarm. A scheduled one is cancelled; otherwise one is scheduled and
				// its returned time is shown as, for example, "Monday 5, 20:15". setupFutureMenu
				// then switches the alarm icon to match.
				if (AppUtils.isRecordingAlarmScheduled(this, s)) {
					AppUtils.cancelRecordingAlarm(this, s);
					AppUtils.postMessageTimed(getString(R.string.alarm_cancelled), Snackbar.LENGTH_SHORT);
				} else {
					AppUtils.postMessageTimed(getString(R.string.alarm_is_set_x,
							DateFormat.format("EEEE d, HH:mm", AppUtils.scheduleRecordingAlarm(this, s))), Snackbar.LENGTH_SHORT);
				}
				setupFutureMenu();
				break;
			}

			case R.id.menu_calendar:
				try {
					// ACTION_EDIT with the calendar event item type opens an editor for a new
					// event. When no app handles it, the catch posts no_activity_found.
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					intent.putExtra("beginTime", show.begin.getMillis());
					intent.putExtra("endTime", show.end.getMillis());
					// On ICE_CREAM_SANDWICH and later, start and end are also passed in ms under
					// the calendar keys, along with the title "OTR: station - title" and the genre
					// plus content as the description.
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						//noinspection deprecation
						intent.putExtra("dtstart", show.begin.getMillis());
						//noinspection deprecation
						intent.putExtra("dtend", show.end.getMillis());
						intent.putExtra("allDay", false);
						intent.putExtra("eventTimezone","Europe/Berlin");
						intent.putExtra("eventLocation", "Schoener Fernsehen");
						//noinspection SpellCheckingInspection
						intent.putExtra("title", "OTR: " + show.stationName + " - " + show.title);
						intent.putExtra("description", show.genre + "\n" + show.content);
					}
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					AppUtils.postMessageTimed(this, R.string.no_activity_found, Toast.LENGTH_SHORT);
				}
				break;

			case R.id.menu_download:
				// Download, watch and cast all go through startTransfer; only the streaming flag
				// differs, true for watch and cast.
				startTransfer(show, false);
				break;

			case R.id.menu_ftp: {
				final DownloadItem s = show;
				AppSettings appSettings = AppSettings.getInstance(getApplicationContext()).load();
				// Without an account email the settings screen opens (request code 1) instead of
				// any transfer.
				if (TextUtils.isEmpty(appSettings.getEmail())) {
					startActivityForResult(new Intent(this, SettingsActivity.class), 1);
				} else if (appSettings.ftpHost.equals("")) {
					AppUtils.postMessageTimed(getApplicationContext(), R.string.missing_ftp_settings, Toast.LENGTH_SHORT);
				} else {
					// With offers already known, the cost screen opens directly in FTP mode, but
					// only while state can be committed and the screen is resumed.
					if (s.methods.size() > 0 && canCommit) {
						if (resumed.get()) {
							Intent intent = new Intent(this, CostActivity.class);
							intent.putExtra("SHOW", s.toJson());
							intent.putExtra("TYPE", CostActivity.DownloadType.FTP);
							startActivityForResult(intent, 60001);
						}
					} else if (!TextUtils.isEmpty(s.fileRequest) && !"na".equalsIgnoreCase(s.fileRequest)) {
						OtrApiClient.getInstance(getApplicationContext()).startRecording(new ProgressAdapter() {
							@Override
							public void onFinishedUi() {
								if (activeRequests.decrementAndGet() == 0) {
									apiProgressBar.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public void onProgressUi(int responseCode) {
								// -1 means there is no file yet. Within one day of the show's end
								// it is reported as not ready; after that, as deleted.
								if (responseCode == -1) {
									if (show.end.getMillis() > System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AppUtils.postMessageTimed(getApplicationContext(), R.string.download_not_ready, Toast.LENGTH_SHORT);
											}
										});
									} else {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AppUtils.postMessageTimed(getApplicationContext(), R.string.show_deleted, Toast.LENGTH_SHORT);
											}
										});
									}
								}
							}

							@Override
							public void onStartUi() {
								if (canCommit && resumed.get()) {
									Intent intent = new Intent(ShowActivity.this, CostActivity.class);
									intent.putExtra("SHOW", s.toJson());
									intent.putExtra("TYPE", CostActivity.DownloadType.FTP);
									startActivityForResult(intent, 60001);
								}
							}

							@Override
							public void onErrorUi() {
								apiProgressBar.setVisibility(View.VISIBLE);
								activeRequests.incrementAndGet();    // init with 0
							}
						}, true, s);

					} else if (resumed.get()) {
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setTitle(getString(R.string.information));
						adb.setMessage(getString(R.string.download_failed_no_url));
						adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog dialog = adb.create();
						dialog.show();
					}
				}
				break;
			}

			case R.id.menu_homeload: {
				final DownloadItem s = show;
				AppSettings appSettings = AppSettings.getInstance(getApplicationContext()).load();
				if (TextUtils.isEmpty(appSettings.getEmail())) {
					startActivityForResult(new Intent(this, SettingsActivity.class), 1);
				} else {
					// Same flow as FTP, without the host check and in HOMELOAD mode.
					if (s.methods.size() > 0 && canCommit) {
						if (resumed.get()) {
							Intent intent = new Intent(this, CostActivity.class);
							intent.putExtra("SHOW", s.toJson());
							intent.putExtra("TYPE", CostActivity.DownloadType.HOMELOAD);
							startActivityForResult(intent, 60001);
						}
					} else if (!TextUtils.isEmpty(s.fileRequest) && !"na".equalsIgnoreCase(s.fileRequest)) {
						OtrApiClient.getInstance(getApplicationContext()).startRecording(new ProgressAdapter() {
							@Override
							public void onFinishedUi() {
								if (activeRequests.decrementAndGet() == 0) {
									apiProgressBar.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public void onProgressUi(int responseCode) {
								if (responseCode == -1) {
									if (show.end.getMillis() > System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AppUtils.postMessageTimed(getApplicationContext(), R.string.download_not_ready, Toast.LENGTH_SHORT);
											}
										});

									} else {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AppUtils.postMessageTimed(getApplicationContext(), R.string.show_deleted, Toast.LENGTH_SHORT);
											}
										});
									}
								} else if (responseCode == 3){
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AppUtils.postMessageTimed(getApplicationContext(), R.string.download_not_ready, Toast.LENGTH_SHORT);
										}
									});
								}
							}

							@Override
							public void onStartUi() {
								if (canCommit && resumed.get()) {
									Intent intent = new Intent(ShowActivity.this, CostActivity.class);
									intent.putExtra("SHOW", s.toJson());
									intent.putExtra("TYPE", CostActivity.DownloadType.HOMELOAD);
									startActivityForResult(intent, 60001);
								}
							}

							@Override
							public void onErrorUi() {
								apiProgressBar.setVisibility(View.VISIBLE);
								activeRequests.incrementAndGet();    // init with 0
							}
						}, true, s);

					} else if (resumed.get()) {
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setTitle(getString(R.string.information));
						adb.setMessage(getString(R.string.download_failed_no_url));
						adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog dialog = adb.create();
						dialog.show();
					}
				}
				break;
			}

			case R.id.menu_imdb:
				// The title is URL-encoded as UTF-8, so "Die Welle" becomes "Die+Welle". The app
				// link is tried first; otherwise a store search is used where isFireTv holds, or
				// else the web search, with the app's store page opened when nothing handles that
				// either.
				try {
					//noinspection SpellCheckingInspection
					Uri uri = Uri.parse("imdb:///find?q=" + URLEncoder.encode(show.title, "UTF-8") + "&s=tt");
					if (! AppUtils.canHandleViewIntent(this, uri)) {
						if (AppUtils.isFireTv()) {
							uri = Uri.parse("amzn://apps/android?s=imdb");
						} else {
							uri = Uri.parse("http://www.imdb.de/find?q=" + URLEncoder.encode(show.title, "UTF-8") + "&s=tt");
							if (! AppUtils.canHandleViewIntent(this, uri)) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW);
								marketIntent.setData(Uri.parse("market://details?id=com.imdb.mobile"));
								startActivity(marketIntent);
							}
						}
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					AppUtils.postMessageTimed(this, R.string.no_activity_found, Toast.LENGTH_SHORT);
					ex.printStackTrace();
				} catch (UnsupportedEncodingException ex) {
					// UTF-8 is always supported in Java, so this catch exists only for the checked
					// exception.
					ex.printStackTrace();
				}
				break;

			case R.id.menu_mirror: {
				OtrApiClient.getInstance(getApplicationContext());
				// The mirror search url is built by buildOtrkeyfinderUrl from the show and opened
				// with ACTION_VIEW.
				String dlUrl = OtrApiClient.buildOtrkeyfinderUrl(show);
				AppUtils.onPause();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(dlUrl));
				startActivity(intent);
				break;
			}

			case R.id.menu_record: {
				final DownloadItem s = show;
				// Only a show that is not yet recording is scheduled. One already recording is
				// returned to the caller with BUNDLE_KEY_SET_RECORD false, and the screen closes.
				if (!show.recording) {
					OtrApiClient.getInstance(getApplicationContext())
							.scheduleRecordings(new ProgressAdapter() {
								@Override
								public void onFinishedUi() {
									if (activeRequests.decrementAndGet() == 0) {
										apiProgressBar.setVisibility(View.INVISIBLE);
									}
								}

								@Override
								public void onProgressUi(int responseCode) {
									// responseCode 1 shows the duplicate-recording snackbar with
									// an undo action. Undo returns the show with
									// BUNDLE_KEY_SET_RECORD false and closes the screen.
									// responseCode 2 posts "recording started".
									if (responseCode == 1) {
										if (resumed.get()) {
											new EpgEntry().fromJson(s.toJson());
											final View coordinatorLayout = findViewById(R.id.base_layout);
											if (coordinatorLayout != null) {
												final Snackbar snackbar = Snackbar
														.make(coordinatorLayout, R.string.recording_double, Snackbar.LENGTH_LONG);
												snackbar.setAction(R.string.undo, new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														snackbar.dismiss();
														setResult(RESULT_OK, new Intent()
																.putExtra("SHOW", s.toJson())
																.putExtra("BUNDLE_KEY_SET_RECORD", false));
														finish();
													}
												}).show();
											}
										}

									} else if (responseCode == 2) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												getApplicationContext();
												AppUtils.postMessageTimed(getString(R.string.recording_started), Snackbar.LENGTH_SHORT);
											}
										});
									}
								}

								@Override
								public void onStartUi() {
									App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
											.setCategory("Functions").setAction("Record").setNewSession().set("epgid", String.valueOf(s.epgId)).build());

									// Marks the show as recording locally and in the database,
									// drops the cached "GetRecordings" and "GetRecorded" replies
									// so those lists load fresh, and informs subscribers through
									// ItemHolder. It then returns the show with
									// BUNDLE_KEY_SET_RECORD true and closes.
									s.recording = true;
									EpgDatabase.setRecording(getApplicationContext(), s, true);

									// The cast requires the store to be a FileCache; any other
									// type throws ClassCastException.
									FileCache cache = (FileCache) CacheStore.getInstance(ShowActivity.this.getApplicationContext());
									cache.delete("GetRecordings");
									cache.delete("GetRecorded");
									EventBus.getDefault().post(new ItemHolder(s));
									setResult(Activity.RESULT_OK, new Intent().putExtra("SHOW", s.toJson()).putExtra("BUNDLE_KEY_SET_RECORD", true));
									finish();
								}

								@Override
								public void onErrorUi() {
									apiProgressBar.setVisibility(View.VISIBLE);
									activeRequests.incrementAndGet();    // init with 0
								}},
							new Long[]{s.epgId});

				} else {
					setResult(Activity.RESULT_OK, new Intent().putExtra("SHOW", s.toJson()).putExtra("BUNDLE_KEY_SET_RECORD", false));
					finish();
				}
				break;
			}

			case R.id.menu_share: {
				// This local copy, typed as EpgEntry, shadows the field within this case.
				EpgEntry show = this.show;
				App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Sharing").setAction("Show Shared").setNewSession().build());

				Intent intent = new Intent(Intent.ACTION_SEND);

				// The share text carries the title, the id and hashtags, with whitespace and "+"
				// removed from the genre: station "One" and genre "Sci Fi+" give "#One #SciFi".
				// Without a station name no tags are added.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_show, show.title, String.valueOf(show.epgId), TextUtils.isEmpty(show.stationName)
						? "" : new StringBuilder().append("#").append(show.stationName).append(show.genre != null? " #" + show.genre.replaceAll("\\s|[+]","") : "").toString()));
				intent.setType("text/plain");
				try {
					this.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					AppUtils.postMessageTimed(this, R.string.no_activity_found, Toast.LENGTH_SHORT);
					new StringBuilder().append("E::").append(ex.toString());
					AppUtils.onStart();
				}
				break;
			}

			case R.id.menu_watch:
				startTransfer(this.show, true);
				break;

			case R.id.menu_watch_cast:
				startTransfer(this.show, true);
				break;

			case R.id.menu_watch_now: {
				Bundle metadata = new Bundle();
				metadata.putString("title", show.title);
				metadata.putString("station", show.stationName);
				metadata.putLong("epgid", show.epgId);

				try {
					// With the player package installed, an explicit component launch passes
					// title, station and epg id in the "passBundle" extra. Otherwise a store
					// search (where isFireTv holds) or a web download link is opened.
					if (AppUtils.isPackageInstalled(this, "com.eltaza.SchoenerFernsehen3")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setComponent(new ComponentName("com.eltaza.SchoenerFernsehen3",
								"com.eltaza.SchoenerFernsehen3.LauncherActivity"));
						intent.putExtra("passBundle", metadata);
						startActivity(intent);

					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						if (AppUtils.isFireTv()) {
							intent.setData(Uri.parse("amzn://apps/android?s=schoener+fernsehen"));
						} else {
							intent.setData(Uri.parse("http://player.example/files/player.apk"));
						}
						startActivity(intent);
					}

				} catch (ActivityNotFoundException ex) {
					AppUtils.postMessageTimed(this, R.string.no_activity_found, Toast.LENGTH_SHORT);
					ex.printStackTrace();
				}
				break;
			}
		}

		return true;
	}

	@UiThread
	private void setupFutureMenu() {
		// Used for upcoming shows and again after each alarm toggle. It hides every transfer entry
		// and sets the alarm icon according to whether an alarm is scheduled.
		Menu toolbarMenu = toolbar.getMenu();
		if (show.recording) {
			toolbarMenu.findItem(R.id.menu_record).setIcon(R.drawable.ic_launcher_notification_out);
		} else {
			toolbarMenu.findItem(R.id.menu_record).setIcon(R.drawable.ic_launcher_notification);
		}
		loadScreenshot("http://127.0.0.1/empty.png");
		toolbarMenu.findItem(R.id.menu_download).setVisible(false);
		toolbarMenu.findItem(R.id.menu_watch_now).setVisible(false);
		toolbarMenu.findItem(R.id.menu_watch_cast).setVisible(false);
		toolbarMenu.findItem(R.id.menu_watch).setVisible(false);
		toolbarMenu.findItem(R.id.menu_homeload).setVisible(false);
		toolbarMenu.findItem(R.id.menu_ftp).setVisible(false);

		if (AppUtils.isRecordingAlarmScheduled(ShowActivity.this, show)) {
			toolbarMenu.findItem(R.id.menu_alarm).setIcon(R.drawable.ic_timer_off_white_36dp);
		} else {
			toolbarMenu.findItem(R.id.menu_alarm).setIcon(R.drawable.ic_timer_white_36dp);
		}
		filesizeView.setEnabled(false);
	}

	/**
	 * Load the header screenshot of the show. Without a stored screenshot url a thumbnail url
	 * is built from the given picture uri; on failure the fallback url is tried.
	 *
	 * @param picUri picture uri the thumbnail url is built from
	 */
	private void loadScreenshot(String picUri) {
		// try local Uri
		String screenshotUri;
		// A stored screenshot url wins, then screenshotHQ. A thumbnail url is built from picUri
		// only when both are empty and picUri is not.
		if (show.screenshot != null) {
			screenshotUri = show.screenshot;
		} else {
			screenshotUri = show.screenshotHQ;
		}

		AppUtils.onStart();
		if (TextUtils.isEmpty(screenshotUri) && !TextUtils.isEmpty(picUri)) {
			// The date part of the thumbnail path is the show's begin as a two-digit year, month
			// and day joined by dots.
			String dateString = show.begin.toString("yy.MM.dd");
			try {
				// Keeps everything up to and including the 8-character marker "TVOON_DE". Without
				// the marker, indexOf gives -1 and the first seven characters remain. A string
				// shorter than seven characters throws, is caught, and stays whole.
				picUri = picUri.substring(0, picUri.indexOf("TVOON_DE") + 8);
			} catch (IndexOutOfBoundsException ex) {
				//pass
			}
			screenshotUri = String.format("https://thumbs.media.example/%s/%s____B.jpg", dateString, picUri);

			if (picUri.equals("https://") || picUri.equals("http://")) {
				screenshotUri = "";
			}
		}
		AppUtils.onStart();

		boolean screenshotAvailable = !TextUtils.isEmpty(screenshotUri);
		try {
			// Any UnsupportedOperationException in this block ends the load and triggers
			// refreshApiKeyAsync instead.
			final String fullUrl = OtrApiClient.getInstance(getApplicationContext()).getImageUrl(show);
			// sUri is the fallback tried after the first load fails; an empty result turns into
			// the fixed failure url.
			final String sUri = screenshotUri == null || !screenshotAvailable ? "http://127.0.0.1/failed.jpg" : screenshotUri;
			final int pixelsDefaultHeight = getResources().getDimensionPixelSize(R.dimen.show_screenshot_header_height);
			AppUtils.onStart();
			// Built once per screen on the api client's OkHttp client, so image requests share its
			// connections and settings. onDestroy shuts it down.
			if (picasso == null) {
				picasso = new Picasso.Builder(getApplicationContext())
					.downloader(new com.jakewharton.picasso.OkHttp3Downloader(OtrApiClient.getInstance(getApplicationContext()).httpClient))
					.listener(new Picasso.Listener() {
						@Override
						public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
							exception.toString();
							AppUtils.onPause();
							exception.printStackTrace();
						}})
					.build();
			}
			
			// The header lookup runs on a worker thread because it makes a network request. A
			// "Location" header, as sent with a redirect, replaces the url with its target.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String loadUrl;
					Headers headers = OtrApiClient.getInstance(getApplicationContext()).getHeaders(fullUrl);
					loadUrl = headers.get("Location") != null ? headers.get("Location") : fullUrl;
					AppUtils.onStart();

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// The loader is shut down with the screen and takes no more requests.
							if (isDestroyed()) {
								return;
							}
							// The image is cropped to the view's current width and the header
							// height, and tagged with the activity to group this screen's
							// requests.
							picasso.load(loadUrl)
									.centerCrop()
									.resize(screenshotView.getWidth(), pixelsDefaultHeight)
									.tag(ShowActivity.this)
									.into(screenshotView, new Callback() {
										@Override
										public void onSuccess() {
											final CollapsingToolbarLayout.LayoutParams rlParams = (CollapsingToolbarLayout.LayoutParams) headerFrame.getLayoutParams();
											// On success the header grows from 100 dp to the full
											// header height in 200 ms (from 200 px at density 2).
											// A 400 ms circular reveal then opens the image from
											// radius 0 to its larger side.
											ValueAnimator inflAnim = ValueAnimator.ofInt((int) (100 * screenDensity), pixelsDefaultHeight);
											inflAnim.setDuration(200);
											inflAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
												@TargetApi(Build.VERSION_CODES.HONEYCOMB)
												@Override
												public void onAnimationUpdate(ValueAnimator valueAnimator) {
													rlParams.height = (Integer) valueAnimator.getAnimatedValue();
													headerFrame.setLayoutParams(rlParams);
												}
											});
											inflAnim.start();

											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
												int revealHeight = Math.max(screenshotView.getWidth(), pixelsDefaultHeight);
												// createCircularReveal throws on a detached view, so
												// the reveal is skipped once the view has left the
												// window.
												if (screenshotView.isAttachedToWindow()) {
													Animator circleAnimator = ViewAnimationUtils.createCircularReveal(screenshotView,
															(int) (50 * screenDensity), pixelsDefaultHeight / 2,
															0, revealHeight);

													circleAnimator.setDuration(400L);
													circleAnimator.start();

												}
											}
										}

										@Override
										public void onError() {
											// try the fallback screenshot on error
											AppUtils.onStart();
											// The fallback repeats the same path: its header
											// lookup runs off the main thread, and the load runs
											// on it.
											new Thread(new Runnable() {
												@Override
												public void run() {
													String loadUrl;
													Headers headers = OtrApiClient.getInstance(getApplicationContext()).getHeaders(sUri);
													// OkHttp's Headers.get ignores case, so "location"
													// finds the same header as "Location" does above.
													loadUrl = headers.get("location") != null ? headers.get("location") : sUri;

													new Handler(Looper.getMainLooper()).post(new Runnable() {
														@Override
														public void run() {
															// The fallback uses the default Picasso instance,
															// not the one built on the api client.
															Picasso.with(ShowActivity.this)
																	.load(loadUrl)
																	.centerCrop()
																	.resize(screenshotView.getWidth(), pixelsDefaultHeight)
																	.tag(ShowActivity.this)
																	.into(screenshotView, new Callback() {
																		@Override
																		public void onSuccess() {
																			final CollapsingToolbarLayout.LayoutParams rlParams = (CollapsingToolbarLayout.LayoutParams) headerFrame.getLayoutParams();
																			ValueAnimator inflAnim = ValueAnimator.ofInt((int) (100 * screenDensity), pixelsDefaultHeight);
																			inflAnim.setDuration(200);
																			inflAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
																				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
																				@Override
																				public void onAnimationUpdate(ValueAnimator valueAnimator) {
																					rlParams.height = (Integer) valueAnimator.getAnimatedValue();
																					headerFrame.setLayoutParams(rlParams);
																				}
																			});
																			inflAnim.start();

																			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
																				int revealHeight = Math.max(screenshotView.getWidth(), pixelsDefaultHeight);
																				if (screenshotView.isAttachedToWindow()) {
																					Animator circleAnimator = ViewAnimationUtils.createCircularReveal(screenshotView,
																							(int) (50 * screenDensity), pixelsDefaultHeight / 2,
																							0, revealHeight);

																					circleAnimator.setDuration(400L);
																					circleAnimator.start();

																				}
																			}
																		}

																		// A failed fallback leaves the header as it is.
																		@Override
																		public void onError() {
																		}
																	});
														}
													});
												}
											}).start();
										}
									});
						}
					});
				}
			}).start();
		} catch (UnsupportedOperationException ex) {
			// Refreshes the api key in the background; the screenshot is not loaded on this call.
			OtrApiClient.getInstance(getApplicationContext()).refreshApiKeyAsync();
		}
	}

	/**
	 * Tests account, link and memory availability, then
	 * prepares the transfer of this show.
	 *
	 * @param show      DownloadItem with possible multiple file formats
	 * @param streaming considered to be called to open in browser
	 */
	private void startTransfer(DownloadItem show, boolean streaming) {
		final DownloadItem s = show;
		AppSettings appSettings = AppSettings.getInstance(getApplicationContext()).load();
		// A transfer needs an account: without an email the settings screen opens (request code
		// 1).
		if (TextUtils.isEmpty(appSettings.getEmail())) {
			startActivityForResult(new Intent(this, SettingsActivity.class), 1);

		} else {
			final ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
			ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			actManager.getMemoryInfo(mem);
			// availMem in bytes divided by 1,048,576 gives whole MiB. 2,500,000 bytes gives 2,
			// which is under 3, so the user is asked whether to continue.
			if (mem.availMem / 1048576L < 3) {
				if (resumed.get()) {
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle(getString(R.string.information));
					adb.setMessage(getString(R.string.low_memory));
					adb.setPositiveButton(R.string.continue_on, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prepareTransfer(s, streaming);
							dialog.dismiss();
						}
					});
					adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = adb.create();
					dialog.show();
				}
			} else if (!TextUtils.isEmpty(s.fileRequest) && !"na".equalsIgnoreCase(s.fileRequest)) {
				prepareTransfer(s, streaming);
			} else if (resumed.get()) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(getString(R.string.information));
				adb.setMessage(getString(R.string.download_failed_no_url));
				adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = adb.create();
				dialog.show();
			}
		}
	}

	/**
	 * Handle file request from OTR API. If not available retrieve from API.
	 *
	 * @param show DownloadItem to be processed
	 * @param streaming if watch/stream should be called
	 */
	private void prepareTransfer(DownloadItem show, final boolean streaming) {
		final DownloadItem s = show;
		// Known offers skip the api and open the cost screen directly. Otherwise a usable file
		// request is sent first, and the cost screen opens from onStartUi.
		if (show.methods.size() > 0) {
			openCostActivity(s, streaming);

		} else if (!TextUtils.isEmpty(show.fileRequest) && !"na".equalsIgnoreCase(show.fileRequest)) {
			OtrApiClient.getInstance(getApplicationContext()).startRecording(new ProgressAdapter() {
				@Override
				public void onStartUi() {
					openCostActivity(s, streaming);
				}

				@Override
				public void onErrorUi() {
					apiProgressBar.setVisibility(View.VISIBLE);
					activeRequests.incrementAndGet();
				}

				@Override
				public void onProgressUi(int responseCode) {
					if (responseCode == -1) {
						// The end time comes from the screen's show field, not from the parameter.
						if (ShowActivity.this.show.end.getMillis() > System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppUtils.postMessageTimed(getApplicationContext(), R.string.download_not_ready, Toast.LENGTH_SHORT);
								}
							});

						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppUtils.postMessageTimed(getApplicationContext(), R.string.show_deleted, Toast.LENGTH_SHORT);
								}
							});
						}
					}
				}

				@Override
				public void onFinishedUi() {
					if (activeRequests.decrementAndGet() == 0) {
						apiProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			}, true, s);

		} else if (ShowActivity.resumed.get()) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getString(R.string.information));
			adb.setMessage(getString(R.string.download_failed_no_url));
			adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = adb.create();
			dialog.show();
		}
	}

	/**
	 * Refresh the account info and show the cost activity for this transfer.
	 * @param show DownloadItem queued for this transfer
	 * @param streaming if expected watch/stream from video offers
	 */
	private void openCostActivity(@NonNull final DownloadItem show, final boolean streaming) {
		// On KITKAT and later, only downloads ask for MANAGE_DOCUMENTS, with request code 110;
		// streaming skips the check. The code goes on without waiting for the answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !streaming) {
			AppUtils.onPause();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.MANAGE_DOCUMENTS)
					!= PackageManager.PERMISSION_GRANTED) {

				AppUtils.onPause();
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.MANAGE_DOCUMENTS}, 110);
			}
		}

		final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
		// Runs alongside the launch: the cost screen below starts at once, and the reply only
		// updates points, status and paid-until in the shared settings object. A failure posts an
		// "oops" message.
		OtrApiClient.getInstance(getApplicationContext()).loadUserInfo(appSettings.getEmail(), new MessageCallbackAdapter() {

            @Override
            public void handleMessage(@NonNull UserAccount response) {
                appSettings.points = response.points;
                appSettings.status = response.status;
                appSettings.until = response.paidUntil;
            }

            @Override
            public void handleFailure() {
                getApplicationContext();
                AppUtils.postMessageTimed(getString(R.string.oops_x, "Konto"), Toast.LENGTH_SHORT);
            }
        });

        Intent intent = new Intent(ShowActivity.this, CostActivity.class);
        intent.putExtra("SHOW", show.toJson());
        // STREAMING for watch and cast, DOWNLOAD otherwise. The result comes back to
        // onActivityResult under request code 60001.
        intent.putExtra("TYPE", streaming ? CostActivity.DownloadType.STREAMING : CostActivity.DownloadType.DOWNLOAD);
        startActivityForResult(intent, 60001);
	}

	/**
	 * Show the result of the cost activity and save the chosen transfer destination.
	 *
	 * @param requestCode   request code
	 * @param resultCode    result of operations or if cancelled
	 * @param data          intent data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
		// super receives the result only when there is data.
		if (data != null) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		// Result codes 1 to 6 from the cost screen each post their own short message. Any other
		// code, including RESULT_OK and RESULT_CANCELED, posts nothing.
		if (requestCode == 60001) {
			if (resultCode == 1) {
				AppUtils.postMessageWithDuration(this, R.string.added_to_clipboard, Toast.LENGTH_SHORT);

			} else if (resultCode == 2) {
				AppUtils.postMessageWithDuration(this, R.string.send_to_download_manager_short, Toast.LENGTH_SHORT);

			} else if (resultCode == 4) {
				AppUtils.postMessageWithDuration(this, R.string.chromecast, Toast.LENGTH_SHORT);

			} else if (resultCode == 3) {
				AppUtils.postMessageWithDuration(this, R.string.streaming, Toast.LENGTH_SHORT);

			} else if (resultCode == 5) {
				AppUtils.postMessageWithDuration(this, R.string.homeload_success, Toast.LENGTH_SHORT);

			} else if (resultCode == 6) {
				AppUtils.postMessageWithDuration(this, R.string.ftp_success, Toast.LENGTH_SHORT);

			}
		}

		if (data != null) {
			// 10101 stores the chosen tree whatever the result code. 10102 also requires
			// RESULT_OK, and on KITKAT and later takes persistable read and write permission.
			if (requestCode == 10101 && data.getDataString() != null) { // storage
				CacheFiles.saveStorageTreeUri(this, data.getData());

				saveDownloadTarget(data);

			} else if (requestCode == 10102 // docs
					&& data.getDataString() != null && resultCode == Activity.RESULT_OK) {

				CacheFiles.saveStorageTreeUri(this, data.getData());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					try {
						// Persisting the grant keeps the folder usable after the app restarts. A
						// SecurityException is only logged, and saving the target continues.
						getContentResolver().takePersistableUriPermission(data.getData(),
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} catch (SecurityException ex) {
						Crashlytics.logException(ex);
						new StringBuilder().append("E::").append(ex.toString());
						AppUtils.onStart();
					}
				}

				saveDownloadTarget(data);
			}
		}
	}

	/**
	 * Save target destination with serialized show.
	 *
	 * @param data intent data returned from SAF activity
	 */
	private void saveDownloadTarget(@NonNull final Intent data) {
		final DownloadItem show = new DownloadItem();
		// The pending show is stored as JSON under "tempdlserialized" and cleared right after it
		// is read, so each stored show is enqueued only once.
		show.fromJson(AppUtils.getStringPreference(this, "tempdlserialized", null));
		AppUtils.saveStringPreference(this, "tempdlserialized", "");

		// A filename, a method url and the picked folder are all needed; without any of them
		// nothing is enqueued.
		if (show.filename != null && show.methodUrl != null && data.getData() != null) {
			show.savedTo2 = data.getDataString();

			DocumentFile dataFolder = DocumentFile.fromTreeUri(this, data.getData());
			DocumentFile destFile;
			if (show.filename.endsWith(".otrkey")) {
				destFile = dataFolder.createFile("application/otrkey", show.filename);
			} else {
				destFile = dataFolder.createFile("video/*", show.filename);
			}

			if (destFile == null) {
				return;
			}

			show.savedTo2 = destFile.getUri().toString();

			// The download is written to the created document uri, enqueued with DownloadManager2,
			// and the show is marked as recording in the database.
			Download download = new Download.Builder(show, show.methodUrl).build();
			download.uri = destFile.getUri();
			DownloadManager2.getInstance(getApplicationContext()).enqueue(download);
			show.recording = true;
			EpgDatabase.setRecording(ShowActivity.this, show, true);

			// onActivityResult runs on the UI thread, so myLooper is the main looper here. The
			// ItemHolder event follows 100 ms later.
			Handler handler = new Handler(Looper.myLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					EventBus.getDefault().post(new ItemHolder(show));
				}
			}, 100L);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>In saving also clear {@link #resumed} flag for moving to background or device lock.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both flags are cleared together: once state is saved, no dialog, cost screen or
		// back-animation finish may start until onResume resets them.
		resumed.set(false);
		canCommit = false;
		AppUtils.onStart();
		super.onSaveInstanceState(outState);
	}
}
