/*
 * Drives the app's startup screens under Robolectric against the local server that TestSupport
 * starts: splash and device status with a licence that the server refuses, the home screen loading
 * the saved profile into Config and opening its sections, the login form's success, wrong-password
 * and empty-field paths, and the finish broadcasts. Every test begins with TestSupport.signIn or
 * TestSupport.licensed (through login), which write the account and preferences the screens read.
 * Each test then builds an activity and pumps the main looper with TestSupport.waitFor until a
 * background result lands. Requests sent during a test are isolated by noting the server's request
 * count first and slicing the list from there.
 */
package com.synolix.boxiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.epg.EPGActivity;
import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.updatecontents.UpdateContents;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.EPGJobService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start: the licence check (always refused by the stand-in), the home screen and the login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The exact query the licence check must send: the key goes out as its Config.md5Hex hash, so
     * assertions look for this whole text in the request log.
     */
    private static final String LICENCE_REQUEST = "/ApiIPTV.php?tag=lic&l=" + Config.md5Hex(Config.licenseKey);

    @Test
    public void splashOpensDeviceStatusWhileTheLicenceIsRefused() {
        TestSupport.signIn(); // a saved profile: an active licence would open the home screen
        // The server is shared by the whole JVM and keeps earlier tests' requests, so the count is
        // noted here and requestsSince looks only past it.
        int before = TestSupport.server().requests().size();
        Context context = TestSupport.context();
        // The launcher intent proves SplashActivity is the app's launch entry; the same intent
        // then builds the splash, as the launcher would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The licence answer is handled off the main thread and posted back, so the looper is
        // pumped until a start is queued; peek leaves it queued for the get below.
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(DeviceStatus.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(requestsSince(before).contains(LICENCE_REQUEST));
    }

    @Test
    public void deviceStatusRefreshShowsTheLicenceDialog() {
        TestSupport.signIn();
        int before = TestSupport.server().requests().size();
        // DeviceStatus is opened directly with the saved profile in place, so only its refresh
        // button triggers the licence check here.
        DeviceStatus status = Robolectric.buildActivity(DeviceStatus.class).setup().get();
        status.findViewById(R.id.btn_refresh_ds).performClick();
        // A refused licence shows an alert dialog instead of navigating, so the wait is on the
        // latest AlertDialog.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(status.getString(R.string.xc_tv_box_license_not_active), shadowOf(dialog).getMessage().toString());
        // With the licence refused the screen stays put: nothing started and not finishing.
        assertNull(shadowOf(status).getNextStartedActivity());
        assertFalse(status.isFinishing());
        assertTrue(requestsSince(before).contains(LICENCE_REQUEST));
    }

    @Test
    public void homeScreenLoadsTheProfileAndOpensEachSection() {
        TestSupport.signIn();
        SharedPreferences prefs = TestSupport.prefs();
        // The first home screen wrote the defaults that screens read with getString(..).equals.
        assertEquals("yes", prefs.getString("pc_lock", null));
        assertEquals("ts", prefs.getString("streamFormat", null));
        // Preferences changed after signIn's home screen ran, so only a fresh home screen can
        // carry them into Config: player IJK and parental lock off.
        prefs.edit().putString("whichplayer", "IJK").putString("pc_lock", "no").commit();
        // Config is blanked and set to opposite values so the assertions prove the new
        // HomeActivity reloads each field instead of keeping what the earlier one left.
        Config.profileName = Config.userId = Config.serverUrl = Config.userName = Config.password = "";
        Config.playerType = "EXO";
        Config.lockState = "locked";

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The profile name resolves to this stored account; its id is what the home screen copies
        // into Config.userId.
        Account account = new AccountStore(home).getAccount(TestSupport.PROFILE);
        assertEquals(TestSupport.PROFILE, Config.profileName);
        assertEquals(account.getId(), Config.userId);
        // The adapters join them as <serverUrl>/live/<userName>/<password>/<id>.<format>.
        assertEquals(TestSupport.SERVER, Encrypt.decrypt(Config.serverUrl));
        assertEquals("demo", Encrypt.decrypt(Config.userName));
        assertEquals("demo1234", Encrypt.decrypt(Config.password));
        // whichplayer "IJK" replaces the EXO set above, and pc_lock "no" turns the "locked" state
        // into "unlocked".
        assertEquals("IJK", Config.playerType);
        assertEquals("unlocked", Config.lockState);
        // The home screen schedules EPGJobService for the guide refresh; only the first pending
        // job is checked.
        JobScheduler jobs = (JobScheduler) home.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(EPGJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        assertNull(shadowOf(home).getNextStartedActivity()); // the first download is done

        GridView grid = home.findViewById(R.id.grid_home);
        // The first six tiles open ChannelListActivity with Config.section set to their tag; the
        // last three open their own screens. The count check ties the grid to both arrays, so a
        // new tile needs an entry in one of them.
        String[] deviceTypes = {"TV", "FAV", "CATCHUP", "RADIO", "VOD", "SERIES"};
        Class<?>[] screens = {EPGActivity.class, MultiScreenActivityIJK.class, SettingsMenuActivity.class};
        assertEquals(deviceTypes.length + screens.length, grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.performItemClick(null, i, 0);
            // getNextStartedActivity consumes the start, so each pass sees only its own click; for
            // example i = 7 gives screens[7 - 6], MultiScreenActivityIJK.
            String started = shadowOf(home).getNextStartedActivity().getComponent().getClassName();
            if (i < deviceTypes.length) {
                assertEquals(ChannelListActivity.class.getName(), started);
                assertEquals(deviceTypes[i], Config.section);
            } else {
                assertEquals(screens[i - deviceTypes.length].getName(), started);
            }
        }
    }

    @Test
    public void homeScreenOpensTheFirstDownload() {
        TestSupport.signIn();
        // signIn sets epg_manual_download to "yes"; without it the home screen treats the content
        // as never downloaded and opens UpdateContents first.
        TestSupport.prefs().edit().remove("epg_manual_download").commit();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(UpdateContents.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginKeepsTheAccountAndTheDetailsAndRestartsAtSplash() {
        // Sign-in runs in the background, so the test waits for the started activity before
        // checking it.
        LoginActivity login = login("demo1234");
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Success restarts at SplashActivity, which repeats the licence check with the new
        // profile, and finishes the login screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // The account is stored under the name typed in ed_name, with all three credentials
        // encrypted, as Encrypt.decrypt must reverse them.
        Account account = new AccountStore(login).getAccount("Living room");
        assertEquals("demo", Encrypt.decrypt(account.getUsername()));
        assertEquals("demo1234", Encrypt.decrypt(account.getPassword()));
        assertEquals(TestSupport.SERVER, Encrypt.decrypt(account.getServerUrl()));
        SharedPreferences prefs = TestSupport.prefs();
        // The typed profile becomes the current one; the fields below are copied as strings from
        // the server's account answer.
        assertEquals("Living room", prefs.getString("xciptv_profile", null));
        assertEquals("Welcome to the stand-in panel", prefs.getString("message", null));
        assertEquals("0", prefs.getString("is_trial", null));
        assertEquals("1", prefs.getString("max_connections", null));
        assertEquals("4102444800", prefs.getString("exp_date", null));
        assertEquals("Active", prefs.getString("status_acc", null));
        assertEquals("UTC", prefs.getString("timezone", null));
        assertNotNull(prefs.getString("timeShiftHR", null)); // Config.saveTimeShift
    }

    @Test
    public void loginWithAWrongPasswordSaysSoAndKeepsNothing() {
        // The dialog already current is noted so the wait ends only on a dialog the failed login
        // opens.
        Dialog before = ShadowDialog.getLatestDialog();
        LoginActivity login = login("wrong");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The error uses a custom dialog layout, so its title and button are read by view id
        // rather than through ShadowAlertDialog.
        assertEquals(login.getString(R.string.login_wrong_credentials),
                ((TextView) dialog.findViewById(R.id.txt_title_xd)).getText().toString());
        assertEquals(login.getString(R.string.xc_ok), ((TextView) dialog.findViewById(R.id.button_yes)).getText().toString());
        // A refused login keeps neither the account nor the profile and account preferences.
        assertNull(new AccountStore(login).getAccount("Living room"));
        assertFalse(TestSupport.prefs().contains("xciptv_profile"));
        assertFalse(TestSupport.prefs().contains("status_acc"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // The button is enabled again after the failure, so another attempt can be made.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void loginMarksAnEmptyField() {
        // Validation catches the empty password before any request; only that field gets an error,
        // and the filled server field stays without one.
        LoginActivity login = login("");
        assertNotNull(((EditText) login.findViewById(R.id.ed_password)).getError());
        assertNull(((EditText) login.findViewById(R.id.ed_server)).getError());
        // No sign-in started: the button stays enabled and nothing opens.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void finishBroadcastsCloseTheHomeAndLoginScreens() {
        TestSupport.signIn();
        // Both screens are open at once and each closes only on its own action: "finish_alert" for
        // the home screen, "finish_alert_login" for the login.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.context().sendBroadcast(new Intent("finish_alert"));
        // Broadcasts reach the receivers through the main looper, so it is idled before each
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertFalse(login.isFinishing());
        TestSupport.context().sendBroadcast(new Intent("finish_alert_login"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    /** Behind the licence check, fills the login form for the stand-in's user with the password and signs in. */
    private static LoginActivity login(String password) {
        // Only the licence preferences are written and no account, so the login below is the one
        // that creates the "Living room" profile.
        TestSupport.licensed();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_name)).setText("Living room");
        ((EditText) login.findViewById(R.id.ed_username)).setText("demo");
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        ((EditText) login.findViewById(R.id.ed_server)).setText(TestSupport.SERVER);
        // The click only starts the sign-in; callers choose what to wait for, since success,
        // refusal and a validation error each end differently.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /**
     * Requests after the noted count; before must not exceed the current size, which holds while
     * the server only appends.
     */
    private static List<String> requestsSince(int before) {
        List<String> requests = TestSupport.server().requests();
        return requests.subList(before, requests.size());
    }
}
