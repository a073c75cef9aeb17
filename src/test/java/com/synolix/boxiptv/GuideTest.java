/*
 * Robolectric tests of the TV guide, the hour format set in the other settings and the speed test.
 * Each test fixes the default time zone to UTC, signs in, and runs BrowseTest.update to fill the
 * stores and epg.xml. The guide is opened from home grid position 6, and settings entries are
 * found by their title in the settings menu grid. Expected programme times come from the start of
 * the current hour, shifted by the saved time shift and formatted with the chosen hour pattern.
 */
package com.synolix.boxiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.epg.EPGActivity;
import com.synolix.boxiptv.util.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 12: the TV guide, the speed test and the hour format of the other settings. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * The guide file the update writes inside the app's data directory; one test deletes it.
     */
    private static final File EPG = new File("/data/data/" + Config.bundleIdKey + "/epg.xml");
    private TimeZone zone;

    /**
     * The device keeps the panel's zone (UTC), so only the profile's time shift moves the guide.
     * Each test fills the stores and epg.xml through the app's update.
     */
    @Before
    public void setUp() {
        // The previous default zone is saved here and restored in tearDown, so the UTC setting
        // does not leak into other test classes.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestSupport.signIn();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static EPGActivity openGuide() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((HomeActivity) home).homeGrid.performItemClick(null, 6, 0);
        return Robolectric.buildActivity(EPGActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The first channel's first programme row as the guide shows it. */
    private static String firstProgramme(Activity guide) {
        ListView programmes = guide.findViewById(R.id.listview_epg_programmes);
        TestSupport.waitFor(() -> programmes.getAdapter() != null && programmes.getAdapter().getCount() > 0);
        // Each programme row is a map, and its "time" entry holds the start, the end and the title
        // as shown.
        return (String) ((Map<?, ?>) programmes.getAdapter().getItem(0)).get("time");
    }

    /** A time minutes away from the start of the current hour, in the stand-in's guide. */
    private static String at(String pattern, int minutes) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Integer division floors to the start of the hour: at 10:47:12 UTC the base is 10:00, and
        // -30 minutes gives 09:30. The 60000L keeps the product long.
        return format.format(new Date(System.currentTimeMillis() / 3600000 * 3600000 + minutes * 60000L));
    }

    /** Opens a settings menu entry as the home screen's settings tile and the menu do. */
    private static Activity openSetting(int title) {
        Activity settings = BrowseTest.openFromHome(8);
        GridView menu = settings.findViewById(R.id.giveView);
        // Every entry whose title matches is clicked, and start then builds the screen started
        // last.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).equals(settings.getString(title))) {
                menu.performItemClick(null, i, 0);
            }
        }
        return BrowseTest.start(settings);
    }

    @Test
    public void guideShowsProgrammesFromTheCurrentHourMovedByTheTimeShift() {
        // A shift of 1 hour 30 minutes with 24-hour times: the programme at 0..60 minutes then
        // shows at 90..150.
        TestSupport.prefs().edit().putString("timeShiftHR", "1").putString("timeShiftMin", "30")
                .putString("hour_format", "24").commit();
        // The expected times are derived from the current hour, so the body runs inside
        // TestSupport.withinAnHour.
        TestSupport.withinAnHour(() -> {
            BrowseTest.update();
            EPGActivity guide = openGuide();
            // Stand-in News: Early News (-180..-120 min) ends before the hour once moved by 1:30.
            assertEquals(at("HH:mm", -30) + " - " + at("HH:mm", 30) + "  Business Hour", firstProgramme(guide));
            ListView programmes = guide.findViewById(R.id.listview_epg_programmes);
            // Five programme rows remain for the first channel, and the "not downloaded" message
            // is hidden.
            assertEquals(5, programmes.getAdapter().getCount());
            assertEquals(View.GONE, guide.findViewById(R.id.txt_epg_message).getVisibility());
        });
    }

    @Test
    public void guideWithoutEpgXmlSaysItIsNotDownloaded() {
        BrowseTest.update();
        // The file is removed after the update has written it, so the guide opens with no epg.xml.
        EPG.delete();
        EPGActivity guide = openGuide();
        ListView channels = guide.findViewById(R.id.listview_epg_channels);
        TestSupport.waitFor(() -> channels.getAdapter() != null);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.txt_epg_message).getVisibility());
        assertEquals(0, ((ListView) guide.findViewById(R.id.listview_epg_programmes)).getAdapter().getCount());
    }

    /** Selecting a channel plays it as a TV channel, with its category's channels and the categories. */
    @Test
    public void channelSelectedInTheGuidePlays() {
        BrowseTest.update();
        // The section starts as FAV, and selecting a channel in the guide must switch it to TV.
        Config.section = "FAV";
        EPGActivity guide = openGuide();
        ListView channels = guide.findViewById(R.id.listview_epg_channels);
        TestSupport.waitFor(() -> channels.getAdapter() != null);
        channels.performItemClick(null, 2, 0); // Match Day, the Sports channel
        Intent play = shadowOf(guide).getNextStartedActivity();
        assertEquals(PlayStreamActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("TV", Config.section);
        assertEquals(TestSupport.SERVER + "/live/demo/demo1234/103.ts", play.getStringExtra("streamurl"));
        // Position 0 is the channel's place in its own category's list, which here holds only
        // Sports.
        assertEquals("0", play.getStringExtra("position"));
        String list = play.getStringExtra("c_array_filtered");
        assertTrue(list, list.contains("\"stream_id\":\"103\"") && !list.contains("\"stream_id\":\"101\""));
        String categories = play.getStringExtra("category_list");
        assertTrue(categories, categories.contains("News") && categories.contains("Sports") && categories.contains("Radio"));
    }

    /** The 12-hour choice (the time-shift test shows the 24-hour form). */
    @Test
    public void hourFormatChosenInOtherSettingsShowsInTheGuide() {
        TestSupport.withinAnHour(() -> {
            TestSupport.prefs().edit().putString("timeShiftHR", "0").putString("timeShiftMin", "0")
                    .putString("hour_format", "24").commit();
            BrowseTest.update();
            Activity other = openSetting(R.string.xc_other_settings);
            // The 12-hour button both saves the choice and updates the label on the same screen.
            other.findViewById(R.id.btn_hour_12).performClick();
            assertEquals("Guide time format: 12-hour", ((TextView) other.findViewById(R.id.txt_hour_format)).getText().toString());
            Config.hourFormat = "24"; // as after a restart: the home screen loads the choice from the prefs
            // With no time shift, the first programme runs from the hour to one hour later, shown
            // as hh:mm aa.
            assertEquals(at("hh:mm aa", 0) + " - " + at("hh:mm aa", 60) + "  News Now", firstProgramme(openGuide()));
        });
    }

    @Test
    public void speedTestReportsTheSpeedOrThatThePanelCannotBeReached() throws Exception {
        BrowseTest.update();
        // The request count is taken first, so only requests made by this speed test are searched.
        int before = TestSupport.server().requests().size();
        TextView result = openSetting(R.string.xc_speed_test).findViewById(R.id.txt_speed_result);
        TestSupport.waitFor(() -> result.getText().toString().matches("Download speed: [0-9.,]+ Mbit/s"));
        assertTrue(TestSupport.server().requests().subList(before, TestSupport.server().requests().size())
                .contains("/live/demo/demo1234/101.ts"));

        int closed;
        // Port 0 lets the system pick a free port, and closing the socket at the end of the try
        // block leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        AccountStore accounts = new AccountStore(TestSupport.context());
        // The profile is saved again with the same credentials and a server at the closed port, so
        // the next speed test cannot connect.
        accounts.deleteAccount(TestSupport.PROFILE);
        accounts.addAccount(TestSupport.PROFILE, Encrypt.encrypt("demo"), Encrypt.encrypt("demo1234"),
                Encrypt.encrypt("http://127.0.0.1:" + closed));
        TextView failed = openSetting(R.string.xc_speed_test).findViewById(R.id.txt_speed_result);
        // The refused connection ends in the catch branch, and the failure text is shown.
        TestSupport.waitFor(() -> failed.getText().toString().startsWith("Speed test failed"));
    }
}
