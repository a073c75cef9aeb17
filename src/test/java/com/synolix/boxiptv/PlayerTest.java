/*
 * Plays live channels and an episode through PlayStreamActivity, built with the intent the browse
 * screen starts. Config.playerType or the "whichplayer" pref picks between ExoPlayer and
 * xciptvPlayer. channelFromGrid signs in, updates, records the server's request count in from,
 * opens Live TV and clicks a grid position; click returns the intent that click started. Stream
 * and API calls are checked by scanning the request log from that index with countSince and
 * requestSince, which MultiScreenTest also uses. Tests that change the default zone or the
 * server's failure mode put them back in finally.
 */
package com.synolix.boxiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryFilterStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.ijkplayer.xciptvPlayer;
import com.synolix.boxiptv.util.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Playing a channel from the Live TV grid (ExoPlayer and the FFmpeg player) and an episode. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Request-log index set by signInAndUpdate; countSince starts there.
     */
    private int from;

    @Test
    public void channelFromGridPlaysInExoPlayerWithItsShortEpg() {
        // A static shared across tests, so each test sets the player it expects before building
        // the intent.
        Config.playerType = "EXO";
        Intent intent = channelFromGrid(0);
        assertEquals(TestSupport.SERVER + "/live/demo/demo1234/101.ts", intent.getStringExtra("streamurl"));

        PlayStreamActivity player = Robolectric.buildActivity(PlayStreamActivity.class, intent).setup().get();
        // The player asks for the stream given in the intent.
        requestSince(from, "/live/demo/demo1234/101.ts");
        // The ExoPlayer view holds an ExoPlayer instance, not the other player.
        assertTrue(((PlayerView) player.findViewById(R.id.player_view4)).getPlayer() instanceof SimpleExoPlayer);
        // limit=2 asks for two guide entries, shown as the Now and Next lines.
        requestSince(from, "action=get_short_epg&stream_id=101&limit=2");
        TextView desc = player.findViewById(R.id.txt_program_desc);
        // The description is filled only after the guide request answers.
        TestSupport.waitFor(() -> desc.getText().toString().startsWith("Now:"));
        assertEquals("Now: News Now\nNext: Weather Watch", desc.getText().toString());
        assertEquals("Stand-in News", ((TextView) player.findViewById(R.id.txt_program_name)).getText().toString());
        // The side list: the panel's channels of the category, the catalogue's two News channels.
        ListView channels = player.findViewById(R.id.listview_ch);
        TestSupport.waitFor(() -> channels.getAdapter() != null);
        // Two rows, the channels of the grid's first category.
        assertEquals(2, channels.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row, so the text checked is what the
        // first row would show.
        assertEquals("Stand-in News\n", TestSupport.texts(channels.getAdapter().getView(0, null, channels)));
    }

    @Test
    public void playerErrorRestartsTheStream() {
        // The stand-in's stream is a few bytes of text, which no extractor reads: an error each time.
        Config.playerType = "EXO";
        Robolectric.buildActivity(PlayStreamActivity.class, channelFromGrid(0)).setup();
        // Each error restarts the stream, so two or more requests for it show at least one
        // restart; waitOnClock moves the clock so the scheduled retries run.
        waitOnClock(() -> countSince(from, "/live/demo/demo1234/101.ts") >= 2);
    }

    @Test
    public void m3u8StreamIsPlayedAsHlsAndTsAsProgressive() {
        // The media item of an HLS source carries the playlist MIME type; a progressive one none.
        Config.playerType = "EXO";
        // The first play, with the default format, requests .ts, and its media item has no MIME
        // type.
        assertNull(mimeTypeOfPlayed(channelFromGrid(0)));
        // Committed before the second click, so the intent it builds uses the m3u8 format.
        TestSupport.prefs().edit().putString("streamFormat", "m3u8").commit();
        // click reuses the browse screen still open from channelFromGrid.
        assertEquals(MimeTypes.APPLICATION_M3U8, mimeTypeOfPlayed(click(0)));
        requestSince(from, "/live/demo/demo1234/101.m3u8");
    }

    @Test
    public void channelFromGridPlaysInFfmpegPlayer() {
        // Set before browsing; 340 shows that browsing copies it into Config.playerType.
        TestSupport.prefs().edit().putString("whichplayer", "IJK").commit();
        Intent intent = channelFromGrid(1);
        assertEquals("IJK", Config.playerType);

        PlayStreamActivity player = Robolectric.buildActivity(PlayStreamActivity.class, intent).setup().get();
        requestSince(from, "/live/demo/demo1234/102.ts");
        xciptvPlayer ijk = player.findViewById(R.id.player);
        // The xciptvPlayer view is polled until it reports playing.
        TestSupport.waitFor(ijk::isPlaying);
        // With the other player chosen, the ExoPlayer view is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.player_view4).getVisibility());
    }

    @Test
    public void episodeFromSeriesPlaysAndIsMarkedWatched() throws Exception {
        Config.playerType = "EXO";
        // The series section is opened directly, not through the Live TV grid.
        signInAndUpdate();
        BrowseTest.browse(5);
        // click(0) picks the first series and returns the intent that opens SeriesActivity.
        ActivityController<SeriesActivity> seriesScreen = Robolectric.buildActivity(SeriesActivity.class, click(0)).setup();
        SeriesActivity series = seriesScreen.get();
        ListView episodes = SeriesActivity.episodeListView;
        TestSupport.waitFor(() -> episodes.getChildCount() > 0);
        // Passing the row's own view as the clicked view matches how the list reports a tap.
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        Intent intent = shadowOf(series).getNextStartedActivity();
        // c_array is a JSON array of the series' three episodes.
        assertEquals(3, new JSONArray(intent.getStringExtra("c_array")).length());

        // Paused and stopped, as when the player covers the series screen; restarting it later
        // shows whether it refreshes.
        seriesScreen.pause().stop();
        ActivityController<PlayStreamActivity> player = Robolectric.buildActivity(PlayStreamActivity.class, intent).setup();
        requestSince(from, "/series/demo/demo1234/401.mp4");
        String accountId = new AccountStore(TestSupport.context()).getAccount(TestSupport.PROFILE).getId();
        // The watched mark is stored under "<account id>-<stream id>" with the value "yes".
        assertEquals("yes", new CategoryFilterStore(TestSupport.context()).getValue(accountId + "-401"));
        // The row is not redrawn while the series screen is stopped, so it still shows no mark.
        assertEquals(View.GONE, episodes.getChildAt(0).findViewById(R.id.txt_watched).getVisibility());

        // Back from the player, the row the list shows carries the mark.
        player.pause().stop().destroy();
        seriesScreen.restart().resume();
        // Runs what resume posted to the main looper, including the list's redraw.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, episodes.getChildAt(0).findViewById(R.id.txt_watched).getVisibility());
    }

    @Test
    public void channelWithThePanelUnreachableStillPlaysWithAnEmptySideList() {
        Config.playerType = "EXO";
        // Built while the server still answers, so the stream URL in the intent keeps pointing at
        // it.
        Intent intent = channelFromGrid(0);
        // The profile's server stops answering: it now names a closed port of this machine.
        AccountStore accounts = new AccountStore(TestSupport.context());
        accounts.deleteAccount(TestSupport.PROFILE);
        accounts.addAccount(TestSupport.PROFILE, Encrypt.encrypt("demo"), Encrypt.encrypt("demo1234"), Encrypt.encrypt("http://127.0.0.1:1"));

        PlayStreamActivity player = Robolectric.buildActivity(PlayStreamActivity.class, intent).setup().get();
        ListView channels = player.findViewById(R.id.listview_ch);
        TestSupport.waitFor(() -> channels.getAdapter() != null);
        // The side list's request fails and leaves an empty list in place of a missing one.
        assertEquals(0, channels.getAdapter().getCount());
        // The stream comes from the intent, not the profile, so it is still requested.
        requestSince(from, "/live/demo/demo1234/101.ts");
        assertFalse(player.isFinishing());
    }

    @Test
    public void exoPlayerStopsWhileTheScreenIsAwayAndStartsAgainOnReturn() {
        Config.playerType = "EXO";
        ActivityController<PlayStreamActivity> controller = Robolectric.buildActivity(PlayStreamActivity.class, channelFromGrid(0)).setup();
        PlayerView view = controller.get().findViewById(R.id.player_view4);
        Player playing = view.getPlayer();
        // Stopping the screen sends the player back to idle.
        controller.pause().stop();
        assertEquals(Player.STATE_IDLE, playing.getPlaybackState());
        controller.restart().resume();
        // Returning builds a fresh player rather than reusing the stopped one.
        assertNotSame(playing, view.getPlayer());
        assertNotEquals(Player.STATE_IDLE, view.getPlayer().getPlaybackState());
    }

    @Test
    public void sleepPromptComesThreeHoursAfterTheLastChannelStartInTheAfternoon() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TestSupport.afternoon());
        try {
            Config.playerType = "EXO";
            PlayStreamActivity player = Robolectric.buildActivity(PlayStreamActivity.class, channelFromGrid(0)).setup().get();
            // Formatted in the afternoon zone set above; 185 minutes ago is 3 h 05 min, past the
            // three hours the prompt needs.
            player.lastActivityTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 185 * 60000));
            // Moves the clock 61 seconds, far enough for the first check to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the first check
            TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
            assertEquals(Config.agentKey + " " + player.getString(R.string.xc_going_sleep), message.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void playerGoesOnWhenTheAppsApiFails() {
        Config.playerType = "EXO";
        Intent intent = channelFromGrid(0);
        // The app API answers every request with 500 until failAppApi(0) in finally.
        TestSupport.server().failAppApi(500);
        try {
            PlayStreamActivity player = Robolectric.buildActivity(PlayStreamActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the first announcement
            requestSince(from, "tag=msg");
            requestSince(from, "tag=ann");
            // A real second passes, so the failed answers reach the screen before the check.
            long until = System.currentTimeMillis() + 1000; // their answers come back
            TestSupport.waitFor(() -> System.currentTimeMillis() > until);
            // The failures leave the player screen open.
            assertFalse(player.isFinishing());
        } finally {
            TestSupport.server().failAppApi(0);
        }
    }

    /** Signs in and fills the stores through the app's update, as BrowseTest does. */
    private void signInAndUpdate() {
        TestSupport.signIn();
        BrowseTest.update();
        // Taken after the update, so requests the update made do not count.
        from = TestSupport.server().requests().size();
    }

    /** Opens Live TV from the home grid and taps the channel at the position of the first category. */
    private Intent channelFromGrid(int position) {
        signInAndUpdate();
        BrowseTest.browse(0);
        // Waits until the row at the position exists; click passes that row as the clicked view.
        TestSupport.waitFor(() -> ChannelListActivity.channelListView.getChildCount() > position);
        return click(position);
    }

    private static Intent click(int position) {
        GridView grid = ChannelListActivity.channelListView;
        grid.performItemClick(grid.getChildAt(position), position, 0);
        // The grid's context is the browse activity; getNextStartedActivity takes the intent that
        // the click started.
        return shadowOf((ChannelListActivity) grid.getContext()).getNextStartedActivity();
    }

    private static String mimeTypeOfPlayed(Intent intent) {
        // setup runs create, start and resume, so the player has its media item by the next line.
        ActivityController<PlayStreamActivity> controller = Robolectric.buildActivity(PlayStreamActivity.class, intent).setup();
        Player player = ((PlayerView) controller.get().findViewById(R.id.player_view4)).getPlayer();
        String mimeType = player.getCurrentMediaItem().playbackProperties.mimeType;
        // Torn down so the player does not keep running into the next call.
        controller.pause().stop().destroy();
        return mimeType;
    }

    /** Waits while the clock moves: ExoPlayer's playback thread schedules its work on it. */
    private static void waitOnClock(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            // Each check first moves the main looper's clock 50 ms, so work scheduled on it can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    static void requestSince(int from, String part) {
        // Waits until at least one request since from contains the part.
        TestSupport.waitFor(() -> countSince(from, part) > 0);
    }

    static int countSince(int from, String part) {
        List<String> requests = TestSupport.server().requests();
        int count = 0;
        // Counts matches from index from onward, e.g. log ["a/101.ts", "b", "c/101.ts"], from 1
        // and part "101.ts" gives 1; a from at or past the end gives 0.
        for (int i = from; i < requests.size(); i++) {
            if (requests.get(i).contains(part)) {
                count++;
            }
        }
        return count;
    }
}
