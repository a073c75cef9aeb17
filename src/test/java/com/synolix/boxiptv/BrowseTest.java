/*
 * Robolectric tests of the browse screens. Each test signs in and runs the content update, then
 * opens a section from the home grid and works on ChannelListActivity's static list view. The
 * helpers update, openFromHome, start and browse are static so that GuideTest can reuse them.
 * Favourites and locks go straight into CategoryStore and ChannelLockDb, and their effects are
 * read back from the intents the screens start and from the rows they draw.
 */
package com.synolix.boxiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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

    /**
     * Every test starts signed in and with stores filled by a full update, so none depends on the
     * test that ran before it.
     */
    @Before
    public void setUp() {
        TestSupport.signIn();
        update();
    }

    /** Fills the stores from the stand-in panel as the app's content update does. */
    static void update() {
        // Config fields are static and outlive each test, so they are set again before every
        // update.
        Config.updateRunning = 0;
        Config.vodServerUrl = "no";
        Config.seriesServerUrl = "no";
        Activity update = Robolectric.buildActivity(UpdateContents.class).setup().get();
        // The update activity finishes itself when it is done, so waiting for isFinishing waits
        // for the stores to be filled.
        TestSupport.waitFor(update::isFinishing);
    }

    /** The home screen's grid tap on a section (0 TV .. 5 SERIES, 6 guide, 8 settings), the screen it starts. */
    static Activity openFromHome(int position) {
        // homeGrid is driven directly by a click on a position; the view argument is null.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((HomeActivity) home).homeGrid.performItemClick(null, position, 0);
        return start(home);
    }

    /** Builds the activity the given one started last, from the intent it started it with. */
    static Activity start(Activity from) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so a second call
        // returns the next intent started, not this one.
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
        // channelListView is static, so the wait reads whichever ChannelListActivity set it last,
        // here the one just built.
        TestSupport.waitFor(() -> ChannelListActivity.channelListView.getChildCount() > 0);
        return list;
    }

    @Test
    public void gridTapPlaysChannelWithStreamFormat() {
        TestSupport.prefs().edit().putString("streamFormat", "m3u8").commit();
        ChannelListActivity list = browse(0);
        // Position 1 is the second channel of the first category: World Report, stream 102, played
        // with the m3u8 format set above.
        ChannelListActivity.channelListView.performItemClick(null, 1, 0);
        // peek leaves the intent queued, unlike get in start.
        Intent play = shadowOf(list).peekNextStartedActivity();
        assertEquals(PlayStreamActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(TestSupport.SERVER + "/live/demo/demo1234/102.m3u8", play.getStringExtra("streamurl"));
        assertEquals("World Report", play.getStringExtra("name"));
        assertEquals("1", play.getStringExtra("position"));
        String channels = play.getStringExtra("c_array_filtered");
        // The filtered list holds the first category's channels 101 and 102 but not 103, which is
        // in Sports.
        assertTrue(channels, channels.contains("\"stream_id\":\"101\"") && channels.contains("\"stream_id\":\"102\""));
        assertTrue(channels, !channels.contains("\"stream_id\":\"103\""));
        String categories = play.getStringExtra("category_list");
        assertTrue(categories, categories.contains("News") && categories.contains("Sports") && categories.contains("Radio"));
    }

    /** FAV: the selected category's favourite channels, played with that list (issue 4's extras). */
    @Test
    public void favouritesShowTheFavouriteChannelsOfTheCategoryAndPlayThem() {
        CategoryStore store = new CategoryStore(TestSupport.context());
        store.addFavorite("102", Config.userId);
        // Only 102 belongs to the first category, so the favourites list below has exactly one
        // row.
        store.addFavorite("103", Config.userId); // Sports
        ChannelListActivity favourites = browse(1);
        assertEquals(1, ChannelListActivity.channelListView.getAdapter().getCount());
        ChannelListActivity.channelListView.performItemClick(null, 0, 0);
        Intent play = shadowOf(favourites).getNextStartedActivity();
        assertEquals(PlayStreamActivity.class.getName(), play.getComponent().getClassName());
        // This test stores no format, and the URL ends in .ts.
        assertEquals(TestSupport.SERVER + "/live/demo/demo1234/102.ts", play.getStringExtra("streamurl"));
        String channels = play.getStringExtra("c_array_filtered");
        assertTrue(channels, channels.contains("\"stream_id\":\"102\"") && !channels.contains("\"stream_id\":\"101\"")
                && !channels.contains("\"stream_id\":\"103\""));
        String categories = play.getStringExtra("category_list");
        assertTrue(categories, categories.contains("News") && categories.contains("Sports") && categories.contains("Radio"));
    }

    @Test
    public void longPressTogglesFavouriteAndMarker() {
        browse(0);
        // A new channel row starts with its favourite marker hidden.
        View marker = ChannelListActivity.channelListView.getChildAt(0).findViewById(R.id.img_fav);
        assertEquals(View.GONE, marker.getVisibility());
        longPress(0);
        TestSupport.waitFor(() -> favMarker(0) == View.VISIBLE);
        // After the first long press, the only favourite stored is channel 101, and the second row
        // stays unmarked.
        assertEquals("101", new CategoryStore(TestSupport.context()).getChannelFavorites("default", Config.userId)
                .get(0).getStreamId());
        assertEquals(View.GONE, favMarker(1));
        longPress(0);
        TestSupport.waitFor(() -> favMarker(0) == View.GONE);
        // A second long press on the same row removes the favourite, and the store is empty again.
        assertEquals(0, new CategoryStore(TestSupport.context()).getChannelFavorites("default", Config.userId).size());
    }

    private static void longPress(int position) {
        ChannelListActivity.channelListView.getOnItemLongClickListener()
                .onItemLongClick(ChannelListActivity.channelListView, null, position, 0);
    }

    private static int favMarker(int position) {
        return ChannelListActivity.channelListView.getChildAt(position).findViewById(R.id.img_fav).getVisibility();
    }

    @Test
    public void lockedCategoryStaysOutWhileLockedAndIsMarked() {
        // Category 2 of the TV section is locked for this user, and parental control is switched
        // on below.
        new ChannelLockDb(TestSupport.context()).addLock("2", "TV", Config.userId);
        TestSupport.prefs().edit().putString("pc_lock", "yes").commit();
        ChannelListActivity locked = browse(0);
        assertEquals("locked", Config.lockState);
        // With the lock on, only two of the three categories are listed, and Sports is missing
        // from Config.categoryList.
        assertEquals(2, locked.categoryListView.getAdapter().getCount());
        assertTrue(Config.categoryList.toString(), !Config.categoryList.toString().contains("Sports"));

        TestSupport.prefs().edit().putString("pc_lock", "no").commit();
        ChannelListActivity unlocked = browse(0);
        // Turning pc_lock off shows all three categories again, on a freshly opened screen.
        assertEquals(3, unlocked.categoryListView.getAdapter().getCount());
        assertTrue(Config.categoryList.toString().contains("Sports"));

        // Parental control marks the locked category's row.
        ListView rows = Robolectric.buildActivity(ParentalControlActivity.class).setup().get().findViewById(R.id.listview_tv);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        // Row 0 has no lock icon, and row 1, category 2, shows it.
        assertNotEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.img_lock).getVisibility());
        assertEquals(View.VISIBLE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.img_lock).getVisibility());
    }
}
