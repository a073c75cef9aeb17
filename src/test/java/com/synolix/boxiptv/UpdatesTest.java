/*
 * Checks the three ways content gets downloaded, the Update contents buttons in Settings, the
 * guide screen's refresh and the scheduled EPGJobService, by comparing CategoryStore,
 * CategoryFilterStore, the guide file and the preferences with the catalogue JSON the local server
 * answers from. setUp signs in, reads that catalogue, resets Config's busy count and server URLs
 * and deletes the guide file, so each test starts without another's results. A successful update
 * screen closes itself and run waits for that, while failsKeepingTheStores waits for the failure
 * text. A refused account is made by replacing the stored password, after which the paths checked
 * must leave earlier stores intact and hold no download time.
 */
package com.synolix.boxiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryFilterStore;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.epg.EPGActivity;
import com.synolix.boxiptv.model.Category;
import com.synolix.boxiptv.model.ChannelItem;
import com.synolix.boxiptv.model.SeriesItem;
import com.synolix.boxiptv.model.StreamItem;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.updatecontents.UpdateTvVodSeries;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.EPGJobService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The update screens fill the stores and the guide from the account on the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The guide file in the app's data directory; whether it exists tells a guide download from a
     * content-only one.
     */
    private static final File EPG = new File("/data/data/" + Config.bundleIdKey + "/epg.xml");
    /**
     * The same catalogue file the server serves, parsed per test as the expected data.
     */
    private JSONObject catalogue;
    private CategoryStore store;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn();
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/catalogue.json")),
                StandardCharsets.UTF_8));
        store = new CategoryStore(TestSupport.context());
        // Config's fields are static, so they are set here to give each test the same busy count
        // and URLs whatever ran before.
        Config.updateRunning = 0;
        Config.vodServerUrl = "no";
        Config.seriesServerUrl = "no";
        // Deleted so assertGuide and the no-guide check see only a file written by this test.
        EPG.delete();
    }

    @Test
    public void updateAllFillsTheStoresAndSavesTheGuide() throws Exception {
        run(fromSettings(R.id.btn_ffmpeg)); // "Update All"
        // Update All fills live, VOD and series stores and also the guide and the category
        // filters.
        assertLive();
        assertVodAndSeries();
        // gfilter_n's categories: the Live and VOD filters of the stand-in's configuration
        CategoryFilterStore filters = new CategoryFilterStore(TestSupport.context());
        assertEquals("yes", filters.isCategoryEnabled("Movies", "VOD"));
        assertEquals("no", filters.isCategoryEnabled("Documentaries", "VOD"));
        assertGuide();
        // A successful content download records its time; the busy count is back at 0 once the
        // screen has closed.
        assertTrue(TestSupport.prefs().contains("tvvodseries_dl_time"));
        assertEquals(0, Config.updateRunning);
    }

    @Test
    public void updateTvVodSeriesFillsTheStoresWithoutTheGuide() throws Exception {
        // Built directly instead of through run, so Back can be pressed while the downloads are
        // still going.
        Activity update = Robolectric.buildActivity(UpdateTvVodSeries.class, fromSettings(R.id.btn_vlc)).setup().get();
        // Back while the downloads run is ignored, and the busy flag stays theirs.
        update.onBackPressed();
        assertFalse(update.isFinishing());
        // The count of 1 is this screen's own running update.
        assertEquals(1, Config.updateRunning);
        TestSupport.waitFor(update::isFinishing);
        assertLive();
        assertVodAndSeries();
        // This button downloads no guide, so the file deleted in setUp must still be absent.
        assertFalse(EPG.exists());
        assertTrue(TestSupport.prefs().contains("tvvodseries_dl_time"));
        assertEquals(0, Config.updateRunning);
    }

    @Test
    public void guideRefreshFillsTheLiveStoreAndSavesTheGuide() throws Exception {
        Activity guide = Robolectric.buildActivity(EPGActivity.class).setup().get();
        // The refresh opens an update screen; run builds it from the recorded intent and waits for
        // it to close.
        guide.findViewById(R.id.btn_epg_refresh).performClick();
        run(shadowOf(guide).getNextStartedActivity());
        assertLive();
        assertGuide();
        assertEquals(0, Config.updateRunning);
    }

    @Test
    public void updatesWithARefusedAccountKeepTheStoresAndSayTheyFailed() throws Exception {
        // A successful Update All first fills the stores and records both times, so the failures
        // below are checked against full stores and must remove their time, not merely leave it
        // unwritten.
        run(fromSettings(R.id.btn_ffmpeg));
        refuseTheAccount();
        failsKeepingTheStores(fromSettings(R.id.btn_vlc), "tvvodseries_dl_time");
        failsKeepingTheStores(fromSettings(R.id.btn_ffmpeg), "epg_dl_time");
        Activity guide = Robolectric.buildActivity(EPGActivity.class).setup().get();
        guide.findViewById(R.id.btn_epg_refresh).performClick();
        // The guide refresh fails the same way and must leave the stores the Update All filled.
        failsKeepingTheStores(shadowOf(guide).getNextStartedActivity(), "epg_dl_time");
    }

    @Test
    public void scheduledJobRefreshesAGuideOverThreeHoursOldAndFinishesWithItsDownloads() throws Exception {
        // The default zone is JVM-wide, so it is swapped for one where it is now 14:xx and
        // restored in finally.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TestSupport.afternoon());
        try {
            store.saveLiveStreams(catalogue.getJSONArray("live_streams"));
            // epg_dl_time written five hours back in the pattern the app reads; for example at
            // 14:10 it reads 09:10 the same day, past the three-hour limit.
            String before = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 5 * 3600000));
            TestSupport.prefs().edit().putString("epg_dl_time", before).commit();
            int from = TestSupport.server().requests().size();
            EPGJobService job = Robolectric.setupService(EPGJobService.class);
            job.onStartJob(null);
            // While the chain's first download runs (the main looper held), the job is not done.
            long end = System.currentTimeMillis() + 30000;
            // The request log is polled without idling the main looper, so the results the chain
            // posts there stay queued and it cannot move on.
            while (PlayerTest.countSince(from, "action=get_live_streams") == 0) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            // A short pause lets the download answer; the job still unfinished shows it waits for
            // its chain instead of finishing on start.
            Thread.sleep(200);
            assertFalse(shadowOf(job).getIsJobFinished());
            // waitFor idles the looper, so the queued results run and the chain completes.
            TestSupport.waitFor(shadowOf(job)::getIsJobFinished);
            assertNotEquals(before, TestSupport.prefs().getString("epg_dl_time", null));
            assertLive();
            assertGuide();
            assertEquals(0, Config.updateRunning);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void scheduledJobWithARefusedAccountKeepsTheChannelsAndRecordsNoGuideTime() throws Exception {
        // Channels stored first so the test can prove a failing refresh does not clear them.
        store.saveLiveStreams(catalogue.getJSONArray("live_streams"));
        refuseTheAccount();
        int from = TestSupport.server().requests().size();
        EPGJobService job = Robolectric.setupService(EPGJobService.class);
        job.onStartJob(null);
        // Both conditions are needed: a finished job alone would not show that it went as far as
        // requesting the guide.
        TestSupport.waitFor(() -> shadowOf(job).getIsJobFinished() && PlayerTest.countSince(from, "/xmltv.php") > 0);
        assertEquals(catalogue.getJSONArray("live_streams").length(), store.channelCount());
        // No guide time was written in this test, and the failed refresh adds none.
        assertFalse(TestSupport.prefs().contains("epg_dl_time"));
        assertEquals(0, Config.updateRunning);
    }

    /** The panel's password was changed: it refuses the one the profile keeps. */
    private static void refuseTheAccount() {
        // The profile is replaced, deleted and added again, with the password "changed", which the
        // server refuses.
        AccountStore accounts = new AccountStore(TestSupport.context());
        accounts.deleteAccount(TestSupport.PROFILE);
        accounts.addAccount(TestSupport.PROFILE, Encrypt.encrypt("demo"), Encrypt.encrypt("changed"), Encrypt.encrypt(TestSupport.SERVER));
    }

    /** Starts the update screen: it says the update failed, stays open, records no time and keeps the stores. */
    private void failsKeepingTheStores(Intent intent, String time) throws Exception {
        Activity update = start(intent);
        TextView info = update.findViewById(R.id.txt_info);
        // A failed screen stays open, so the wait is on its info text rather than on isFinishing.
        TestSupport.waitFor(() -> info.getText().toString().equals("Update failed. Please try again later."));
        assertFalse(update.isFinishing());
        assertFalse(TestSupport.prefs().contains(time));
        assertEquals(0, Config.updateRunning);
        assertLive();
        assertVodAndSeries();
    }

    /** Settings > Update contents > the button: the screen it opens. */
    private static Intent fromSettings(int button) {
        // The Update contents tile is found by title, not position; its click opens a dialog whose
        // button starts the update screen.
        SettingsMenuActivity settings = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        AdapterView<?> grid = settings.findViewById(R.id.giveView);
        String title = settings.getString(R.string.xc_update_contents);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(null, i, 0);
            }
        }
        // The latest dialog is the one the tile click just opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Starts the update screen and waits until it closes itself, its downloads done. */
    private static void run(Intent intent) throws Exception {
        // The activity is built once and its isFinishing polled while waitFor idles the looper.
        TestSupport.waitFor(start(intent)::isFinishing);
    }

    /** Starts the update screen that the intent names. */
    private static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so one helper starts whichever update
        // screen the button or refresh chose.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void assertLive() throws Exception {
        // channelCount is compared with all live streams of every type, and each live category's
        // names with the store's list of all types.
        assertEquals(catalogue.getJSONArray("live_streams").length(), store.channelCount());
        assertCategories("live_categories", store.getLiveCategories());
        assertSection("live_streams", "live_categories", id -> names(store.getStreams("all", id, "ASC"), ChannelItem::getName));
    }

    private void assertVodAndSeries() throws Exception {
        assertCategories("vod_categories", store.getVodCategories());
        assertCategories("series_categories", store.getSeriesCategories());
        assertSection("vod_streams", "vod_categories", id -> names(store.getVodStreams(id, "ASC"), StreamItem::getName));
        assertSection("series", "series_categories", id -> names(store.getSeries(id, "ASC"), SeriesItem::getName));
    }

    private void assertGuide() throws Exception {
        // Each programme title is looked for escaped, as XML writes & as &amp;: "A & B" must
        // appear as <title>A &amp; B</title>.
        String xml = new String(Files.readAllBytes(EPG.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < catalogue.getJSONArray("programmes").length(); i++) {
            assertTrue(xml.contains("<title>" + catalogue.getJSONArray("programmes").getJSONObject(i).getString("title")
                    .replace("&", "&amp;") + "</title>"));
        }
        assertTrue(TestSupport.prefs().contains("epg_dl_time"));
    }

    /** The categories in the panel's order. */
    private void assertCategories(String key, List<Category> stored) throws Exception {
        // Compared by index, so the store must keep the catalogue's category order, not sort it.
        JSONArray expected = catalogue.getJSONArray(key);
        assertEquals(expected.length(), stored.size());
        for (int i = 0; i < expected.length(); i++) {
            assertEquals(expected.getJSONObject(i).getString("category_id"), stored.get(i).getCategoryId());
            assertEquals(expected.getJSONObject(i).getString("category_name"), stored.get(i).getCategoryName());
        }
    }

    /** Each category's items, by name. */
    private void assertSection(String items, String categories, Function<String, List<String>> stored) throws Exception {
        // For each catalogue category, the names of items with that category_id, sorted, must
        // equal the store's ASC list; a category with no items expects an empty list.
        for (int c = 0; c < catalogue.getJSONArray(categories).length(); c++) {
            String id = catalogue.getJSONArray(categories).getJSONObject(c).getString("category_id");
            List<String> expected = new ArrayList<>();
            for (int i = 0; i < catalogue.getJSONArray(items).length(); i++) {
                JSONObject item = catalogue.getJSONArray(items).getJSONObject(i);
                if (item.getString("category_id").equals(id)) {
                    expected.add(item.getString("name"));
                }
            }
            Collections.sort(expected);
            assertEquals(expected, stored.apply(id));
        }
    }

    /**
     * Reduces stored items to their names so lists of any item type compare with the sorted
     * strings.
     */
    private static <T> List<String> names(List<T> items, Function<T, String> name) {
        return items.stream().map(name).collect(Collectors.toList());
    }
}
