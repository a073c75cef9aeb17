/*
 * Opens the four-pane screen from the home grid and checks picking a pane's channel and restoring
 * saved panes. Before opening, openMultiScreen stores the server's request count in from, so
 * requestSince only sees requests made by the screen. The first test plays a channel in pane 1,
 * then reads that pane back from PlaybackDb. The second stores a pane 2 entry before opening, then
 * checks that the screen shows it and that its URL is requested on play.
 */
package com.synolix.boxiptv;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.boxiptv.database.PlaybackDb;
import com.synolix.boxiptv.ijkplayer.xciptvPlayer;
import com.synolix.boxiptv.model.MultiScreenChannels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The four-pane screen: picking a pane's channel, and the saved panes coming back. */
@RunWith(RobolectricTestRunner.class)
public class MultiScreenTest {
    /**
     * Index into the server's request log where this test's requests begin.
     */
    private int from;

    @Test
    public void channelPickedForAPanePlaysThereAndIsSaved() {
        TestSupport.signIn();
        BrowseTest.update();
        MultiScreenActivityIJK screen = openMultiScreen();
        // Opens the channel picker for pane 1.
        screen.findViewById(R.id.btn_add_p1).performClick();
        ListView categories = screen.findViewById(R.id.listViewCat);
        ListView channels = screen.findViewById(R.id.listViewChVod);
        // The picker fills its channel list in the background.
        TestSupport.waitFor(() -> channels.getAdapter() != null);
        // Kept so the wait below can tell when the category click has put a new adapter in place.
        ListAdapter firstCategory = channels.getAdapter();
        categories.performItemClick(null, 2, 0); // Favorites, News, Sports
        // Compares by identity: only a new adapter, not refreshed data in the old one, ends the
        // wait.
        TestSupport.waitFor(() -> channels.getAdapter() != firstCategory);
        channels.performItemClick(null, 0, 0);

        // Picking the channel requests its stream 103 for the pane.
        PlayerTest.requestSince(from, "/live/demo/demo1234/103.ts");
        xciptvPlayer pane = screen.findViewById(R.id.player_v1);
        // pane::isPlaying is checked repeatedly until the stream plays.
        TestSupport.waitFor(pane::isPlaying);
        assertEquals("Match Day", ((TextView) screen.findViewById(R.id.txt_ch_name_p1)).getText().toString());
        // The pane is read back through a fresh PlaybackDb, so the check is on what was stored,
        // not on the screen.
        MultiScreenChannels saved = new PlaybackDb(TestSupport.context()).getSavedScreens(TestSupport.PROFILE);
        assertEquals("Match Day", saved.getNameP1());
        assertEquals(TestSupport.SERVER + "/live/demo/demo1234/103.ts", saved.getUrlP1());
        // The pane counts against max_connections (1): another pane's picker stays shut.
        screen.findViewById(R.id.btn_add_p2).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.layout_channel_selector).getVisibility());
    }

    @Test
    public void savedPaneComesBackAndPlaysFromItsButton() {
        TestSupport.signIn();
        // Stored before the screen opens, so it is there when the screen loads its panes.
        new PlaybackDb(TestSupport.context()).saveScreen("p2", TestSupport.PROFILE, "World Report",
                TestSupport.SERVER + "/live/demo/demo1234/102.ts");
        MultiScreenActivityIJK screen = openMultiScreen();
        // Pane 1 has no saved entry and shows the placeholder.
        assertEquals("Select Stream", ((TextView) screen.findViewById(R.id.txt_ch_name_p1)).getText().toString());
        assertEquals("World Report", ((TextView) screen.findViewById(R.id.txt_ch_name_p2)).getText().toString());

        // The saved pane plays only after its button is pressed; the request check waits for that.
        screen.findViewById(R.id.btn_play_pause_p2).performClick();
        PlayerTest.requestSince(from, "/live/demo/demo1234/102.ts");
    }

    /** Opens the screen from the home grid. */
    private MultiScreenActivityIJK openMultiScreen() {
        // Taken before opening, so requests made while the screen starts are counted.
        from = TestSupport.server().requests().size();
        return (MultiScreenActivityIJK) BrowseTest.openFromHome(7);
    }
}
