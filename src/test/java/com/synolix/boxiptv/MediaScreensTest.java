/*
 * Drives the film info, series, catch-up and radio screens under Robolectric, each reached by
 * browsing a section and clicking a channel, and checks the text they show and the intents they
 * start. Before each test, setUp signs in and runs the update, so every screen reads a filled
 * catalogue. It also switches the JVM's default zone to UTC; tearDown puts the saved zone back.
 * Background work is awaited in two ways: by conditions on views, or by settle, which drains
 * AsyncTask's pool and then the main looper.
 */
package com.synolix.boxiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.boxiptv.util.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 11: the film info, series, catch-up and radio screens, each opened from its adapter on the
 * browse screen, with the stand-in panel's items and one mistake of the panel's that it takes calmly.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * Holds the default zone from setUp until tearDown; the default is JVM-wide, so without the
     * restore later tests would keep running in UTC.
     */
    private TimeZone zone;

    /** The device keeps the panel's zone (UTC). */
    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // Set before the screens open, so every time they format in the default zone comes out in
        // UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestSupport.signIn();
        BrowseTest.update();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Waits until the background tasks are done and their results have reached the screen. */
    private static void settle() {
        // Both the active count and the queue must be zero: a task still queued behind a running
        // one, or one not yet started, would otherwise be missed.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestSupport.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // A finished task's result waits as a message on the main looper; idling runs it, so the
        // views are updated before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity activity, int id) {
        // Throws if the id is absent from the activity or names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void filmInfoShowsPanelDetailsAndPlays() {
        // Clicking position 0 picks the first film in the list.
        ChannelListActivity films = BrowseTest.browse(4);
        ChannelListActivity.channelListView.performItemClick(null, 0, 0);
        MovieInfoActivity film = (MovieInfoActivity) BrowseTest.start(films);
        // The details arrive only after the info request answers; waiting on non-empty text keeps
        // the asserts from running before the response.
        TestSupport.waitFor(() -> text(film, R.id.txt_movie_details).length() > 0);
        assertEquals("Night Train", text(film, R.id.txt_movie_name));
        assertEquals("Rating: 6.4  Genre: Thriller  Duration: 01:35:00", text(film, R.id.txt_movie_details));
        assertEquals("A mystery on the last train of the night.", text(film, R.id.txt_movie_plot));
        film.findViewById(R.id.btn_movie_play).performClick();
        Intent play = shadowOf(film).getNextStartedActivity();
        assertEquals(PlayStreamActivity.class.getName(), play.getComponent().getClassName());
        // The film's own container extension
        assertEquals(TestSupport.SERVER + "/movie/demo/demo1234/202.mkv", play.getStringExtra("streamurl"));
        // A static that the play click sets; it is global, so later readers see the last value
        // set.
        assertEquals("VOD", Config.section);
        assertEquals("Rating: 6.4  Genre: Thriller  Duration: 01:35:00", play.getStringExtra("program_desc"));

        // A film the panel does not know (404): its name, no details, and it still plays.
        MovieInfoActivity unknown = Robolectric.buildActivity(MovieInfoActivity.class,
                new Intent(film.getIntent()).putExtra("stream_id", "299")).setup().get();
        // The copied intent changes only stream_id, so the name still comes from the extras, while
        // the details come from the request for vod_id=299; settle then lets the failed task
        // finish.
        TestSupport.waitForRequest("vod_id=299");
        settle();
        assertEquals("Night Train", text(unknown, R.id.txt_movie_name));
        // The failed lookup leaves the details empty rather than closing the screen.
        assertEquals("", text(unknown, R.id.txt_movie_details));
        unknown.findViewById(R.id.btn_movie_play).performClick();
        // The play intent carries the same empty details as its description.
        assertEquals("", shadowOf(unknown).getNextStartedActivity().getStringExtra("program_desc"));
    }

    @Test
    public void seriesListsEpisodesOfEverySeasonOrSaysThereAreNone() {
        ChannelListActivity browse = BrowseTest.browse(5);
        ChannelListActivity.channelListView.performItemClick(null, 0, 0);
        SeriesActivity series = (SeriesActivity) BrowseTest.start(browse);
        assertEquals("Harbour Lights", text(series, R.id.txt_series_name));
        assertEquals("Cast: G. Actor, H. Actor  Director: I. Director", text(series, R.id.txt_series_cast));
        assertEquals("Life in a small harbour town.", text(series, R.id.txt_series_plot));
        assertEquals("Rating: 7.8  Genre: Drama Date: 2018-09-01", text(series, R.id.txt_series_desc));
        // Three rows in all, across both seasons.
        TestSupport.waitFor(() -> SeriesActivity.episodeListView.getChildCount() == 3);
        String episodes = TestSupport.texts(SeriesActivity.episodeListView);
        // Position in the joined row text gives the order: season one's episode must come before
        // season two's.
        assertTrue(episodes, episodes.indexOf("Harbour Lights - S01E02") < episodes.indexOf("Harbour Lights - S02E01"));
        // Position 2 is the third row, the episode whose stream is 403.
        SeriesActivity.episodeListView.performItemClick(null, 2, 0);
        Intent play = shadowOf(series).getNextStartedActivity();
        assertEquals(TestSupport.SERVER + "/series/demo/demo1234/403.mkv", play.getStringExtra("streamurl"));

        // Office Hours (302), in the second category, has no episodes yet.
        browse.categoryListView.performItemClick(null, 1, 0);
        // Position 1 is the second category; the channel list shows names in upper case, so the
        // wait matches "OFFICE HOURS".
        TestSupport.waitFor(() -> TestSupport.texts(ChannelListActivity.channelListView).contains("OFFICE HOURS"));
        ChannelListActivity.channelListView.performItemClick(null, 0, 0);
        SeriesActivity empty = (SeriesActivity) BrowseTest.start(browse);
        // An empty list never gets children, so the wait is on the adapter being set rather than
        // on the child count.
        TestSupport.waitFor(() -> SeriesActivity.episodeListView.getAdapter() != null);
        assertEquals(0, SeriesActivity.episodeListView.getAdapter().getCount());
        // The empty-state text replaces the list.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txt_no_episodes).getVisibility());
    }

    @Test
    public void catchupListsArchivedProgrammesAndPlaysTheirTimeshift() {
        // A one-slot array, because the lambda cannot assign a local; the activity is needed after
        // the block to copy its intent.
        CatchupActivity[] catchup = new CatchupActivity[1];
        TestSupport.withinAnHour(() -> {
            ChannelListActivity browse = BrowseTest.browse(2);
            // The category holds a single channel with an archive.
            assertEquals(1, ChannelListActivity.channelListView.getAdapter().getCount());
            ChannelListActivity.channelListView.performItemClick(null, 0, 0);
            catchup[0] = (CatchupActivity) BrowseTest.start(browse);
            ListView programmes = catchup[0].findViewById(R.id.list_programmes);
            TestSupport.waitFor(() -> programmes.getAdapter() != null);
            // Guide times are minutes from the start of the stand-in's current hour, in UTC.
            long hour = System.currentTimeMillis() / 3600000 * 3600000;
            // hour floors the clock to the hour, e.g. 10:47 UTC gives 10:00; start is 180 minutes
            // earlier, 07:00, and the first programme ends 120 minutes earlier, 08:00.
            Date start = new Date(hour - 180 * 60000);
            String shown = TestSupport.texts(programmes);
            // Three programmes are listed, the first shown as "MMM dd  h:mm a - h:mm a", e.g. a
            // start at 07:00 reads "7:00 AM".
            assertEquals(3, programmes.getAdapter().getCount());
            assertTrue(shown, shown.startsWith("Early News\n" + utc("MMM dd  h:mm a", start) + " - "
                    + utc("h:mm a", new Date(hour - 120 * 60000)) + "\nBusiness Hour\n"));
            // Newsday is listed and News Now is not.
            assertTrue(shown, shown.contains("Newsday") && !shown.contains("News Now"));
            programmes.performItemClick(null, 0, 0);
            Intent play = shadowOf(catchup[0]).getNextStartedActivity();
            // The start is written as "yyyy-MM-dd:HH-mm", e.g. 07:00 gives "…:07-00", between the
            // path's "60" segment and the stream id 101.
            assertEquals(TestSupport.SERVER + "/timeshift/demo/demo1234/60/" + utc("yyyy-MM-dd:HH-mm", start) + "/101.ts",
                    play.getStringExtra("streamurl"));
            // c_array passes the listed programmes on to the player, including the second one.
            assertTrue(play.getStringExtra("c_array").contains("Business Hour"));
        });

        // World Report (102) keeps no archive: the panel lists its programmes, none recorded.
        CatchupActivity none = Robolectric.buildActivity(CatchupActivity.class, new Intent(catchup[0].getIntent())
                .putExtra("stream_id", "102").putExtra("tv_archive_duration", "0")).setup().get();
        // The copy changes the stream to 102 and its archive duration to "0"; every other extra
        // stays as the first screen had it.
        ListView empty = none.findViewById(R.id.list_programmes);
        TestSupport.waitFor(() -> empty.getAdapter() != null);
        // The adapter is set but holds no row.
        assertEquals(0, empty.getAdapter().getCount());
        assertEquals(View.VISIBLE, none.findViewById(R.id.txt_no_archive).getVisibility());
    }

    /**
     * The formatter is pinned to UTC, so its results match the screens' however the default zone
     * stands; month and AM/PM words follow the default locale.
     */
    private static String utc(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    @Test
    public void radioPlaysTheStationOfTheRadioCategory() {
        // Only requests logged after this index count, so an earlier test's requests for the same
        // stream cannot satisfy the check.
        int before = TestSupport.server().requests().size();
        ChannelListActivity browse = (ChannelListActivity) BrowseTest.openFromHome(3);
        TestSupport.waitFor(() -> ChannelListActivity.channelListView.getAdapter() != null);
        // The first category's two channels are television, not radio.
        assertEquals(0, ChannelListActivity.channelListView.getAdapter().getCount());
        // Position 2 is the third category, the one holding the station.
        browse.categoryListView.performItemClick(null, 2, 0);
        TestSupport.waitFor(() -> ChannelListActivity.channelListView.getChildCount() > 0);
        ChannelListActivity.channelListView.performItemClick(null, 0, 0);
        RadioPlayerActivity radio = (RadioPlayerActivity) BrowseTest.start(browse);
        assertEquals("Stand-in FM", text(radio, R.id.txt_radio_name));
        // The station's stream 104 is requested from the moment the screen opens, before any
        // button is pressed.
        TestSupport.waitFor(() -> TestSupport.server().requests().subList(before, TestSupport.server().requests().size())
                .contains("/live/demo/demo1234/104.ts"));
        // The panel gives the station no icon: the logo stands in.
        TestSupport.waitFor(() -> ((ImageView) radio.findViewById(R.id.img_radio_icon)).getDrawable() != null);
        // The first click pauses the already-playing stream; the second click starts it again.
        radio.findViewById(R.id.btn_radio_play).performClick();
        assertFalse(radio.player.getPlayWhenReady());
        radio.findViewById(R.id.btn_radio_play).performClick();
        assertTrue(radio.player.getPlayWhenReady());
    }
}
