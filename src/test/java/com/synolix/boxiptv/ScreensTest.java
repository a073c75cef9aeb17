package com.synolix.boxiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.util.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The first commit's screens and dialogs inflate (no missing resource, no ClassCastException),
 * behind the licence check with the prefs the start stored. DeviceStatus is opened in StartTest and
 * the three update screens in UpdatesTest, where their work is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn();
        // The catalogue's live, VOD and series categories and live streams, as an update leaves them.
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/catalogue.json")),
                StandardCharsets.UTF_8));
        CategoryStore store = new CategoryStore(TestSupport.context());
        store.saveLiveCategories(catalogue.getJSONArray("live_categories"));
        store.saveVodCategories(catalogue.getJSONArray("vod_categories"));
        store.saveSeriesCategories(catalogue.getJSONArray("series_categories"));
        store.saveLiveStreams(catalogue.getJSONArray("live_streams"));
    }

    @Test
    public void usersParentalAndMultiScreenInflateWithTheirDialogs() {
        // A second account, so the list has two rows: 0 is the profile in use, 1 is this one.
        new AccountStore(TestSupport.context()).addAccount("Other", Encrypt.encrypt("u"), Encrypt.encrypt("p"),
                Encrypt.encrypt(TestSupport.SERVER));
        UsersHistoryActivity users = Robolectric.buildActivity(UsersHistoryActivity.class).setup().get();
        ListView accounts = users.findViewById(R.id.listView);
        // The account list logs no username or server in clear.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("uname    -demo") || item.msg.contains(TestSupport.SERVER));
        }
        // Must come before the clicks, because the click listeners are set in getView.
        drawRows(accounts);
        opens(() -> users.findViewById(R.id.btn_add).performClick(), R.id.ed_server);
        opens(() -> accounts.performItemClick(null, 0, 0), R.id.txt_title_xd); // the profile in use
        opens(() -> accounts.performItemClick(null, 1, 0), R.id.btn_remove);

        ParentalControlActivity parental = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
        ListView series = parental.findViewById(R.id.listview_series);
        TestSupport.waitFor(() -> series.getAdapter() != null);
        drawRows(parental.findViewById(R.id.listview_tv));
        drawRows(parental.findViewById(R.id.listview_vod));
        drawRows(series);
        opens(() -> parental.findViewById(R.id.btn_reset_password).performClick(), R.id.ed_new_password);

        // The licence stand-in refuses, so multi-screen says so and closes on OK.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity multi = Robolectric.buildActivity(MultiScreenActivityIJK.class).setup().get();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog licence = ShadowDialog.getLatestDialog();
        assertEquals("Your License is invalid", ((TextView) licence.findViewById(R.id.txt_title_xd)).getText().toString());
        licence.findViewById(R.id.button_yes).performClick();
        // OK on the refusal closes the screen.
        assertTrue(multi.isFinishing());
    }

    @Test
    public void settingsMenuOpensEachOfItsDialogs() {
        SettingsMenuActivity settings = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        GridView grid = settings.findViewById(R.id.giveView);
        drawRows(grid);
        // Each entry's title and a view of the dialog it opens (settings_app and settings_account
        // are "yes", so every entry is there).
        Map<String, Integer> dialogs = new LinkedHashMap<>();
        dialogs.put("APP", R.id.txt_license_d);
        dialogs.put(settings.getString(R.string.xc_account), R.id.button_sw);
        dialogs.put(settings.getString(R.string.xc_video_size), R.id.btn_zoom_set);
        dialogs.put("PLAYER", R.id.btn_exo);
        dialogs.put("STREAM TYPE", R.id.txt_player_selected);
        dialogs.put(settings.getString(R.string.xc_update_contents), R.id.btn_ffmpeg);
        dialogs.put(settings.getString(R.string.xc_epg_time_shift), R.id.btn_auto);
        dialogs.put(settings.getString(R.string.xc_parental), R.id.ed_password);
        dialogs.put(settings.getString(R.string.xc_support), R.id.txt_title_xd);
        dialogs.put(settings.getString(R.string.xc_signout), android.R.id.message);
        for (Map.Entry<String, Integer> entry : dialogs.entrySet()) {
            // Looked up by title, so the entries' order in the grid may change.
            int position = position(grid, entry.getKey());
            opens(() -> grid.performItemClick(null, position, 0), entry.getValue());
        }
        // The APP dialog shows the version that the manifest gives.
        grid.performItemClick(null, position(grid, "APP"), 0);
        assertEquals(Config.agentKey + " (3.1.7)", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_ver_d)).getText().toString());
        // The auto time shift before any panel time zone is stored keeps the device's time.
        TestSupport.prefs().edit().remove("timezone").remove("timeShiftHR").commit();
        grid.performItemClick(null, position(grid, settings.getString(R.string.xc_epg_time_shift)), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_auto).performClick();
        assertEquals("0", TestSupport.prefs().getString("timeShiftHR", null));
    }

    /** Runs the click and checks that it shows a new dialog holding the view, then closes it. */
    private static void opens(Runnable click, int viewId) {
        Dialog before = ShadowDialog.getLatestDialog();
        click.run();
        // Runs the posted work that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Guards against an earlier dialog that is still showing passing as the new one.
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(viewId));
        dialog.dismiss();
    }

    /** Builds every row as the list draws it (the adapters install their click listeners there). */
    private static void drawRows(AdapterView<?> list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes each row be built fresh.
            list.getAdapter().getView(i, null, (ViewGroup) list);
        }
    }

    private static int position(AdapterView<?> grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // title.equals, so a non-String item compares false instead of throwing.
            if (title.equals(grid.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no entry " + title);
    }
}
