package com.synolix.boxiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.database.ChannelLockDb;
import com.synolix.boxiptv.updatecontents.UpdateContents;
import com.synolix.boxiptv.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 10: the browse screen of each home section, its grid taps and long presses, the locks. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() {
        TestSupport.signIn();
        update();
    }

    /** Fills the stores from the stand-in panel as the app's content update does. */
    static void update() {
        Config.retryCounter = 0;
        Config.rememberLoginFlag = "no";
        Config.autoPlayFlag = "no";
        Activity update = Robolectric.buildActivity(UpdateContents.class).setup().get();
        TestSupport.waitFor(update::isFinishing);
    }

    /** The home screen's grid tap on a section (0 TV .. 5 SERIES, 6 guide, 8 settings), the screen it starts. */
    static Activity openFromHome(int position) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((HomeActivity) home).homeGrid.performItemClick(null, position, 0);
        return start(home);
    }

    /** Builds the activity the given one started last, from the intent it started it with. */
    static Activity start(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a section's browse screen and waits until its first category's rows are drawn. */
    static ChannelListActivity browse(int section) {
        ChannelListActivity list = (ChannelListActivity) openFromHome(section);
        TestSupport.waitFor(() -> ChannelListActivity.channelListView.getChildCount() > 0);
        return list;
    }

    @Test
    public void gridTapPlaysChannelWithStreamFormat() {
        TestSupport.prefs().edit().putString("streamFormat", "m3u8").commit();
        ChannelListActivity list = browse(0);
        ChannelListActivity.channelListView.performItemClick(null, 1, 0);
        Intent play = shadowOf(list).peekNextStartedActivity();
        assertEquals(PlayStreamActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(TestSupport.SERVER + "/live/demo/demo1234/102.m3u8", play.getStringExtra("streamurl"));
        assertEquals("World Report", play.getStringExtra("name"));
        assertEquals("1", play.getStringExtra("position"));
        String channels = play.getStringExtra("c_array_filtered");
        assertTrue(channels, channels.contains("\"stream_id\":\"101\"") && channels.contains("\"stream_id\":\"102\""));
        assertTrue(channels, !channels.contains("\"stream_id\":\"103\""));
        String categories = play.getStringExtra("category_list");
        assertTrue(categories, categories.contains("News") && categories.contains("Sports") && categories.contains("Radio"));
    }

    @Test
    public void longPressTogglesFavouriteAndMarker() {
        browse(0);
        View marker = ChannelListActivity.channelListView.getChildAt(0).findViewById(R.id.img_fav);
        assertEquals(View.GONE, marker.getVisibility());
        longPress(0);
        TestSupport.waitFor(() -> favMarker(0) == View.VISIBLE);
        assertEquals("101", new CategoryStore(TestSupport.context()).getChannelFavorites("default", Config.userName)
                .get(0).getStreamId());
        assertEquals(View.GONE, favMarker(1));
        longPress(0);
        TestSupport.waitFor(() -> favMarker(0) == View.GONE);
        assertEquals(0, new CategoryStore(TestSupport.context()).getChannelFavorites("default", Config.userName).size());
    }

    private static void longPress(int position) {
        ChannelListActivity.channelListView.getOnItemLongClickListener()
                .onItemLongClick(ChannelListActivity.channelListView, null, position, 0);
    }

    private static int favMarker(int position) {
        return ChannelListActivity.channelListView.getChildAt(position).findViewById(R.id.img_fav).getVisibility();
    }

    /** A film keeps its container extension, a series every detail the series screen shows. */
    @Test
    public void vodAndSeriesTapsOpenTheirScreens() {
        ChannelListActivity films = browse(4);
        ChannelListActivity.channelListView.performItemClick(null, 0, 0);
        Intent film = shadowOf(films).getNextStartedActivity();
        assertEquals(MovieInfoActivity.class.getName(), film.getComponent().getClassName());
        assertEquals("Night Train", film.getStringExtra("name"));
        assertEquals(TestSupport.SERVER + "/movie/demo/demo1234/202.mkv", film.getStringExtra("streamurl"));

        ChannelListActivity series = browse(5);
        ChannelListActivity.channelListView.performItemClick(null, 0, 0);
        Intent show = shadowOf(series).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("301", show.getStringExtra("series_id"));
        assertEquals("Life in a small harbour town.", show.getStringExtra("plot"));
        assertEquals("G. Actor, H. Actor", show.getStringExtra("cast"));
        assertEquals("I. Director", show.getStringExtra("director"));
        assertEquals("Rating: 7.8  Genre: Drama Date: 2018-09-01", show.getStringExtra("program_desc"));
    }

    @Test
    public void lockedCategoryStaysOutWhileLocked() {
        new ChannelLockDb(TestSupport.context()).addLock("2", "TV", Config.userName);
        TestSupport.prefs().edit().putString("pc_lock", "yes").commit();
        ChannelListActivity locked = browse(0);
        assertEquals("locked", Config.lockState);
        assertEquals(2, locked.categoryListView.getAdapter().getCount());
        assertTrue(Config.categoryList.toString(), !Config.categoryList.toString().contains("Sports"));

        TestSupport.prefs().edit().putString("pc_lock", "no").commit();
        ChannelListActivity unlocked = browse(0);
        assertEquals(3, unlocked.categoryListView.getAdapter().getCount());
        assertTrue(Config.categoryList.toString().contains("Sports"));
    }
}
