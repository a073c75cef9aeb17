/*
 * Builds the settings screen as a grid of labelled icons and opens a dialog, or starts another
 * activity, for whichever tile is clicked. onCreate reads the shared preferences to choose one of
 * three menu layouts, then fills the parallel menuTitles and menuIcons arrays that feed
 * SettingsAdapter. The click listener finds the action by comparing the tapped title text, so the
 * arrays can be reordered freely. Each dialog method inflates its own layout and reads current
 * values from prefs and Config. Choices are written back to both the same preferences and the
 * matching static Config field, so later screens in this process see the change at once.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryFilterStore;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.database.ChannelLockDb;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.speedtest.SpeedTestActivity;
import com.synolix.boxiptv.updatecontents.UpdateContents;
import com.synolix.boxiptv.updatecontents.UpdateTvVodSeries;
import com.synolix.boxiptv.util.Config;

public class SettingsMenuActivity extends Activity {

    /**
     * Grid that shows the menu tiles. Its adapter and click listener are both set in onCreate.
     */
    GridView menuGrid;
    /**
     * Points at this activity. It is used wherever a Context is needed, including inside anonymous
     * listeners where this would refer to the listener.
     */
    Context context = this;

    /**
     * Preferences opened under Config.bundleIdKey. Every dialog here reads from and writes to this
     * one store.
     */
    SharedPreferences prefs;
    AccountStore userDb;
    CategoryStore categoryStore;
    ChannelLockDb channelLockDb;
    CategoryFilterStore categoryFilterStore;
    Account account;

    /**
     * Screen size and density are read once in onCreate from ScreenMetrics.
     */
    int screenWidth;
    int screenHeight;
    float density;

    TextView appVersionText;
    ProgressDialog progressDialog;

    /**
     * String forms of the stored EPG shift. showEpgTimeShiftDialog resets them each time it opens.
     */
    String timeShiftHours = null, timeShiftMinutes = null;
    /**
     * Working shift edited by the +/- buttons. shiftHours holds half-hour steps as a fraction, for
     * example 1.5. shiftMinutes holds 0, 30 or -30 to match.
     */
    double shiftHours = 0, shiftMinutes = 0;
    /**
     * Set when the auto button was the last one used, so that closing the dialog keeps the stored
     * values and does not write the manual ones.
     */
    boolean autoShift = false;

    /**
     * Opens the stores, looks up the current account and builds the menu before attaching the
     * click handler. The menu arrays must be filled before the adapter is created, because the
     * adapter gets them here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_menu);

        // All settings below live in this one private preferences file.
        prefs = context.getSharedPreferences(Config.bundleIdKey, MODE_PRIVATE);
        userDb = new AccountStore(context);
        categoryStore = new CategoryStore(context);
        channelLockDb = new ChannelLockDb(context);
        categoryFilterStore=new CategoryFilterStore(context);
        // The account is looked up once, by Config.profileName, and used later for the username in
        // the account dialog.
        account = userDb.getAccount(Config.profileName);

        // The grid view has the id giveView in activity_settings_menu.
        menuGrid = findViewById(R.id.giveView);


        // Initialize progress dialog
        progressDialog = new ProgressDialog(context);

        // Get app version text view
        appVersionText = findViewById(R.id.txt_app);

        appVersionText.setText(Config.agentKey + " v3.1.7");

        // Depending on Config.appStoreKey, show/hide app version text view
        if (Config.appStoreKey.equals("yes")) {
            appVersionText.setVisibility(View.VISIBLE);
        } else {
            appVersionText.setVisibility(View.GONE);
        }

        // Get screen metrics
        com.synolix.boxiptv.util.ScreenMetrics screenMetrics = new com.synolix.boxiptv.util.ScreenMetrics((Activity) context);
        // The width and height are cast from whatever type ScreenMetrics returns down to whole
        // pixels.
        screenHeight = (int) screenMetrics.getHeight();
        screenWidth = (int) screenMetrics.getWidth();
        density = screenMetrics.getDensity();


        // These two flags decide which tiles appear. A value of no hides the APP and ACCOUNT tiles
        // as shown in the branches below.
        String prefs_APP=prefs.getString("settings_app",null);
        String prefs_ACCOUNT=prefs.getString("settings_account",null);



        // Three layouts are possible. no/no gives 10 tiles with no APP or ACCOUNT. no/yes adds
        // ACCOUNT at the front for 11. Any other pair gives all 12 tiles with APP and ACCOUNT
        // first. For example, settings_app=yes and settings_account=no still lands in the last
        // branch.
        if (prefs.getString("settings_app",null).equals("no") && prefs.getString("settings_account",null).equals("no")){

            // Titles must stay index-aligned with menuIcons. PLAYER and STREAM TYPE are literals
            // because the click handler compares them as literals too.
            menuTitles = new String[]{
                    context.getString(R.string.xc_video_size),
                    "PLAYER", "STREAM TYPE",
                    context.getString(R.string.xc_update_contents),
                    context.getString(R.string.xc_epg_time_shift),
                    context.getString(R.string.xc_parental),
                    context.getString(R.string.xc_speed_test),
                    context.getString(R.string.xc_support),
                    context.getString(R.string.xc_other_settings),
                    context.getString(R.string.xc_signout)
            };


              // One icon per title, in the same order as the titles array.
              menuIcons = new int[]{
                    R.drawable.set_videosize, R.drawable.set_player, R.drawable.set_stream_type,
                    R.drawable.set_update, R.drawable.set_epg, R.drawable.set_parentel, R.drawable.set_speedtest,
                    R.drawable.set_support, R.drawable.set_settings, R.drawable.set_signout
            };
        }else if (prefs.getString("settings_app",null).equals("no") && prefs.getString("settings_account",null).equals("yes")){

            // The same list as the first branch, with the account tile prepended at index 0.
            menuTitles = new String[]{
                    context.getString(R.string.xc_account),
                    context.getString(R.string.xc_video_size),
                    "PLAYER", "STREAM TYPE",
                    context.getString(R.string.xc_update_contents),
                    context.getString(R.string.xc_epg_time_shift),
                    context.getString(R.string.xc_parental),
                    context.getString(R.string.xc_speed_test),
                    context.getString(R.string.xc_support),
                    context.getString(R.string.xc_other_settings),
                    context.getString(R.string.xc_signout)
            };

            menuIcons = new int[]{
                    R.drawable.set_account,
                    R.drawable.set_videosize, R.drawable.set_player, R.drawable.set_stream_type,
                    R.drawable.set_update, R.drawable.set_epg, R.drawable.set_parentel, R.drawable.set_speedtest,
                    R.drawable.set_support, R.drawable.set_settings, R.drawable.set_signout
            };

        }else{
                // The full list. The literal APP at index 0 is what the click handler tests for
                // first.
                menuTitles = new String[]{
                    "APP",
                    context.getString(R.string.xc_account),
                    context.getString(R.string.xc_video_size),
                    "PLAYER", "STREAM TYPE",
                    context.getString(R.string.xc_update_contents),
                    context.getString(R.string.xc_epg_time_shift),
                    context.getString(R.string.xc_parental),
                    context.getString(R.string.xc_speed_test),
                    context.getString(R.string.xc_support),
                    context.getString(R.string.xc_other_settings),
                    context.getString(R.string.xc_signout)
            };


            // The logo drawable stands in as the icon for the APP tile.
            menuIcons = new int[]{
                    R.drawable.logo,
                    R.drawable.set_account,
                    R.drawable.set_videosize, R.drawable.set_player, R.drawable.set_stream_type,
                    R.drawable.set_update, R.drawable.set_epg, R.drawable.set_parentel, R.drawable.set_speedtest,
                    R.drawable.set_support, R.drawable.set_settings, R.drawable.set_signout
            };
        }


        // Set adapter and listeners for gridview
        SettingsAdapter adapter = new SettingsAdapter(this, menuTitles, menuIcons);
        // The adapter shows menuTitles[i] with menuIcons[i]. Unequal lengths would put the wrong
        // icon beside a title.
        menuGrid.setAdapter(adapter);
        // Tiles are matched by their title text rather than by position, because the position of
        // each action changes with the menu layout chosen above.
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each branch compares against getString at click time, so the titles match as
                // long as the same string resources built the array.
                if (menuTitles[position].equals("APP")){
                    showAppInfo();
                }
               else if (menuTitles[position].equals(context.getString(R.string.xc_account))) {
                    // Show account info
                    showAccountInfo();
                }
              else  if (menuTitles[position].equals("PLAYER")) {
                    // Show player chooser
                    showPlayerChooser();
                }
               else if (menuTitles[position].equals("STREAM TYPE")) {
                    // Show stream type chooser
                    showStreamTypeChooser();
                }
               else if (menuTitles[position].equals(context.getString(R.string.xc_video_size))) {
                    // Show video size chooser
                    showVideoSizeChooser();
                }
              else  if (menuTitles[position].equals(context.getString(R.string.xc_parental))) {
                    // Show parental password dialog
                    showParentalPasswordDialog();
                }
               else if (menuTitles[position].equals(context.getString(R.string.xc_update_contents))) {
                    // Show content update dialog
                    showContentUpdate();
                }
               else if (menuTitles[position].equals(context.getString(R.string.xc_epg_time_shift))) {
                    // Show EPG time settings dialog
                    showEpgTimeShiftDialog();
                }
               else if (menuTitles[position].equals(context.getString(R.string.xc_speed_test))) {
                    // Do Speedtest
                    Intent intent = new Intent(SettingsMenuActivity.this, SpeedTestActivity.class);
                    // Speed test runs in its own activity. This screen stays on the back stack.
                    startActivity(intent);
                }
               else if (menuTitles[position].equals(context.getString(R.string.xc_support))) {
                    // Show support contacts
                    String email = prefs.getString("support_email", null);
                    String phone = prefs.getString("support_phone", null);
                    // Email and phone are shown on two lines in the shared one-button message
                    // dialog.
                    String emphone = email + "\n" + phone;
                    showMessageDialog(emphone);
                } else if (menuTitles[position].equals(context.getString(R.string.xc_other_settings))) {
                    // Open other settings
                    Intent intent = new Intent(SettingsMenuActivity.this, OtherSettingsActivity.class);
                    startActivity(intent);
                }else if (menuTitles[position].equals(context.getString(R.string.xc_signout))) {
                    // Sign-out asks for confirmation first. See signOut.
                    signOut();
                }
            }
        });
    }

    // Define the menu titles and icons
    private String[] menuTitles;
    /**
     * Parallel arrays set in onCreate: a title at index i is drawn with the icon at the same
     * index.
     */
    private int[] menuIcons;

    /**
     * Asks for confirmation. YES broadcasts finish_alert, then leaves this screen for
     * LoginActivity. NO only closes the dialog.
     */
    private void signOut() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(SettingsMenuActivity.this);
        builder1.setTitle("Confirmation!");
        builder1.setMessage("Are you sure?");
        builder1.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Send broadcast to finish activity
                Intent intent = new Intent("finish_alert");
                // The finish_alert broadcast goes to any receivers registered for it, so that
                // other open screens can close before the login screen starts.
                sendBroadcast(intent);

                // Finish activity and start LoginActivity
                finish();
                // The login activity is started after finish has been requested. The activity is
                // only torn down once this callback returns, so the startActivity call still runs.
                intent = new Intent(SettingsMenuActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder1.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    // Show app info
    private void showAppInfo() {
        // Read-only dialog with app name, version, masked license, customer id, expiry and status.
        // The label views are looked up, but only the value views get text here.
        View alertLayout = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_show_app, null);
        AlertDialog alert = new AlertDialog.Builder(context).create();
        // The dialog window gets a colour drawable as its background, parsed from an ARGB string.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable((Color.parseColor("#4f000000"))));
        alert.setView(alertLayout);

        TextView txt_appname, txt_ver, txt_cid, txt_licence, txt_status, txt_exp, txt_appname_l, txt_ver_l, txt_cid_l, txt_licence_l, txt_status_l, txt_exp_l;

        txt_appname_l = alertLayout.findViewById(R.id.txt_appname_d_label);
        txt_ver_l = alertLayout.findViewById(R.id.txt_ver_d_label);
        txt_cid_l = alertLayout.findViewById(R.id.txt_cid_d_label);
        txt_licence_l = alertLayout.findViewById(R.id.txt_license_d_label);
        txt_status_l = alertLayout.findViewById(R.id.txt_status_d_label);
        txt_exp_l = alertLayout.findViewById(R.id.txt_expire_d_label);

        txt_appname = alertLayout.findViewById(R.id.txt_appname_d);
        txt_ver = alertLayout.findViewById(R.id.txt_ver_d);
        txt_cid = alertLayout.findViewById(R.id.txt_cid_d);
        txt_licence = alertLayout.findViewById(R.id.txt_license_d);
        txt_status = alertLayout.findViewById(R.id.txt_status_d);
        txt_exp = alertLayout.findViewById(R.id.txt_expire_d);

        // App name, customer id, expiry and status come straight from prefs. Name and customer id
        // are upper-cased for display.
        txt_appname.setText(prefs.getString("appname", null).toUpperCase());
        String licenseKey = Config.licenseKey.toUpperCase();
        // Only the last 12 characters of the upper-cased key are kept. For example, a 20-character
        // key shows its final 12 after four asterisks.
        String shownlic = licenseKey.substring(licenseKey.length() - 12);
        txt_licence.setText("****" + shownlic);
        txt_cid.setText(prefs.getString("customerid", null).toUpperCase());
        txt_exp.setText(prefs.getString("expire", null));
        txt_status.setText(prefs.getString("status_app", null));
        try {
            // versionName comes from this package's own PackageInfo. If the lookup throws, the
            // error is logged and the version field keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            txt_ver.setText(Config.agentKey + " (" + version + ")");
        } catch (PackageManager.NameNotFoundException e) {
            com.synolix.boxiptv.util.AppUtils.appendLog("SettingsMenuActivity  Show App -" + e.toString());
        }

        Button btn_ok = alertLayout.findViewById(R.id.button_yes);
        btn_ok.setText(context.getString(R.string.xc_ok));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Shows subscription details for the account loaded in onCreate. Its switch button leaves for
     * the saved-users screen.
     */
    private void showAccountInfo() {
        View alertLayout = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_show_account, null);
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable((Color.parseColor("#4f000000"))));
        alert.setView(alertLayout);

        TextView txt_user, txt_expire, txt_max, txt_msg, txt_trail, txt_status;

        txt_user = alertLayout.findViewById(R.id.txt_username_d);
        txt_msg = alertLayout.findViewById(R.id.txt_message_d);
        txt_trail = alertLayout.findViewById(R.id.txt_trail_d);
        txt_max = alertLayout.findViewById(R.id.txt_maxcon_d);
        txt_expire = alertLayout.findViewById(R.id.txt_expire_d);
        txt_status = alertLayout.findViewById(R.id.txt_status_d);


        // The stored username is decrypted before display.
        txt_user.setText(Encrypt.decrypt(account.getUsername()).toUpperCase());
        // Empty message text is replaced by a fixed phrase. Otherwise the message is shown
        // upper-cased.
        if (prefs.getString("message", null).toUpperCase().equals("")) {
            txt_msg.setText("No Messages");
        } else {
            txt_msg.setText(prefs.getString("message", null).toUpperCase());
        }
        // is_trial equal to 0 reads as not a trial. Any other value is shown as stored,
        // upper-cased.
        if (prefs.getString("is_trial", null).toUpperCase().equals("0")) {
            txt_trail.setText("This is not Trial Account.");
        } else {
            txt_trail.setText(prefs.getString("is_trial", null).toUpperCase());
        }

        // A max_connections of 0 is shown as unlimited.
        if (prefs.getString("max_connections", null).toUpperCase().equals("0")) {
            txt_max.setText("Unlimited Connections");
        } else {
            txt_max.setText(prefs.getString("max_connections", null).toUpperCase());
        }
        // The value is upper-cased before comparing, so null stored in any letter case means no
        // expiry. Otherwise the value is treated as a Unix time and formatted by
        // Config.formatUnixTime.
        if (prefs.getString("exp_date", null).toUpperCase().equals("NULL")) {
            txt_expire.setText("No Expiration");
        } else {
            txt_expire.setText(String.valueOf(Config.formatUnixTime(prefs.getString("exp_date", null))));
        }
        txt_status.setText(prefs.getString("status_acc", null).toUpperCase());

        Button btn_ok = alertLayout.findViewById(R.id.button_yes);
        Button btn_sw = alertLayout.findViewById(R.id.button_sw);
        btn_ok.setText(context.getString(R.string.xc_ok));

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        // The switch button broadcasts finish_alert, opens UsersHistoryActivity and finishes this
        // screen without dismissing the dialog first.
        btn_sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send broadcast to finish activity
                Intent intent = new Intent("finish_alert");
                sendBroadcast(intent);
                intent = new Intent(SettingsMenuActivity.this, UsersHistoryActivity.class);
                startActivity(intent);
                finish();
            }
        });

        alert.show();
    }

    // Show Player Chooser Dialog
    private void showPlayerChooser() {
        // Offers EXO, VLC and FFMpeg. The FFMpeg choice is stored under the code IJK, both in
        // prefs and in Config.playerType.
        View alertLayout = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_select_player, null);
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable((Color.parseColor("#4f000000"))));
        alert.setView(alertLayout);

        Button btn_exo, btn_ffmpeg, btn_vlc, btn_cancel;
        TextView txt_title, txt_playerselected;

        txt_title = alertLayout.findViewById(R.id.txt_title);
        txt_playerselected = alertLayout.findViewById(R.id.txt_player_selected);

        // The label reflects Config.playerType rather than prefs. Any value other than the three
        // codes leaves the layout's default text.
        if (Config.playerType.equals("EXO")) {
            txt_playerselected.setText("EXO Player is default Player");
        } else if (Config.playerType.equals("VLC")) {
            txt_playerselected.setText("VLC Player is default Player");
        } else if (Config.playerType.equals("IJK")) {
            txt_playerselected.setText("FFMpeg Player is default Player");
        }


        btn_exo = alertLayout.findViewById(R.id.btn_exo);
        btn_exo.setText("EXO Player");
        btn_exo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each player button repeats the same steps: save whichplayer, close the dialog,
                // confirm in a message dialog, then update Config.playerType for the running
                // process.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("whichplayer", "EXO");
                editor.apply();
                editor.commit();
                alert.dismiss();
                showMessageDialog("Default player has been changed to EXO Player");
                txt_playerselected.setText("EXO Player is default Player");
                // Setting the static field means playback picks up the new player without
                // rereading prefs.
                Config.playerType = "EXO";
            }
        });
        btn_vlc = alertLayout.findViewById(R.id.btn_vlc);
        btn_vlc.setText("VLC Player");
        btn_vlc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("whichplayer", "VLC");
                editor.apply();
                editor.commit();
                alert.dismiss();
                showMessageDialog("Default player has been changed to VLC Player");
                txt_playerselected.setText("VLC Player is default Player");
                Config.playerType = "VLC";
            }
        });
        btn_ffmpeg = alertLayout.findViewById(R.id.btn_ffmpeg);
        btn_ffmpeg.setText("FFMpeg Player");
        btn_ffmpeg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("whichplayer", "IJK");
                editor.apply();
                editor.commit();
                alert.dismiss();
                showMessageDialog("Default player has been changed to FFMpeg Player");
                txt_playerselected.setText("FFMpeg Player is default Player");
                Config.playerType = "IJK";
            }
        });
        btn_cancel = alertLayout.findViewById(R.id.btn_cancel);
        btn_cancel.setText(context.getString(R.string.xc_cancel_str));
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    // Dialog for StreamType Changer
    private void showStreamTypeChooser() {
        // Reuses the player dialog layout. The VLC and FFMpeg buttons are relabelled as MPEGTS and
        // HLS, and the title is set to say Stream Type.
        View alertLayout = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_select_player, null);
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable((Color.parseColor("#4f000000"))));
        alert.setView(alertLayout);

        Button btn_ffmpeg, btn_vlc, btn_cancel;
        TextView txt_title, txt_playerselected;

        txt_playerselected = alertLayout.findViewById(R.id.txt_player_selected);
        txt_title = alertLayout.findViewById(R.id.txt_title);
        txt_title.setText(context.getString(R.string.xc_select) + " Stream Type");

        // Only ts counts as MPEGTS. Any other stored value, including m3u8, is shown as HLS.
        if (prefs.getString("streamFormat", null).equals("ts")) {
            txt_playerselected.setText(context.getString(R.string.xc_selected_mpegts));
        } else {
            txt_playerselected.setText(context.getString(R.string.xc_selected_hls));
        }

        // The MPEGTS choice stores streamFormat=ts.
        btn_vlc = alertLayout.findViewById(R.id.btn_vlc);
        btn_vlc.setText(context.getString(R.string.xc_select) + " MPEGTS");
        btn_vlc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("streamFormat", "ts");
                editor.apply();
                editor.commit();
                alert.dismiss();
                showMessageDialog(context.getString(R.string.xc_default_stream_type_ts));
                txt_playerselected.setText(context.getString(R.string.xc_selected_mpegts));
            }
        });
        // The HLS choice stores streamFormat=m3u8.
        btn_ffmpeg = alertLayout.findViewById(R.id.btn_ffmpeg);
        btn_ffmpeg.setText(context.getString(R.string.xc_select) + " HLS");
        btn_ffmpeg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("streamFormat", "m3u8");
                editor.apply();
                editor.commit();
                alert.dismiss();
                showMessageDialog(context.getString(R.string.xc_default_stream_type_hls));
                txt_playerselected.setText(context.getString(R.string.xc_selected_hls));
            }
        });
        btn_cancel = alertLayout.findViewById(R.id.btn_cancel);
        btn_cancel.setText(context.getString(R.string.xc_cancel_str));
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Offers two update paths, each its own activity: UpdateTvVodSeries for TV, VOD and series, or
     * UpdateContents for everything.
     */
    private void showContentUpdate() {
        View alertLayout = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_download_content, null);
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable((Color.parseColor("#99000000"))));
        alert.setView(alertLayout);
        Button btn_ffmpeg, btn_vlc, btn_cancel;
        btn_vlc = alertLayout.findViewById(R.id.btn_vlc);
        btn_vlc.setText(context.getString(R.string.xc_tv_vod_series));
        // The dialog is dismissed before the activity starts, so it is gone when the user comes
        // back.
        btn_vlc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
                Intent intent = new Intent(SettingsMenuActivity.this, UpdateTvVodSeries.class);
                startActivity(intent);
            }
        });
        btn_ffmpeg = alertLayout.findViewById(R.id.btn_ffmpeg);
        btn_ffmpeg.setText(context.getString(R.string.xc_update_all));
        // The update-all button opens UpdateContents.
        btn_ffmpeg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
                Intent intent = new Intent(SettingsMenuActivity.this, UpdateContents.class);
                startActivity(intent);
            }
        });
        btn_cancel = alertLayout.findViewById(R.id.btn_cancel);
        btn_cancel.setText(context.getString(R.string.xc_cancel_str));
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    // Dialog for Video Size Changer
    private void showVideoSizeChooser() {
        // Marks the current resize mode with a leading asterisk. Each button stores a new mode
        // both as a string in prefs and as a number in Config.videoResizeMode.
        View alertLayout = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_video_size, null);
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable((Color.parseColor("#99000000"))));
        alert.setView(alertLayout);

        Button btn_fit, btn_fill, btn_zoom, btn_width, btn_height;

        btn_fill = alertLayout.findViewById(R.id.btn_fill_set);
        btn_fit = alertLayout.findViewById(R.id.btn_fit_set);
        btn_height = alertLayout.findViewById(R.id.btn_height_set);
        btn_width = alertLayout.findViewById(R.id.btn_width_set);
        btn_zoom = alertLayout.findViewById(R.id.btn_zoom_set);

        String resize;
        // With no saved video_resize, FILL is assumed as the current mode.
        if (prefs.contains("video_resize")) {
            resize = prefs.getString("video_resize", null);
        } else {
            resize = "RESIZE_MODE_FILL";
        }
        // Maps the stored constant to a short key. For example, RESIZE_MODE_FIXED_WIDTH becomes
        // WIDTH. An unknown value leaves the key empty, so no button gets the asterisk and all
        // keep their layout text.
        String videoScale = "";
        if (resize.equals("RESIZE_MODE_FILL")) {
            videoScale = "FILL";
        } else if (resize.equals("RESIZE_MODE_FIT")) {
            videoScale = "FIT";
        } else if (resize.equals("RESIZE_MODE_FIXED_WIDTH")) {
            videoScale = "WIDTH";
        } else if (resize.equals("RESIZE_MODE_FIXED_HEIGHT")) {
            videoScale = "HEIGHT";
        } else if (resize.equals("RESIZE_MODE_ZOOM")) {
            videoScale = "ZOOM";
        }


        // Each branch relabels all five buttons, so exactly one of them carries the asterisk.
        if (videoScale.equals("FILL")) {
            btn_fill.setText("* " + context.getString(R.string.xc_fill));
            btn_fit.setText(context.getString(R.string.xc_fit));
            btn_height.setText(context.getString(R.string.xc_height));
            btn_width.setText(context.getString(R.string.xc_width));
            btn_zoom.setText(context.getString(R.string.xc_zoom));
        } else if (videoScale.equals("FIT")) {
            btn_fill.setText(context.getString(R.string.xc_fill));
            btn_fit.setText("* " + context.getString(R.string.xc_fit));
            btn_height.setText(context.getString(R.string.xc_height));
            btn_width.setText(context.getString(R.string.xc_width));
            btn_zoom.setText(context.getString(R.string.xc_zoom));
        } else if (videoScale.equals("HEIGHT")) {
            btn_fill.setText(context.getString(R.string.xc_fill));
            btn_fit.setText(context.getString(R.string.xc_fit));
            btn_height.setText("* " + context.getString(R.string.xc_height));
            btn_width.setText(context.getString(R.string.xc_width));
            btn_zoom.setText(context.getString(R.string.xc_zoom));
        } else if (videoScale.equals("WIDTH")) {
            btn_fill.setText(context.getString(R.string.xc_fill));
            btn_fit.setText(context.getString(R.string.xc_fit));
            btn_height.setText(context.getString(R.string.xc_height));
            btn_width.setText("* " + context.getString(R.string.xc_width));
            btn_zoom.setText(context.getString(R.string.xc_zoom));
        } else if (videoScale.equals("ZOOM")) {
            btn_fill.setText(context.getString(R.string.xc_fill));
            btn_fit.setText(context.getString(R.string.xc_fit));
            btn_height.setText(context.getString(R.string.xc_height));
            btn_width.setText(context.getString(R.string.xc_width));
            btn_zoom.setText("* " + context.getString(R.string.xc_zoom));
        }


        // Mode numbers set per button: FILL 1, FIT 0, ZOOM 2, WIDTH 4, HEIGHT 5. Each must stay
        // paired with the string written beside it.
        btn_fill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Config.videoResizeMode is set together with the stored mode for each choice.
                Config.videoResizeMode = 1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FILL");
                editor.apply();
                editor.commit();
                alert.dismiss();
                showMessageDialog(context.getString(R.string.xc_video_size_mode_fill));
            }
        });
        btn_fit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FIT pairs number 0 with RESIZE_MODE_FIT.
                Config.videoResizeMode = 0;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIT");
                editor.apply();
                editor.commit();
                alert.dismiss();
                showMessageDialog(context.getString(R.string.xc_video_size_mode_fit));
            }
        });
        btn_width.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.videoResizeMode = 4;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH");
                editor.apply();
                editor.commit();
                alert.dismiss();
                showMessageDialog(context.getString(R.string.xc_video_size_mode_width));
            }
        });
        btn_height.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.videoResizeMode = 5;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT");
                editor.apply();
                editor.commit();
                alert.dismiss();
                showMessageDialog(context.getString(R.string.xc_video_size_mode_height));
            }
        });
        btn_zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.videoResizeMode = 2;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_ZOOM");
                editor.apply();
                editor.commit();
                alert.dismiss();
                showMessageDialog(context.getString(R.string.xc_video_size_mode_zoom));
            }
        });

        alert.show();
    }

    // Dialog for ParentalControl PassWord
    private void showParentalPasswordDialog() {
        // Asks for the parental PIN and opens ParentalControlActivity only when the entry matches.
        View alertLayout = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_password, null);
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable((Color.parseColor("#99000000"))));
        alert.setView(alertLayout);

        Button btn_ok;
        final EditText edPassword;

        edPassword = alertLayout.findViewById(R.id.ed_password);

        btn_ok = alertLayout.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validate Password
                if (TextUtils.isEmpty(edPassword.getText().toString())) {
                    edPassword.setError(context.getString(R.string.xc_password_empty));
                } else {
                    // A stored parental_contorl value replaces Config.pinCode before comparing.
                    // Without it, the PIN already in Config is used.
                    if (prefs.contains("parental_contorl")) {
                        Config.pinCode = prefs.getString("parental_contorl", null);
                    }
                    // On a match, the activity is started and then the dialog is closed.
                    if (edPassword.getText().toString().equals(Config.pinCode)) {
                        Intent intent = new Intent(SettingsMenuActivity.this, ParentalControlActivity.class);
                        startActivity(intent);
                        alert.dismiss();
                    } else {
                        // On a mismatch, a message is shown and the PIN dialog stays open for
                        // another try.
                        showMessageDialog(context.getString(R.string.xc_password_incorrect));
                    }
                }
            }
        });

        alert.show();

    }

    /**
     * Shared one-button dialog that shows msg as its title text. Most of the confirmations and
     * errors in this screen go through it.
     */
    private void showMessageDialog(String msg) {
        View alertLayout = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_single_btn, null);
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable((Color.parseColor("#99000000"))));
        alert.setView(alertLayout);

        TextView txt_title;
        Button btn_ok;
        txt_title = alertLayout.findViewById(R.id.txt_title_xd);
        btn_ok = alertLayout.findViewById(R.id.button_yes);

        txt_title.setText(msg);

        btn_ok.setText(context.getString(R.string.xc_ok));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });


        alert.show();
    }

    // Show EPG Time Shift Dialog
    private void showEpgTimeShiftDialog() {
        // Rebuilds the working shift from prefs each time the dialog opens. For example, stored -2
        // and -30 give shiftHours = -2 + (-30/60.0) = -2.5, ready for the next step.
        if (prefs.contains("timeShiftHR")) {
            timeShiftHours = prefs.getString("timeShiftHR", null);
            // The whole hours are stored apart from the minutes, which are added back below so
            // that the next +/- step starts from the stored half hour.
            shiftHours = Integer.parseInt(timeShiftHours);

            // Minutes default to 0 when only the hours were saved.
            if (prefs.contains("timeShiftMin")) {
                timeShiftMinutes = prefs.getString("timeShiftMin", null);
                shiftMinutes = Integer.parseInt(timeShiftMinutes);
            } else {
                timeShiftMinutes = "0";
                shiftMinutes = Integer.parseInt(timeShiftMinutes);
            }
            // shiftMinutes is a double, so this is real division: 30/60 adds 0.5 and -30/60
            // subtracts 0.5.
            shiftHours += shiftMinutes / 60;
        } else {
            timeShiftHours = "0";
            shiftHours = Integer.parseInt(timeShiftHours);
            timeShiftMinutes = "0";
            shiftMinutes = Integer.parseInt(timeShiftMinutes);
        }

        View alertLayout = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_epg_timeshift, null);
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable((Color.parseColor("#99000000"))));
        alert.setView(alertLayout);

        Button btn_minus, btn_add, btn_close,btn_auto;
        TextView txt_title, txt_playerselected;

        txt_title = alertLayout.findViewById(R.id.txt_title);
        txt_playerselected = alertLayout.findViewById(R.id.txt_player_selected);

        // Hours are truncated toward zero and minutes shown without sign. For example, 1.5 shows
        // as 1 Hr 30 Min and -2.5 as -2 Hr 30 Min.
        txt_title.setText(String.valueOf((int) shiftHours) + " Hr " + String.valueOf(Math.abs((int) shiftMinutes)) + " Min");
        btn_auto = alertLayout.findViewById(R.id.btn_auto);
        // Auto hands the shift to Config.saveTimeShift, then shows whatever hours and minutes
        // prefs hold once that call returns.
        btn_auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoShift=true;
                Config.saveTimeShift(context,"yes");
                // The title is read back from prefs rather than from shiftHours, so it reflects
                // what saveTimeShift stored.
                txt_title.setText(prefs.getString("timeShiftHR",null) + " Hr " + prefs.getString("timeShiftMin",null) + " Min");
            }
        });

        btn_minus = alertLayout.findViewById(R.id.btn_minus);
        btn_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoShift=false;
                // Each press moves half an hour. A fractional result sets minutes to plus or minus
                // 30, matching the sign of the hours. For example, -2.5 - 0.5 = -3.0 is whole, so
                // minutes become 0.
                shiftHours -= 0.5;
                // Half steps are exact in binary floating point, so the modulo test is reliably 0
                // or ±0.5.
                if (shiftHours % 1 != 0) {
                    if (shiftHours >= 0) shiftMinutes = 30;
                    else shiftMinutes = -30;
                } else {
                    shiftMinutes = 0;
                }
                txt_title.setText(String.valueOf((int) shiftHours) + " Hr " + String.valueOf(Math.abs((int) shiftMinutes)) + " Min");
            }
        });
        btn_add = alertLayout.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoShift=false;
                // Same as minus but upward. For example, 1.0 becomes 1.5, with minutes 30.
                shiftHours += 0.5;
                if (shiftHours % 1 != 0) {
                    if (shiftHours >= 0) shiftMinutes = 30;
                    else shiftMinutes = -30;
                } else {
                    shiftMinutes = 0;
                }
                txt_title.setText(String.valueOf((int) shiftHours) + " Hr " + String.valueOf(Math.abs((int) shiftMinutes)) + " Min");
            }
        });
        btn_close = alertLayout.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After auto, the stored values are kept. Otherwise the manual shift is saved
                // before closing.
                if(autoShift) {
                    alert.dismiss();
                }else {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Hours are stored truncated and minutes signed. For example, -2.5 is saved as
                    // -2 and -30, which the opening code turns back into -2.5.
                    editor.putString("timeShiftHR", String.valueOf((int) shiftHours));
                    editor.putString("timeShiftMin", String.valueOf((int) shiftMinutes));
                    editor.apply();
                    editor.commit();
                    alert.dismiss();
                }
            }
        });

        alert.show();
    }
}
