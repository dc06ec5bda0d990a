/*
 * Robolectric tests of the series catalogue reached from the drawer's nav_flix entry. FlixManager
 * loads series, seasons and episodes; FlixFragment, FlixSeasonFragment and FlixEpisodeFragment
 * show them in rows that the tests find by header and footer text. setUp drops FlixManager's
 * singleton and cached files and saves credentials, so each test loads the catalogue afresh, and
 * await drives the main looper's clock while polling. The tests cover navigation, search, buying
 * and playing episodes, choosing the next episode, the shake detector and how long the cached
 * catalogue lasts on each network type.
 */
package com.eltaza.otrapp2;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltaza.otrapp2.flix.Episode;
import com.eltaza.otrapp2.flix.FlixManager;
import com.eltaza.otrapp2.flix.Season;
import com.eltaza.otrapp2.flix.Series;
import com.eltaza.otrapp2.flix.StreamCache;
import com.eltaza.otrapp2.fragments.FlixEpisodeFragment;
import com.eltaza.otrapp2.fragments.FlixFragment;
import com.eltaza.otrapp2.fragments.FlixSeasonFragment;
import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.ShakeDetector;

import org.apache.commons.io.FileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlixTest {

    /** The messages the app posts for its screens to show. */
    public static final class Snacks {
        /**
         * Filled from EventBus posts of TextIconSpec; the test registers it before the action and
         * unregisters it in finally.
         */
        final List<String> texts = new ArrayList<>();

        @Subscribe
        public void onSnack(TextIconSpec spec) {
            texts.add(spec.text);
        }
    }

    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build a new manager; clearCachedFiles then
        // removes the catalogue an earlier test stored.
        FlixManager.instance = null;
        FlixManager.getInstance(app).clearCachedFiles();
        // The buying and playing tests expect this account to be able to pay for episodes.
        AppSettings.saveCredentials(app, "anna@example.org", "geheim123");
    }

    /** Like StandIn.waitFor, but lets the fake clock run so delayed messages and frames happen. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 15 s of real time; each round moves the looper clock 50 ms, then sleeps
        // 20 ms so worker threads progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    private void openFlix() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.navigation);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_flix));
        // More than one header means "New episodes" and at least one genre row are shown.
        await(() -> headers().size() > 1);
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private List<String> headers() {
        List<String> out = new ArrayList<>();
        // Returns an empty list while another screen is shown or the view is not built, so polls
        // in await never throw.
        if (!(screen() instanceof FlixFragment) || screen().getView() == null) return out;
        ViewGroup rows = screen().getView().findViewById(R.id.row_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.header)).getText().toString());
        }
        return out;
    }

    /** The catalogue row with this header (only the items on screen are views). */
    private RecyclerView row(String header) {
        ViewGroup rows = screen().getView().findViewById(R.id.row_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (header.equals(((TextView) row.findViewById(R.id.header)).getText().toString())) {
                return row.findViewById(R.id.show_container);
            }
        }
        throw new AssertionError("no row " + header + " in " + headers());
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** Opens the series (by the name under its image) from its genre row; returns the next screen's rows. */
    private ViewGroup open(String genre, String series, Class<? extends Fragment> next) throws Exception {
        RecyclerView row = row(genre);
        for (int i = 0; i < row.getChildCount(); i++) {
            View item = row.getChildAt(i);
            // Every item whose footer matches gets its image clicked; the series must be among the
            // row's visible views.
            if (series.equals(text(item, R.id.footer))) item.findViewById(R.id.image).performClick();
        }
        // Waits until the expected fragment is shown and its rows are built.
        await(() -> next.isInstance(screen()) && screen().getView() != null
                && ((ViewGroup) screen().getView().findViewById(R.id.row_container)).getChildCount() > 0);
        return screen().getView().findViewById(R.id.row_container);
    }

    @Test
    public void catalogueShowsNewestEpisodesThenARowPerGenre() throws Exception {
        openFlix();
        List<String> headers = headers();
        assertEquals("New episodes", headers.remove(0));
        // The TreeSet sorts the genre headers and drops duplicates, so the order of the rows does
        // not matter.
        assertEquals(Arrays.asList("Dokumentation", "Drama", "Krimi", "Show"), new ArrayList<>(new TreeSet<>(headers)));
        // 2 * 4 + 6 + 3 + 3 * 2 = 8 + 6 + 3 + 6 = 23 recent episodes; the adapter count includes
        // items that are off screen.
        assertEquals(2 * 4 + 6 + 3 + 3 * 2, row("New episodes").getAdapter().getItemCount());
        assertEquals("S1E1 · Die Hafenwache - Folge 1", text(row("New episodes").getChildAt(0), R.id.header));
        assertEquals("Die Hafenwache", text(row("Krimi").getChildAt(0), R.id.footer));

        // a second load of the catalogue, as the weekly job's, replaces the lists instead of adding to them
        FlixManager flix = FlixManager.getInstance(app);
        int krimi = flix.seriesByGenre.get("Krimi").size();
        // Clearing loaded before reloadData forces a second full load, as the weekly job would.
        flix.loaded = false;
        flix.reloadData();
        await(() -> flix.loaded);
        assertEquals(2 * 4 + 6 + 3 + 3 * 2, flix.recentEpisodes.size());
        // Unchanged counts after the second load show that the lists were replaced rather than
        // appended to.
        assertEquals(krimi, flix.seriesByGenre.get("Krimi").size());
    }

    @Test
    public void aSeriesOpensItsSeasonsAndASeasonItsEpisodes() throws Exception {
        openFlix();
        ViewGroup seasons = open("Krimi", "Die Hafenwache", FlixSeasonFragment.class);
        assertEquals(2, seasons.getChildCount());
        assertEquals("Season 2", text(seasons.getChildAt(1), R.id.footer));
        // Each season row shows its episode count.
        assertEquals("4 episodes", text(seasons.getChildAt(1), R.id.episodes));

        // Opening the second season of the series shows its four episodes.
        seasons.getChildAt(1).performClick();
        await(() -> screen() instanceof FlixEpisodeFragment && screen().getView() != null);
        ViewGroup episodes = screen().getView().findViewById(R.id.row_container);
        assertEquals(4, episodes.getChildCount());
        assertEquals("Season 2", ((TextView) screen().getView().findViewById(R.id.season)).getText().toString());
        assertEquals("Die Hafenwache - Folge 3", text(episodes.getChildAt(2), R.id.footer));
        // The cost is shown in points.
        assertEquals("25 Pt", text(episodes.getChildAt(2), R.id.cost));

        // Back goes from the episodes to the seasons, and again to the catalogue, without
        // finishing the activity.
        main.onBackPressed();
        await(() -> screen() instanceof FlixSeasonFragment && screen().getView() != null);
        main.onBackPressed();
        await(() -> headers().size() > 1);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aOneSeasonSeriesGoesStraightToItsEpisodes() throws Exception {
        openFlix();
        // A series with a single season skips the season screen and shows its 6 episodes directly.
        assertEquals(6, open("Drama", "Stadtklinik", FlixEpisodeFragment.class).getChildCount());
    }

    @Test
    public void aSeasonScreenWithoutASeriesGoesBackToTheCatalogue() throws Exception {
        openFlix();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(R.id.nav_epg));
        // With no current series, the season screen has nothing to show.
        FlixManager.getInstance(app).currentSeries = null;
        main.showScreen(new FlixSeasonFragment());
        await(() -> headers().size() > 1);
        // The screen falls back to the catalogue and restores its title.
        assertEquals(app.getString(R.string.otr_flix), main.getTitle().toString());
    }

    @Test
    public void theClearCacheMenuDropsTheStoredCatalogue() throws Exception {
        openFlix();
        // The cached catalogue is stored under StreamCache's name for the key "FlixFragment".
        File cached = new File(StreamCache.getInstance(app).getDirectory(), StreamCache.fileName("FlixFragment"));
        assertTrue(cached.exists());
        shadowOf(main).clickMenuItem(R.id.menu_clear_flix_cache);
        assertFalse(cached.exists());
        // The menu deletes the file and marks the catalogue as not loaded.
        assertFalse(FlixManager.getInstance(app).loaded);
    }

    @Test
    public void searchNarrowsTheRows() throws Exception {
        openFlix();
        View fab = screen().getView().findViewById(R.id.fab);
        // The first tap opens the search bar and the second runs the search with its text.
        fab.performClick();
        ((TextView) screen().getView().findViewById(R.id.search_bar)).setText("KLINIK");
        fab.performClick();
        await(() -> headers().equals(Arrays.asList("New episodes", "Drama")));
        // "KLINIK" finds "Stadtklinik", so the search ignores case; only its 6 episodes stay in
        // the new episodes row.
        assertEquals(6, row("New episodes").getAdapter().getItemCount());
        assertEquals(1, row("Drama").getAdapter().getItemCount());
    }

    @Test
    public void buyingAnEpisodeWithPointsMarksItBoughtAndStartsThePlayer() throws Exception {
        openFlix();
        // Clicking the first episode of the single-season series buys it with points.
        open("Drama", "Stadtklinik", FlixEpisodeFragment.class).getChildAt(0).performClick();
        // The player is started asynchronously, so the test waits for the started intent.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The player reads the episode from the service's watchlist_file.php, with series, season
        // and episode numbered from 1.
        assertEquals(System.getProperty("otr.service") + "/downloader/api/android/watchlist_file.php?series=1&season=1&episode=1",
                play.getDataString());
        assertTrue(FlixManager.getInstance(app).currentSeason.episodes.get(0).downloaded);
        // The purchase is also kept in the FLIX_DATA preferences under series name, season and
        // episode.
        assertTrue(app.getSharedPreferences("FLIX_DATA", 0).getBoolean("Stadtklinik-S1E1", false));
    }

    @Test
    public void withoutPointsTheServiceRefusesWithItsMessage() throws Exception {
        String email = "flix." + System.nanoTime() + "@example.org";
        // A new account from signUp, so the episode click meets an account the service refuses.
        Matcher password = Pattern.compile("<PASSWORD>(.*)</PASSWORD>").matcher(OtrApiClient.getInstance(app).signUp(email));
        assertTrue(password.find());
        AppSettings.saveCredentials(app, email, password.group(1));
        Snacks snacks = new Snacks();
        EventBus.getDefault().register(snacks);
        try {
            openFlix();
            open("Krimi", "Die Hafenwache", FlixSeasonFragment.class).getChildAt(0).performClick();
            await(() -> screen() instanceof FlixEpisodeFragment && screen().getView() != null);
            ((ViewGroup) screen().getView().findViewById(R.id.row_container)).getChildAt(0).performClick();
            await(() -> !snacks.texts.isEmpty());
        } finally {
            EventBus.getDefault().unregister(snacks);
        }
        // The service's refusal message is posted once, as the only snack.
        assertEquals(Arrays.asList("Nicht genug Punkte fuer diese Folge."), snacks.texts);
        // No player intent is started after the refusal.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(FlixManager.getInstance(app).currentSeason.episodes.get(0).downloaded);
    }

    private static Series series(FlixManager flix, String genre, String name) {
        // Looks up the series by name within one genre, and fails the test if it is missing.
        for (Series series : flix.seriesByGenre.get(genre)) if (name.equals(series.name)) return series;
        throw new AssertionError(name);
    }

    /** Plays the episode (bought with points) and returns the episode armed as the next one. */
    private Episode playAndGetNext(Episode episode) throws Exception {
        FlixManager.getInstance(app).playEpisode(episode);
        // getNextStartedActivity consumes the intent, so each call waits for the player of this
        // episode.
        await(() -> shadowOf(app).getNextStartedActivity() != null);
        return FlixManager.getInstance(app).nextEpisode;
    }

    @Test
    public void theNextEpisodeIsTheFollowingNumberOrTheFirstOfTheNextSeason() throws Exception {
        openFlix();
        Series series = series(FlixManager.getInstance(app), "Krimi", "Die Hafenwache");
        Season first = series.seasons.get(0), second = series.seasons.get(1);
        // Episode index 1 leads to index 2 of the same season.
        assertEquals(first.episodes.get(2), playAndGetNext(first.episodes.get(1)));
        // The last episode of season 1 leads to the first of season 2.
        assertEquals(second.episodes.get(0), playAndGetNext(first.episodes.get(3)));
        // The last episode of the last season has no next one.
        assertNull(playAndGetNext(second.episodes.get(3)));
    }

    @Test
    public void aShakeArmsTheNextEpisodeOnlyWithAutoplayOn() throws Exception {
        // Any media source gets default media info, so the player used by this screen can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        openFlix();
        FlixManager flix = FlixManager.getInstance(app);
        flix.nextEpisode = series(flix, "Drama", "Stadtklinik").seasons.get(0).episodes.get(1);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        SensorEventListener detector = null;
        // Finds the ShakeDetector among the listeners registered on the sensor manager.
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            if (listener instanceof ShakeDetector) detector = listener;
        }
        // An acceleration of 20 on the x axis alone.
        SensorEvent shake = SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{20f, 0f, 0f}).build();

        // Autoplay defaults to true in preferences, so the first click turns it off.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_autoplay));
        assertFalse(AppUtils.getBooleanPreference(app, "autoplay", true));
        detector.onSensorChanged(shake);
        // With autoplay off, the shake does not start a refresh.
        assertFalse(flix.refreshing);

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_autoplay));
        detector.onSensorChanged(shake);
        // With autoplay back on, the same shake starts one.
        assertTrue(flix.refreshing);
    }

    @Test
    public void theCachedShowListLastsADayOnWifiAndTwoWeeksOnMobile() throws Exception {
        File cached = new File(StreamCache.getInstance(app).getDirectory(), StreamCache.fileName("FlixFragment"));
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Background data is reported as allowed, so the network type alone decides the cache's
        // lifetime.
        network.setBackgroundDataSetting(true); // what devices answer since Android 4
        // Each round gets a new two-day-old cache and a new manager, first on mobile, then on
        // wifi.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            cached.getParentFile().mkdirs();
            FileUtils.writeStringToFile(cached, "{\"shows\":[{\"title\":\"Archivserie\",\"genre\":\"Archiv\",\"season_count\":1,\"seasons\":[]}]}");
            // Two days is past the wifi limit of a day but within the two weeks kept on mobile.
            cached.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
            FlixManager.instance = null;
            FlixManager flix = FlixManager.getInstance(app);
            flix.reloadData();
            await(() -> flix.loaded);
            // On wifi the stale cache is replaced by the service's catalogue; on mobile only the
            // cached Archiv genre is loaded.
            assertEquals(type == ConnectivityManager.TYPE_WIFI ? Arrays.asList("Dokumentation", "Drama", "Krimi", "Show")
                    : Arrays.asList("Archiv"), new ArrayList<>(new TreeSet<>(flix.seriesByGenre.keySet())));
        }
    }
}
