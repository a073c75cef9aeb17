/*
 * Entry screen after sign-in. onCreate loads the saved account into Config's static fields, writes
 * default preferences and copies the player, lock and hour settings into Config. It then schedules
 * the periodic EPG job and registers a receiver that closes the screen on "finish_alert". A grid
 * of nine tiles routes taps: the first six set Config.section and open ChannelListActivity, and
 * the rest open the guide, multi-screen and settings. When no first download is recorded, it also
 * opens UpdateContents.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.epg.EPGActivity;
import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.updatecontents.UpdateContents;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.EPGJobService;

/**
 * Home screen. Loads the saved profile into Config, schedules EPGJobService and opens the
 * sections from a grid.
 */
public class HomeActivity extends Activity {
    /**
     * A fixed id means scheduling again replaces the pending job rather than adding a second one.
     */
    private static final int EPG_JOB_ID = 1001;
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long EPG_JOB_INTERVAL_MS = 60 * 60 * 1000L;

    Context context = this;
    SharedPreferences prefs;
    Account account;
    GridView homeGrid;

    /** Sign-out and switch-user in SettingsMenuActivity send "finish_alert". */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);

        // SplashActivity opens this screen only when the saved profile names an account.
        Config.profileName = prefs.getString("xciptv_profile", null);
        account = new AccountStore(context).getAccount(Config.profileName);
        // Config holds the stored values as saved, and the screens that use them decrypt them
        // first.
        Config.userId = account.getId();
        // The adapters join these as <serverUrl>/live/<userName>/<password>/.
        Config.serverUrl = account.getServerUrl();
        Config.userName = account.getUsername();
        Config.password = account.getPassword();

        // Only missing keys are written, so a saved choice is never overwritten; commit writes
        // synchronously before the reads below.
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("pc_lock")) editor.putString("pc_lock", "yes");
        if (!prefs.contains("streamFormat")) editor.putString("streamFormat", "ts");
        editor.commit();
        // A missing key leaves Config's current value in place.
        Config.playerType = prefs.getString("whichplayer", Config.playerType);
        // pc_lock always exists after the block above, so this lookup cannot return null; any
        // value but yes means unlocked.
        Config.lockState = prefs.getString("pc_lock", null).equals("yes") ? "locked" : "unlocked";
        Config.hourFormat = prefs.getString("hour_format", Config.hourFormat);

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // setPeriodic makes the job repeat about once per interval until it is cancelled.
        jobScheduler.schedule(new JobInfo.Builder(EPG_JOB_ID, new ComponentName(context, EPGJobService.class))
                .setPeriodic(EPG_JOB_INTERVAL_MS).build());

        IntentFilter filter = new IntentFilter("finish_alert");
        // From Android 13 on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }

        // titles and icons are parallel, with nine entries each, and a tile's position indexes
        // both.
        final String[] titles = new String[]{
                context.getString(R.string.home_live_tv),
                context.getString(R.string.home_favourites),
                context.getString(R.string.home_catchup),
                context.getString(R.string.home_radio),
                context.getString(R.string.home_movies),
                context.getString(R.string.home_series),
                context.getString(R.string.home_tv_guide),
                context.getString(R.string.home_multiscreen),
                context.getString(R.string.home_settings)
        };
        int[] icons = new int[]{
                R.drawable.btn_player_play, R.drawable.logo, R.drawable.set_update,
                R.drawable.set_player, R.drawable.xciptv_vod, R.drawable.xciptv_vod,
                R.drawable.set_epg, R.drawable.multi_play, R.drawable.set_settings
        };
        final String[] sections = new String[]{"TV", "FAV", "CATCHUP", "RADIO", "VOD", "SERIES"};

        homeGrid = findViewById(R.id.grid_home);
        homeGrid.setAdapter(new SettingsAdapter(this, titles, icons));
        homeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Positions 0 to 5 map to sections, so tapping position 4 sets VOD. Position 8 is
                // the only one that reaches settings.
                if (position < sections.length) {
                    Config.section = sections[position];
                    intent = new Intent(HomeActivity.this, ChannelListActivity.class);
                } else if (position == 6) {
                    intent = new Intent(HomeActivity.this, EPGActivity.class);
                } else if (position == 7) {
                    intent = new Intent(HomeActivity.this, MultiScreenActivityIJK.class);
                } else {
                    intent = new Intent(HomeActivity.this, SettingsMenuActivity.class);
                }
                startActivity(intent);
            }
        });

        // No first download yet: fill the stores once.
        if (!prefs.contains("epg_manual_download")) {
            startActivity(new Intent(HomeActivity.this, UpdateContents.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
