package com.synolix.boxiptv.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.model.ChannelItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens and updates rest on, through the app's one SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * Category 5 holds a live and a radio stream, and category 6 holds one live stream.
     */
    private static final String LIVE = "[{\"name\":\"Bravo\",\"stream_type\":\"live\",\"stream_id\":11,\"category_id\":\"5\"},"
            + "{\"name\":\"Alpha\",\"stream_type\":\"radio_streams\",\"stream_id\":12,\"category_id\":\"5\"},"
            + "{\"name\":\"Charlie\",\"stream_type\":\"live\",\"stream_id\":13,\"category_id\":\"6\"}]";

    private final Context context = RuntimeEnvironment.getApplication();

    private static String names(ArrayList<ChannelItem> items) {
        StringBuilder out = new StringBuilder();
        for (ChannelItem item : items) {
            out.append(item.getName()).append(' ');
        }
        return out.toString().trim();
    }

    /** ChannelListActivity and the multi-screen list a category's live streams by name, radio apart. */
    @Test
    public void streamsOfACategoryByNameAndADownloadReplacesThem() throws Exception {
        CategoryStore store = new CategoryStore(context);
        store.saveLiveStreams(new JSONArray(LIVE));
        // Saved twice but counted 3: a download replaces the live rows, it does not add to them.
        store.saveLiveStreams(new JSONArray(LIVE));

        assertEquals(3, store.channelCount());
        // "all" returns radio streams too; "radio_streams" narrows the list to them.
        assertEquals("Alpha Bravo", names(store.getStreams("all", "5", "ASC")));
        assertEquals("Bravo Alpha", names(store.getStreams("all", "5", "DESC")));
        assertEquals("Alpha", names(store.getStreams("radio_streams", "5", "ASC")));
    }

    /**
     * The adapters' long press adds or removes a favourite by id and user; the lists join them to the
     * live, VOD and series rows, and they outlive the catalogue being cleared and downloaded again.
     */
    @Test
    public void favouritesToggleJoinAndOutliveTheCatalogue() throws Exception {
        CategoryStore store = new CategoryStore(context);
        store.saveLiveStreams(new JSONArray(LIVE));
        store.saveVodStreams(new JSONArray("[{\"name\":\"Film\",\"stream_id\":21,\"container_extension\":\"mp4\"}]"));
        store.saveSeries(new JSONArray("[{\"name\":\"Show\",\"series_id\":31,\"cast\":\"A, B\"}]"));
        // The answer is the string "yes" or "no", never a boolean.
        assertEquals("no", store.hasFavorites("1"));

        store.addFavorite("13", "1");
        store.addFavorite("11", "1");
        store.addFavorite("21", "1");
        store.addFavorite("31", "1");
        assertEquals("yes", store.hasFavorites("1"));
        assertEquals("no", store.hasFavorites("2"));
        // Favourites 13 and 11 come back sorted by name, not in the order they were added.
        assertEquals("Bravo Charlie", names(store.getChannelFavorites("default", "1")));
        assertEquals("mp4", store.getVodFavorites("default", "1").get(0).getContainerExtension());
        assertEquals("A, B", store.getSeriesFavorites("default", "1").get(0).getCast());

        store.removeFavorite("13", "1");
        assertEquals("Bravo", names(store.getChannelFavorites("default", "1")));

        store.clearAll();
        // With the catalogue cleared, the join finds no rows, yet the favourites themselves stay.
        assertEquals("no", store.hasFavorites("1"));
        store.saveLiveStreams(new JSONArray(LIVE));
        // After the live streams are downloaded again, the kept favourite 11 joins once more.
        assertEquals("Bravo", names(store.getChannelFavorites("default", "1")));

        // Here "0" removes every favourite of user 1.
        store.deleteFavorites("0", "1");
        assertEquals("no", store.hasFavorites("1"));
    }

    /** ParentalControlActivity locks a category per section and user; the lists hide what is "yes". */
    @Test
    public void lockPerSectionAndUser() {
        ChannelLockDb locks = new ChannelLockDb(context);
        locks.addLock("5", "TV", "1");
        locks.addLock("5", "TV", "2");
        assertEquals("yes", locks.getLockStatus("5", "TV", "1"));
        assertEquals("no", locks.getLockStatus("5", "VOD", "1"));
        // A lock applies only to its own category, section and user.
        assertEquals("no", locks.getLockStatus("6", "TV", "1"));

        locks.deleteForUser("1");
        assertEquals("no", locks.getLockStatus("5", "TV", "1"));
        assertEquals("yes", locks.getLockStatus("5", "TV", "2"));

        // removeLock takes no user, so it drops the lock for every user.
        locks.removeLock("5", "TV");
        assertEquals("no", locks.getLockStatus("5", "TV", "2"));
    }

    /** The player keeps a position per key and player, resumes when it is above 0, and drops it. */
    @Test
    public void resumePositionSavedPerPlayerAndZeroWhenNone() {
        CategoryStore store = new CategoryStore(context);
        // An unknown key gives 0, which the player takes as no position to resume.
        assertEquals(0, store.getResumePosition("1-21", "EXO"));

        store.saveResumePosition("EXO", "1-21", "60000");
        // A second save for the same key and player replaces the first.
        store.saveResumePosition("EXO", "1-21", "70000");
        assertEquals(70000, store.getResumePosition("1-21", "EXO"));
        // Positions are kept per player: the EXO position is not seen by IJK.
        assertEquals(0, store.getResumePosition("1-21", "IJK"));

        store.deleteResumePosition("1-21");
        assertEquals(0, store.getResumePosition("1-21", "EXO"));
    }

    /**
     * Splash and login look a profile up by name (null sends to the login, or lets it add one); a
     * switch to another profile (AppUtils.clearSavedData) keeps the saved profiles.
     */
    @Test
    public void accountLookupByName() {
        AccountStore accounts = new AccountStore(context);
        assertNull(accounts.getAccount("Home"));

        accounts.addAccount("Home", Encrypt.encrypt("demo"), Encrypt.encrypt("demo1234"),
                Encrypt.encrypt("http://127.0.0.1:18080"));
        accounts.addAccount("Work", Encrypt.encrypt("other"), Encrypt.encrypt("pass"),
                Encrypt.encrypt("http://127.0.0.1:18081"));
        // clearAccounts does not remove the profiles; both are still found below.
        accounts.clearAccounts();

        Account work = accounts.getAccount("Work");
        assertEquals("other", Encrypt.decrypt(work.getUsername()));
        assertEquals("http://127.0.0.1:18081", Encrypt.decrypt(work.getServerUrl()));
        assertEquals("demo1234", Encrypt.decrypt(accounts.getAccount("Home").getPassword()));
    }

    /**
     * With the adult filter on, only categories named in the API's filters are kept; an update
     * replaces them. The watched flag of an episode is read with equals, so it is never null.
     */
    @Test
    public void categoryFiltersAndWatchedFlag() throws Exception {
        CategoryFilterStore filters = new CategoryFilterStore(context);
        filters.saveFilters(new JSONArray("[{\"category\":\"News\"},{\"category\":\"Sport\"}]"));
        // A second save replaces the filters, so "Sport" is gone.
        filters.saveFilters(new JSONArray("[{\"category\":\"News\"}]"));
        assertEquals("yes", filters.isCategoryEnabled("News", "Live"));
        assertEquals("no", filters.isCategoryEnabled("Sport", "Live"));

        // An unset value reads as "", not null.
        assertEquals("", filters.getValue("1-31"));
        filters.setValue("1-31", "yes");
        // clear removes the filters but keeps the values set with setValue.
        filters.clear();
        assertEquals("no", filters.isCategoryEnabled("News", "Live"));
        assertEquals("yes", filters.getValue("1-31"));
    }
}
