/*
 * Shows up to four live streams at once on one screen, each pane with its own player, channel
 * title, stream URL, playing flag and control strip. onCreate wires every view, restores the
 * current account's saved pane channels, reads the connection limit and starts a background server
 * check. An add button checks the limit, records which pane asked, opens the picker and runs
 * CategoryLoadTask, which fills the category list and chains into ChannelLoadTask. A channel click
 * builds the stream URL, starts that pane and saves it through PlaybackDb. Three layout methods
 * resize the panes and the transparent action buttons over them, which drive remote-control focus.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryFilterStore;
import com.synolix.boxiptv.database.ChannelLockDb;
import com.synolix.boxiptv.database.PlaybackDb;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.ijkplayer.listener.OnControlActionListener;
import com.synolix.boxiptv.ijkplayer.listener.PlayerStateListener;
import com.synolix.boxiptv.ijkplayer.xciptvPlayer;
import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.model.Category;
import com.synolix.boxiptv.model.MultiScreenChannels;
import com.synolix.boxiptv.model.ChannelItem;
import com.synolix.boxiptv.util.AppUtils;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Per-pane state is held in parallel fields with P1 to P4 suffixes, and the matching listeners are
 * copied four times. A change to one pane's behaviour usually has to be repeated in the other
 * three. The background tasks write the shared lists and Config fields in doInBackground, and
 * their onPostExecute methods read them on the UI thread.
 */
public class MultiScreenActivityIJK extends Activity {
    /**
     * Each pane has its own add, zoom, play/pause, sound and close buttons inside its control
     * strip. The three layout-type buttons sit in the layout selector overlay, and
     * btnCloseSelector closes that overlay.
     */
    ImageButton btnPlayPauseP1, btnPlayPauseP2, btnPlayPauseP3, btnPlayPauseP4,
            btnSoundP1, btnSoundP2, btnSoundP3, btnSoundP4,
            btnZoomP1, btnZoomP2, btnZoomP3, btnZoomP4,
            btnLayoutType1, btnLayoutType2, btnLayoutType3,
            btnCloseP1, btnCloseP2, btnCloseP3, btnCloseP4, btnCloseSelector;
    /**
     * Transparent buttons laid over each pane. They take D-pad focus, and their focus listeners
     * hand focus straight to that pane's add button and show only that pane's strip.
     */
    Button btnActionP1, btnActionP2, btnActionP3, btnActionP4;
    private xciptvPlayer playerP1, playerP2, playerP3, playerP4;
    Handler handler;
    Runnable hideRunnable;
    public String statePlayer1 = "stopped", statePlayer2 = "stopped", statePlayer3 = "stopped", statePlayer4 = "stopped";
    /**
     * density is an integer, densityDpi divided by 160 with truncation: 320 dpi gives 2, 240 dpi
     * gives 1, and anything under 160 gives 0, which makes every size that is a multiple of it
     * zero.
     */
    int screenHeight, screenWidth, density;
    TextView channelNameP1, channelNameP2, channelNameP3, channelNameP4;
    private GestureDetector gestureDetector;
    Context context = this;
    FrameLayout layoutP1, layoutP2, layoutP3, layoutP4;
    FrameLayout layoutBtnP1, layoutBtnP2, layoutBtnP3, layoutBtnP4;
    FrameLayout layoutSelector, layoutChannelSelector;
    ImageButton btnAddP1, btnAddP2, btnAddP3, btnAddP4;
    ProgressBar progressBar;

    /**
     * The row position in each ListView equals the index in categoryMaps or channelMaps, and the
     * same index in Config.categoryList or Config.channelList, because each JSON array is built
     * from its list.
     */
    ListView categoryList, channelList;
    ArrayList<HashMap<String, String>> categoryMaps, channelMaps, filteredChannels;

    /**
     * layoutMode is written by the three layout methods. selectedPane is set by an add button
     * before the picker opens, and the channel click reads it to pick the target pane.
     * lastTouchedPane is set by each touch listener before the gesture detector runs.
     */
    private String layoutMode = "one", selectedPane = "p1", lastTouchedPane = "p1";
    /**
     * Each pane's volume is set to 0.9 when a channel is picked for it.
     */
    private float volumeP1 = 0.0f, volumeP2 = 0.0f, volumeP3 = 0.0f, volumeP4 = 0.0f;

    /**
     * Each playing flag is 0 or 1. activeCount is the number of panes playing, started through
     * their play buttons or the picker, and is what the connection limit is checked against.
     */
    private int playingP1 = 0, playingP2 = 0, playingP3 = 0, playingP4 = 0, activeCount = 0;

    /**
     * Both raw lists are replaced with new lists from the database on each task run, not filled in
     * place.
     */
    ArrayList<Category> rawCategories = new ArrayList<>();
    ArrayList<ChannelItem> rawChannels = new ArrayList<>();

    /**
     * The filter branches in CategoryLoadTask test for exactly "Yes". Any other value, including
     * "no" or "yes" in lower case, takes the unfiltered path.
     */
    private String adultFilter = "no";

    /**
     * "99999" is the category id that marks the favourites pseudo-category, both in the category
     * list and in ChannelLoadTask.
     */
    private String selectedCategoryName = "0", selectedCategoryId = "0";
    /**
     * Passed unchanged to the stream and favourite queries as their sort direction.
     */
    public String sortOrder = "ASC";

    SharedPreferences prefs;

    AccountStore accountDb;

    CategoryStore streamDb;
    CategoryFilterStore liveCategoryDb;
    ChannelLockDb channelLockDb;

    /**
     * Loaded by Config.profileName in onCreate. Its name keys the saved screens, and its id keys
     * locks and favourites.
     */
    Account accountInfo;
    PlaybackDb playbackDb;

    /**
     * Empty strings when nothing is saved. Play buttons ignore a URL that is null, empty or the
     * literal text "null".
     */
    public String streamUrlP1, streamUrlP2, streamUrlP3, streamUrlP4;

    MultiScreenChannels savedChannels;

    /**
     * Zero means no limit. Every limit check is skipped when this is 0.
     */
    int maxConnections = 0;

    /**
     * Sets up everything in one pass: databases and account, players, views, restored channels,
     * focus and click listeners, touch handling, the initial grid layout and the server check.
     * Order matters: density and screen size are read before any listener or layout method uses
     * them, and resizeLayoutButtons and layoutOne run only after all views are found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiscreen_ijk);

        prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);

        /** ***** Database ****** **/
        streamDb = new CategoryStore(context);
        accountDb = new AccountStore(MultiScreenActivityIJK.this);

        // accountInfo is dereferenced straight after this and all through the class, so an account
        // for Config.profileName must exist.
        accountInfo = accountDb.getAccount(Config.profileName);
        channelLockDb = new ChannelLockDb(context);
        liveCategoryDb = new CategoryFilterStore(context);
        playbackDb = new PlaybackDb(context);

        savedChannels = playbackDb.getSavedScreens(accountInfo.getName());

        // The preference must hold a decimal integer. Integer.parseInt throws
        // NumberFormatException on null or on non-numeric text, which would stop onCreate here.
        maxConnections = Integer.parseInt(prefs.getString("max_connections", null));

        playerP1 = findViewById(R.id.player_v1);
        playerP2 = findViewById(R.id.player_v2);
        playerP3 = findViewById(R.id.player_v3);
        playerP4 = findViewById(R.id.player_v4);

        // All four players get the same setup: a null media-player control, scale type 1 and the
        // listeners from initPlayerN. playStreamPn sets scale type 1 again after each play call.
        playerP1.getControl().setIMediaPlayerControl(null);
        playerP2.getControl().setIMediaPlayerControl(null);
        playerP3.getControl().setIMediaPlayerControl(null);
        playerP4.getControl().setIMediaPlayerControl(null);

        playerP1.setScaleType(1);
        playerP2.setScaleType(1);
        playerP3.setScaleType(1);
        playerP4.setScaleType(1);

        initPlayer1();
        initPlayer2();
        initPlayer3();
        initPlayer4();

        channelNameP1 = findViewById(R.id.txt_ch_name_p1);
        channelNameP2 = findViewById(R.id.txt_ch_name_p2);
        channelNameP3 = findViewById(R.id.txt_ch_name_p3);
        channelNameP4 = findViewById(R.id.txt_ch_name_p4);

        // Player containers
        layoutP1 = findViewById(R.id.layout_p1);
        layoutP2 = findViewById(R.id.layout_p2);
        layoutP3 = findViewById(R.id.layout_p3);
        layoutP4 = findViewById(R.id.layout_p4);

        // Individual player button layout
        layoutBtnP1 = findViewById(R.id.layout_btn_p1);
        layoutBtnP2 = findViewById(R.id.layout_btn_p2);
        layoutBtnP3 = findViewById(R.id.layout_btn_p3);
        layoutBtnP4 = findViewById(R.id.layout_btn_p4);

        // Layout selector overlay
        layoutSelector = findViewById(R.id.layout_selector);

        // Channel selector overlay
        layoutChannelSelector = findViewById(R.id.layout_channel_selector);
        // The channel picker starts hidden, and the add buttons make it visible.
        layoutChannelSelector.setVisibility(View.GONE);

        btnAddP1 = findViewById(R.id.btn_add_p1);
        btnAddP2 = findViewById(R.id.btn_add_p2);
        btnAddP3 = findViewById(R.id.btn_add_p3);
        btnAddP4 = findViewById(R.id.btn_add_p4);

        btnZoomP1 = findViewById(R.id.btn_zoom_p1);
        btnZoomP2 = findViewById(R.id.btn_zoom_p2);
        btnZoomP3 = findViewById(R.id.btn_zoom_p3);
        btnZoomP4 = findViewById(R.id.btn_zoom_p4);

        btnPlayPauseP1 = findViewById(R.id.btn_play_pause_p1);
        btnPlayPauseP2 = findViewById(R.id.btn_play_pause_p2);
        btnPlayPauseP3 = findViewById(R.id.btn_play_pause_p3);
        btnPlayPauseP4 = findViewById(R.id.btn_play_pause_p4);

        btnSoundP1 = findViewById(R.id.btn_sound_p1);
        btnSoundP2 = findViewById(R.id.btn_sound_p2);
        btnSoundP3 = findViewById(R.id.btn_sound_p3);
        btnSoundP4 = findViewById(R.id.btn_sound_p4);

        btnActionP1 = findViewById(R.id.btn_action_p1);
        btnActionP2 = findViewById(R.id.btn_action_p2);
        btnActionP3 = findViewById(R.id.btn_action_p3);
        btnActionP4 = findViewById(R.id.btn_action_p4);

        btnCloseSelector = findViewById(R.id.btn_close_selector);

        btnCloseP1 = findViewById(R.id.btn_close_p1);
        btnCloseP2 = findViewById(R.id.btn_close_p2);
        btnCloseP3 = findViewById(R.id.btn_close_p3);
        btnCloseP4 = findViewById(R.id.btn_close_p4);

        categoryList = findViewById(R.id.listViewCat);
        channelList = findViewById(R.id.listViewChVod);

        progressBar = findViewById(R.id.progress_bar);

        // The layout selector and all four strips start hidden. showControls only acts when all
        // four strips are GONE, so this starting state lets the first D-pad press open pane 1's
        // strip.
        layoutSelector.setVisibility(View.GONE);

        layoutBtnP1.setVisibility(View.GONE);
        layoutBtnP2.setVisibility(View.GONE);
        layoutBtnP3.setVisibility(View.GONE);
        layoutBtnP4.setVisibility(View.GONE);

        btnLayoutType1 = findViewById(R.id.btn_layout_type1);
        btnLayoutType2 = findViewById(R.id.btn_layout_type2);
        btnLayoutType3 = findViewById(R.id.btn_layout_type3);

        // hasSavedScreens answers with a string, and only "yes" restores the saved URLs and
        // titles. Otherwise every URL becomes an empty string.
        if (playbackDb.hasSavedScreens(accountInfo.getName()).equals("yes")) {

            streamUrlP1 = savedChannels.getUrlP1();
            streamUrlP2 = savedChannels.getUrlP2();
            streamUrlP3 = savedChannels.getUrlP3();
            streamUrlP4 = savedChannels.getUrlP4();

            String channelNameString1 = savedChannels.getNameP1();
            String channelNameString2 = savedChannels.getNameP2();
            String channelNameString3 = savedChannels.getNameP3();
            String channelNameString4 = savedChannels.getNameP4();

            // A name that is null, empty or the literal text "null" shows the "Select Stream"
            // placeholder. The same test is repeated for each pane.
            if (channelNameString1 == null || channelNameString1.isEmpty() || channelNameString1.equals("null")) {
                channelNameP1.setText("Select Stream");
            } else {
                channelNameP1.setText(channelNameString1);
            }

            if (channelNameString2 == null || channelNameString2.isEmpty() || channelNameString2.equals("null")) {
                channelNameP2.setText("Select Stream");
            } else {
                channelNameP2.setText(channelNameString2);
            }

            if (channelNameString3 == null || channelNameString3.isEmpty() || channelNameString3.equals("null")) {
                channelNameP3.setText("Select Stream");
            } else {
                channelNameP3.setText(channelNameString3);
            }

            if (channelNameString4 == null || channelNameString4.isEmpty() || channelNameString4.equals("null")) {
                channelNameP4.setText("Select Stream");
            } else {
                channelNameP4.setText(channelNameString4);
            }

        } else {
            // With empty URLs the play buttons do nothing until a channel is picked through the
            // picker.
            streamUrlP1 = "";
            streamUrlP2 = "";
            streamUrlP3 = "";
            streamUrlP4 = "";
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // Example: a 1920 by 1080 screen at 320 dpi gives screenWidth 1920, screenHeight 1080 and
        // density 2. These values feed every size computed below and in the layout methods.
        density = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

        // Focused buttons grow from 65 to 85 times density, so at density 2 the size goes from 130
        // to 170 pixels. The cast needs the button to sit in a LinearLayout; any other parent
        // throws ClassCastException. The same pattern is repeated for the add, zoom, play/pause
        // and sound buttons of every pane.
        btnAddP1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnAddP1.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnAddP1.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnAddP1.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnAddP1.setLayoutParams(params);
                }
            }
        });

        btnAddP2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnAddP2.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnAddP2.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnAddP2.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnAddP2.setLayoutParams(params);
                }
            }
        });
        btnAddP3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnAddP3.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnAddP3.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnAddP3.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnAddP3.setLayoutParams(params);
                }
            }
        });
        btnAddP4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnAddP4.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnAddP4.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnAddP4.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnAddP4.setLayoutParams(params);
                }
            }
        });

        // An add button opens the picker for its pane unless the limit is reached. Unlike the play
        // button, this check has no exception for a pane that is already playing. With a limit of
        // 2 and two panes playing, picking a new channel for a playing pane is refused.
        btnAddP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maxConnections == 0) {
//                    if Maximum connections limit is 0 do nothing, its unlimited
                } else {
                    if (activeCount >= maxConnections) {
                        showMaxConnectionsDialog();
                        return;
                    }
                }

                // selectedPane must be set before the picker opens, because the channel click
                // reads it later to decide which pane gets the stream.
                selectedPane = "p1";
                layoutChannelSelector.setVisibility(View.VISIBLE);


                // hideOverlays closes the layout selector and the strips but leaves
                // layoutChannelSelector alone, so the picker just made visible stays open.
                hideOverlays();

                // A new task is created on each click because an AsyncTask instance can only be
                // executed once. Each run reloads the categories from the database.
                new CategoryLoadTask().execute();
            }
        });
        btnAddP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (maxConnections == 0) {
//                    if Maximum connections limit is 0 do nothing, its unlimited
                } else {
                    if (activeCount >= maxConnections) {
                        showMaxConnectionsDialog();
                        return;
                    }
                }

                selectedPane = "p2";
                layoutChannelSelector.setVisibility(View.VISIBLE);


                hideOverlays();

                new CategoryLoadTask().execute();


            }
        });
        btnAddP3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (maxConnections == 0) {
//                    if Maximum connections limit is 0 do nothing, its unlimited
                } else {
                    if (activeCount >= maxConnections) {
                        showMaxConnectionsDialog();
                        return;
                    }
                }

                selectedPane = "p3";
                layoutChannelSelector.setVisibility(View.VISIBLE);
                hideOverlays();

                new CategoryLoadTask().execute();

            }
        });
        btnAddP4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (maxConnections == 0) {
//                    if Maximum connections limit is 0 do nothing, its unlimited
                } else {
                    if (activeCount >= maxConnections) {
                        showMaxConnectionsDialog();
                        return;
                    }
                }

                selectedPane = "p4";
                layoutChannelSelector.setVisibility(View.VISIBLE);
                hideOverlays();

                new CategoryLoadTask().execute();

            }
        });

        // Same grow-on-focus sizing as the add buttons, for the zoom buttons.
        btnZoomP1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnZoomP1.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnZoomP1.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnZoomP1.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnZoomP1.setLayoutParams(params);
                }
            }
        });
        btnZoomP2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnZoomP2.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnZoomP2.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnZoomP2.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnZoomP2.setLayoutParams(params);
                }
            }
        });
        btnZoomP3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnZoomP3.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnZoomP3.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnZoomP3.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnZoomP3.setLayoutParams(params);
                }
            }
        });
        btnZoomP4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnZoomP4.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnZoomP4.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnZoomP4.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnZoomP4.setLayoutParams(params);
                }
            }
        });

        // Each zoom button opens the layout selector, whichever pane it belongs to.
        btnZoomP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelector();
            }
        });
        btnZoomP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelector();
            }
        });
        btnZoomP3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelector();
            }
        });
        btnZoomP4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelector();
            }
        });

        btnPlayPauseP1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPlayPauseP1.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnPlayPauseP1.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPlayPauseP1.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnPlayPauseP1.setLayoutParams(params);
                }
            }
        });
        btnPlayPauseP2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPlayPauseP2.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnPlayPauseP2.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPlayPauseP2.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnPlayPauseP2.setLayoutParams(params);
                }
            }
        });
        btnPlayPauseP3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPlayPauseP3.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnPlayPauseP3.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPlayPauseP3.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnPlayPauseP3.setLayoutParams(params);
                }
            }
        });
        btnPlayPauseP4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPlayPauseP4.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnPlayPauseP4.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPlayPauseP4.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnPlayPauseP4.setLayoutParams(params);
                }
            }
        });

        // The limit check skips a pane that is already playing, so stopping is always allowed.
        // Example: with a limit of 2, activeCount 2 and playingP1 1, the check passes, the pane
        // stops and activeCount drops to 1.
        btnPlayPauseP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maxConnections == 0) {
//                    if Maximum connections limit is 0 do nothing, its unlimited
                } else {
                    if (activeCount >= maxConnections && playingP1 != 1) {
                        showMaxConnectionsDialog();
                        return;
                    }
                }

                // With no usable URL the click does nothing, and neither the flag nor the count
                // changes.
                if (streamUrlP1 == null || streamUrlP1.isEmpty() || streamUrlP1.equals("null")) {
                } else {
                    // Starting sets the flag and raises the count before playback begins, then
                    // swaps the icon to pause.
                    if (playingP1 == 0) {
                        playingP1 = 1;
                        activeCount++;
                        playStreamP1(streamUrlP1);
                        btnPlayPauseP1.setBackground(getResources().getDrawable(R.drawable.multi_pause));
                    } else {
                        // Stopping releases the player instead of pausing it. The next start calls
                        // play again with the same URL and reconnects.
                        playingP1 = 0;
                        activeCount--;
                        btnPlayPauseP1.setBackground(getResources().getDrawable(R.drawable.multi_play));
                        stopPlayer1();
                    }
                }
            }
        });
        btnPlayPauseP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (maxConnections == 0) {
//                    if Maximum connections limit is 0 do nothing, its unlimited
                } else {
                    if (activeCount >= maxConnections && playingP2 != 1) {
                        showMaxConnectionsDialog();
                        return;
                    }
                }

                if (streamUrlP2 == null || streamUrlP2.isEmpty() || streamUrlP2.equals("null")) {
                } else {
                    if (playingP2 == 0) {
                        playingP2 = 1;
                        activeCount++;
                        playStreamP2(streamUrlP2);
                        btnPlayPauseP2.setBackground(getResources().getDrawable(R.drawable.multi_pause));
                    } else {
                        playingP2 = 0;
                        activeCount--;
                        btnPlayPauseP2.setBackground(getResources().getDrawable(R.drawable.multi_play));
                        stopPlayer2();
                    }
                }
            }
        });
        btnPlayPauseP3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maxConnections == 0) {
//                    if Maximum connections limit is 0 do nothing, its unlimited
                } else {
                    if (activeCount >= maxConnections && playingP3 != 1) {
                        showMaxConnectionsDialog();
                        return;
                    }
                }

                if (streamUrlP3 == null || streamUrlP3.isEmpty() || streamUrlP3.equals("null")) {

                } else {
                    if (playingP3 == 0) {
                        playingP3 = 1;
                        activeCount++;
                        playStreamP3(streamUrlP3);
                        btnPlayPauseP3.setBackground(getResources().getDrawable(R.drawable.multi_pause));
                    } else {
                        playingP3 = 0;
                        activeCount--;
                        btnPlayPauseP3.setBackground(getResources().getDrawable(R.drawable.multi_play));
                        stopPlayer3();
                    }
                }
            }
        });
        btnPlayPauseP4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maxConnections == 0) {
//                    if Maximum connections limit is 0 do nothing, its unlimited
                } else {
                    if (activeCount >= maxConnections && playingP4 != 1) {
                        showMaxConnectionsDialog();
                        return;
                    }
                }

                if (streamUrlP4 == null || streamUrlP4.isEmpty() || streamUrlP4.equals("null")) {
                } else {
                    if (playingP4 == 0) {
                        playingP4 = 1;
                        activeCount++;
                        playStreamP4(streamUrlP4);
                        btnPlayPauseP4.setBackground(getResources().getDrawable(R.drawable.multi_pause));
                    } else {
                        playingP4 = 0;
                        activeCount--;
                        btnPlayPauseP4.setBackground(getResources().getDrawable(R.drawable.multi_play));
                        stopPlayer4();
                    }
                }
            }
        });

        btnSoundP1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSoundP1.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnSoundP1.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSoundP1.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnSoundP1.setLayoutParams(params);
                }
            }
        });
        btnSoundP2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSoundP2.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnSoundP2.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSoundP2.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnSoundP2.setLayoutParams(params);
                }
            }
        });
        btnSoundP3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSoundP3.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnSoundP3.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSoundP3.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnSoundP3.setLayoutParams(params);

                }
            }
        });
        btnSoundP4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSoundP4.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnSoundP4.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSoundP4.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnSoundP4.setLayoutParams(params);

                }
            }
        });

        // Layout-type buttons are a sixth of the screen width and grow by 30 times density when
        // focused. For width 1920 and density 2 that is 320 pixels, rising to 380.
        btnLayoutType1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLayoutType1.getLayoutParams();
                    params.height = (screenWidth / 6) + (30 * density);
                    params.width = (screenWidth / 6) + (30 * density);
                    btnLayoutType1.setLayoutParams(params);

                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLayoutType1.getLayoutParams();
                    params.height = screenWidth / 6;
                    params.width = screenWidth / 6;
                    btnLayoutType1.setLayoutParams(params);

                }
            }
        });
        btnLayoutType2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLayoutType2.getLayoutParams();
                    params.height = (screenWidth / 6) + (30 * density);
                    params.width = (screenWidth / 6) + (30 * density);
                    btnLayoutType2.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLayoutType2.getLayoutParams();
                    params.height = screenWidth / 6;
                    params.width = screenWidth / 6;
                    btnLayoutType2.setLayoutParams(params);

                }
            }
        });
        btnLayoutType3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLayoutType3.getLayoutParams();
                    params.height = (screenWidth / 6) + (30 * density);
                    params.width = (screenWidth / 6) + (30 * density);
                    btnLayoutType3.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLayoutType3.getLayoutParams();
                    params.height = screenWidth / 6;
                    params.width = screenWidth / 6;
                    btnLayoutType3.setLayoutParams(params);
                }
            }
        });

        // Focus moves to pane 1's add button, the selector hides, and layoutOne resizes the panes.
        // The other two layout buttons do the same with layoutTwo and layoutThree.
        btnLayoutType1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAddP1.requestFocus();
                layoutSelector.setVisibility(View.GONE);
                layoutOne();
            }
        });

        btnLayoutType2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAddP1.requestFocus();
                layoutSelector.setVisibility(View.GONE);
                layoutTwo();
            }
        });

        btnLayoutType3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAddP1.requestFocus();
                layoutSelector.setVisibility(View.GONE);
                layoutThree();
            }
        });

        // An action button never keeps focus. On focus it passes focus to its pane's add button
        // and shows only that pane's strip, so D-pad moves between panes open the matching
        // controls.
        btnActionP1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnAddP1.requestFocus();
                    layoutBtnP1.setVisibility(View.VISIBLE);
                    layoutBtnP2.setVisibility(View.GONE);
                    layoutBtnP3.setVisibility(View.GONE);
                    layoutBtnP4.setVisibility(View.GONE);
                }
            }
        });

        btnActionP2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnAddP2.requestFocus();
                    layoutBtnP1.setVisibility(View.GONE);
                    layoutBtnP2.setVisibility(View.VISIBLE);
                    layoutBtnP3.setVisibility(View.GONE);
                    layoutBtnP4.setVisibility(View.GONE);
                }

            }
        });

        btnActionP3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnAddP3.requestFocus();
                    layoutBtnP1.setVisibility(View.GONE);
                    layoutBtnP2.setVisibility(View.GONE);
                    layoutBtnP3.setVisibility(View.VISIBLE);
                    layoutBtnP4.setVisibility(View.GONE);
                }
            }
        });

        btnActionP4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    btnAddP4.requestFocus();
                    layoutBtnP1.setVisibility(View.GONE);
                    layoutBtnP2.setVisibility(View.GONE);
                    layoutBtnP3.setVisibility(View.GONE);
                    layoutBtnP4.setVisibility(View.VISIBLE);
                }
            }
        });

        // The selector's close button grows from 80 to 100 times density when focused. Its parent
        // must be a FrameLayout, unlike the strip buttons.
        btnCloseSelector.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCloseSelector.getLayoutParams();

                    params.height = 100 * density;
                    params.width = 100 * density;
                    btnCloseSelector.setLayoutParams(params);
                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCloseSelector.getLayoutParams();
                    params.height = 80 * density;
                    params.width = 80 * density;
                    btnCloseSelector.setLayoutParams(params);
                }
            }
        });

        // Closing the selector goes through hideOverlays, which also hides any open strip.
        btnCloseSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlays();
            }
        });

        // Close buttons use FrameLayout params with the same 65 to 85 sizing as the other strip
        // buttons.
        btnCloseP1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCloseP1.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnCloseP1.setLayoutParams(params);
                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCloseP1.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnCloseP1.setLayoutParams(params);
                }
            }
        });

        btnCloseP2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCloseP2.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnCloseP2.setLayoutParams(params);
                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCloseP2.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnCloseP2.setLayoutParams(params);
                }
            }
        });

        btnCloseP3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCloseP3.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnCloseP3.setLayoutParams(params);
                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCloseP3.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnCloseP3.setLayoutParams(params);
                }
            }
        });

        btnCloseP4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCloseP4.getLayoutParams();

                    params.height = 85 * density;
                    params.width = 85 * density;
                    btnCloseP4.setLayoutParams(params);
                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCloseP4.getLayoutParams();
                    params.height = 65 * density;
                    params.width = 65 * density;
                    btnCloseP4.setLayoutParams(params);
                }
            }
        });

        // Each pane's close button hides every strip and the selector, not only its own pane's
        // strip.
        btnCloseP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlays();
            }
        });

        btnCloseP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlays();
            }
        });

        btnCloseP3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlays();
            }
        });

        btnCloseP4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlays();
            }
        });

        // One gesture detector serves all four panes. Each touch listener records its pane in
        // lastTouchedPane before forwarding the event, and that is how a confirmed tap knows which
        // strip to show.
        gestureDetector = new GestureDetector(this, new GestureListener());
        layoutP1.setOnTouchListener(touchListenerP1);
        layoutP2.setOnTouchListener(touchListenerP2);
        layoutP3.setOnTouchListener(touchListenerP3);
        layoutP4.setOnTouchListener(touchListenerP4);

        // resizeLayoutButtons gives the selector buttons their base size. layoutOne then applies
        // the starting 2x2 grid, and the server check runs last.
        resizeLayoutButtons();
        layoutOne();
        new WhatsupCheckTask().execute();
    }

    /**
     * Arranges the panes as a 2x2 grid with thin gaps. Example at 1920 by 1080, density 2:
     * halfWidth 960 and halfHeight 540 give panes of 954 by 534. The right-hand panes start at
     * left margin 962 and the lower ones at top margin 542.
     */
    private void layoutOne() {
        // Re-enables focus on panes 3 and 4, which layoutTwo turns off.
        btnActionP3.setFocusable(true);
        btnActionP4.setFocusable(true);

        layoutMode = "one";

        int halfWidth = screenWidth / 2;
        int halfHeight = screenHeight / 2;

        // Three density units are taken from each half to leave room for the 1 to 2 unit margins
        // between the panes.
        int w = halfWidth - 3 * density;
        int h = halfHeight - 3 * density;

        FrameLayout.LayoutParams paramsP1 = (FrameLayout.LayoutParams) layoutP1.getLayoutParams();
        paramsP1.height = h;
        paramsP1.width = w;
        paramsP1.setMargins(2 * density, 2 * density, 1 * density, 2 * density);
        paramsP1.gravity = Gravity.TOP | Gravity.LEFT;
        layoutP1.setLayoutParams(paramsP1);

        FrameLayout.LayoutParams paramsP2 = (FrameLayout.LayoutParams) layoutP2.getLayoutParams();
        paramsP2.height = h;
        paramsP2.width = w;
        // The left margin of w plus 4 density units moves pane 2 past pane 1 and its gap. Pane 3
        // uses h plus 4 density units for its top margin in the same way.
        paramsP2.setMargins(w + 4 * density, 2 * density, 2 * density, 1 * density);
        paramsP2.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutP2.setLayoutParams(paramsP2);

        FrameLayout.LayoutParams paramsP3 = (FrameLayout.LayoutParams) layoutP3.getLayoutParams();
        paramsP3.height = h;
        paramsP3.width = w;
        paramsP3.setMargins(2 * density, h + 4 * density, 1 * density, 2 * density);
        paramsP3.gravity = Gravity.BOTTOM | Gravity.LEFT;
        layoutP3.setLayoutParams(paramsP3);

        FrameLayout.LayoutParams paramsP4 = (FrameLayout.LayoutParams) layoutP4.getLayoutParams();
        paramsP4.height = h;
        paramsP4.width = w;
        paramsP4.setMargins(w + 4 * density, h + 4 * density, 2 * density, 2 * density);
        paramsP4.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutP4.setLayoutParams(paramsP4);

        // Action buttons cover exact screen quarters with no gaps, so they span each pane and its
        // margin. Their offsets put each button over its pane.
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) btnActionP1.getLayoutParams();
        params1.height = screenHeight / 2;
        params1.width = screenWidth / 2;
        params1.setMargins(0, 0, 0, 0);
        params1.gravity = Gravity.TOP | Gravity.LEFT;
        btnActionP1.setLayoutParams(params1);

        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) btnActionP2.getLayoutParams();
        params2.height = screenHeight / 2;
        params2.width = screenWidth / 2;
        params2.setMargins(screenWidth / 2, 0, 0, 0);
        params2.gravity = Gravity.TOP | Gravity.RIGHT;
        btnActionP2.setLayoutParams(params2);

        FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) btnActionP3.getLayoutParams();
        params3.height = screenHeight / 2;
        params3.width = screenWidth / 2;
        params3.setMargins(0, screenHeight / 2, 0, 0);
        params3.gravity = Gravity.BOTTOM | Gravity.LEFT;
        btnActionP3.setLayoutParams(params3);

        FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) btnActionP4.getLayoutParams();
        params4.height = screenHeight / 2;
        params4.width = screenWidth / 2;
        params4.setMargins(screenWidth / 2, screenHeight / 2, 0, 0);
        params4.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        btnActionP4.setLayoutParams(params4);
    }

    /**
     * Pane 1 fills the screen and pane 2 becomes a small inset at the bottom right. Panes 3 and 4
     * shrink to zero size. Example at width 1920: the inset is 640 wide and (int)(640 * 0.56) =
     * 358 high.
     */
    private void layoutTwo() {
        layoutMode = "two";
        // Panes 3 and 4 have zero size in this mode, so their action buttons are made unfocusable
        // to keep D-pad focus from landing on them.
        btnActionP3.setFocusable(false);
        btnActionP4.setFocusable(false);

        // Fresh MATCH_PARENT params reset pane 1's margins and gravity from the grid layout
        // instead of editing the old values.
        FrameLayout.LayoutParams paramsP1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutP1.setLayoutParams(paramsP1);

        FrameLayout.LayoutParams paramsP2 = (FrameLayout.LayoutParams) layoutP2.getLayoutParams();
        paramsP2.height = (int) ((screenWidth / 3) * 0.56);
        paramsP2.width = screenWidth / 3;
        paramsP2.setMargins(0, 0, 0, 0);
        paramsP2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutP2.setLayoutParams(paramsP2);
        // Pane 2 is drawn above the full-screen pane 1 so the inset stays visible.
        layoutP2.bringToFront();

        FrameLayout.LayoutParams paramsP3 = (FrameLayout.LayoutParams) layoutP3.getLayoutParams();
        paramsP3.height = 0;
        paramsP3.width = 0;
        paramsP3.setMargins(0, 0, 0, 0);
        layoutP3.setLayoutParams(paramsP3);

        FrameLayout.LayoutParams paramsP4 = (FrameLayout.LayoutParams) layoutP4.getLayoutParams();
        paramsP4.height = 0;
        paramsP4.width = 0;
        paramsP4.setMargins(0, 0, 0, 0);
        layoutP4.setLayoutParams(paramsP4);

        // Pane 1's action button fills the screen too, and pane 2's button matches the inset's
        // size and corner.
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        btnActionP1.setLayoutParams(params1);

        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) btnActionP2.getLayoutParams();
        params2.height = (int) ((screenWidth / 3) * 0.56);
        params2.width = screenWidth / 3;
        params2.setMargins(0, 0, 0, 0);
        params2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        btnActionP2.setLayoutParams(params2);

        FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) btnActionP3.getLayoutParams();
        params3.height = 0;
        params3.width = 0;
        params3.setMargins(0, 0, 0, 0);
        btnActionP3.setLayoutParams(params3);

        FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) btnActionP4.getLayoutParams();
        params4.height = 0;
        params4.width = 0;
        params4.setMargins(0, 0, 0, 0);
        btnActionP4.setLayoutParams(params4);
    }

    /**
     * Puts pane 1 centred at the top and panes 2, 3 and 4 in a bottom row, each a third of the
     * screen wide. The row height is 0.56 of a third of the width.
     */
    private void layoutThree() {
        layoutMode = "three";
        btnActionP3.setFocusable(true);
        btnActionP4.setFocusable(true);

        FrameLayout.LayoutParams paramsP1 = (FrameLayout.LayoutParams) layoutP1.getLayoutParams();
        // Pane 1 takes the height left above the bottom row, and its width is 1.78 times that
        // height. Example at 1920 by 1080: the row is 358 high, so pane 1 is 722 high and
        // (int)(722 * 1.78) = 1285 wide.
        paramsP1.height = screenHeight - (int) ((screenWidth / 3) * 0.56);
        paramsP1.width = (int) (paramsP1.height * 1.78);
        paramsP1.setMargins(0, 0, 0, 0);
        paramsP1.gravity = Gravity.TOP | Gravity.CENTER;
        layoutP1.setLayoutParams(paramsP1);

        FrameLayout.LayoutParams paramsP2 = (FrameLayout.LayoutParams) layoutP2.getLayoutParams();
        // Bottom panes are 2 density units shorter than the row height, so at density 2 they are
        // 354 high.
        paramsP2.height = (int) ((screenWidth / 3) * 0.56) - 2 * density;
        paramsP2.width = screenWidth / 3;
        paramsP2.setMargins(0, 0, 0, 0);
        paramsP2.gravity = Gravity.BOTTOM | Gravity.LEFT;
        layoutP2.setLayoutParams(paramsP2);

        FrameLayout.LayoutParams paramsP3 = (FrameLayout.LayoutParams) layoutP3.getLayoutParams();
        paramsP3.height = (int) ((screenWidth / 3) * 0.56) - 2 * density;
        // The middle pane is 4 density units narrower than a third, with 2 units of margin on each
        // side, so it leaves a gap to both neighbours.
        paramsP3.width = (screenWidth / 3) - 4 * density;
        paramsP3.setMargins(2 * density, 0, 2 * density, 0);
        paramsP3.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutP3.setLayoutParams(paramsP3);

        FrameLayout.LayoutParams paramsP4 = (FrameLayout.LayoutParams) layoutP4.getLayoutParams();
        paramsP4.height = (int) ((screenWidth / 3) * 0.56) - 2 * density;
        paramsP4.width = screenWidth / 3;
        paramsP4.setMargins(0, 0, 0, 0);
        paramsP4.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutP4.setLayoutParams(paramsP4);

        // Action buttons repeat each pane's size and gravity so that each focus target covers its
        // pane.
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) btnActionP1.getLayoutParams();
        params1.height = screenHeight - (int) ((screenWidth / 3) * 0.56);
        params1.width = (int) (params1.height * 1.78);
        params1.setMargins(0, 0, 0, 0);
        params1.gravity = Gravity.TOP | Gravity.CENTER;
        btnActionP1.setLayoutParams(params1);

        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) btnActionP2.getLayoutParams();
        params2.height = (int) ((screenWidth / 3) * 0.56) - 2 * density;
        params2.width = screenWidth / 3;
        params2.setMargins(0, 0, 0, 0);
        params2.gravity = Gravity.BOTTOM | Gravity.LEFT;
        btnActionP2.setLayoutParams(params2);

        FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) btnActionP3.getLayoutParams();
        params3.height = (int) ((screenWidth / 3) * 0.56) - 2 * density;
        params3.width = (screenWidth / 3) - 4 * density;
        params3.setMargins(2 * density, 0, 2 * density, 0);
        params3.gravity = Gravity.BOTTOM | Gravity.CENTER;
        btnActionP3.setLayoutParams(params3);

        FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) btnActionP4.getLayoutParams();
        params4.height = (int) ((screenWidth / 3) * 0.56) - 2 * density;
        params4.width = screenWidth / 3;
        params4.setMargins(0, 0, 0, 0);
        params4.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        btnActionP4.setLayoutParams(params4);
    }

    /**
     * Gives the three layout-type buttons their unfocused size of a sixth of the screen width.
     * Their parent must be a LinearLayout for the casts to work.
     */
    private void resizeLayoutButtons() {
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) btnLayoutType1.getLayoutParams();
        params1.height = screenWidth / 6;
        params1.width = screenWidth / 6;
        btnLayoutType1.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) btnLayoutType2.getLayoutParams();
        params2.height = screenWidth / 6;
        params2.width = screenWidth / 6;
        btnLayoutType2.setLayoutParams(params2);

        LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) btnLayoutType3.getLayoutParams();
        params3.height = screenWidth / 6;
        params3.width = screenWidth / 6;
        btnLayoutType3.setLayoutParams(params3);
    }

    /**
     * D-pad presses open controls, and Back closes layers one at a time. The four arrow keys and
     * centre return false, so the system still moves focus and clicks buttons as usual.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("XCIPTV_TAG", "Keycode: " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                Log.d("XCIPTV_TAG", "UP button pressed");

                // Arrow keys open controls only when neither the picker nor the layout selector is
                // showing.
                if (layoutChannelSelector.getVisibility() == View.GONE && layoutSelector.getVisibility() == View.GONE) {
                    showControls();
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("XCIPTV_TAG", "DOWN button pressed");

                if (layoutChannelSelector.getVisibility() == View.GONE && layoutSelector.getVisibility() == View.GONE) {
                    showControls();
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.d("XCIPTV_TAG", "LEFT button pressed");

                if (layoutChannelSelector.getVisibility() == View.GONE && layoutSelector.getVisibility() == View.GONE) {
                    showControls();
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Log.d("XCIPTV_TAG", "RIGHT button pressed");

                if (layoutChannelSelector.getVisibility() == View.GONE && layoutSelector.getVisibility() == View.GONE) {
                    showControls();
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.i("XCIPTV_TAG", "KEYCODE_DPAD_CENTER Pressed ---  ");

                // Centre has no overlay check of its own, but showControls still does nothing
                // while any strip is visible.
                showControls();
                return false;

            case KeyEvent.KEYCODE_BACK:
                Log.d("XCIPTV_TAG", "BACK button pressed");
                // Back closes the picker first. With no picker and no selector it closes an open
                // strip, and it finishes the activity only when no strip is visible. When the
                // selector is showing, Back just hides it.
                if (layoutChannelSelector.getVisibility() == View.VISIBLE) {
                    layoutChannelSelector.setVisibility(View.GONE);
                    hideOverlays();
                } else if (layoutSelector.getVisibility() == View.GONE) {
                    if (layoutBtnP1.getVisibility() == View.VISIBLE || layoutBtnP2.getVisibility() == View.VISIBLE || layoutBtnP3.getVisibility() == View.VISIBLE || layoutBtnP4.getVisibility() == View.VISIBLE) {
                        hideOverlays();
                    } else {
                        hideOverlays();
                        finish();
                    }
                } else {
                    hideOverlays();
                }
                // Back is consumed on every path, so the system's default finish runs only through
                // the explicit finish call.
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }

    }

    /**
     * Hides the layout selector and all four strips, then requests focus on the first layout-type
     * button. The channel picker is left as it is; callers that close it set its visibility
     * themselves.
     */
    private void hideOverlays() {
        layoutSelector.setVisibility(View.GONE);
        btnLayoutType1.requestFocus();

        layoutBtnP1.setVisibility(View.GONE);
        layoutBtnP2.setVisibility(View.GONE);
        layoutBtnP3.setVisibility(View.GONE);
        layoutBtnP4.setVisibility(View.GONE);
    }

    /**
     * Opens pane 1's strip and focuses its add button, but only when all four strips are hidden.
     * It always opens pane 1, whichever pane was used last.
     */
    private void showControls() {
        if (layoutBtnP1.getVisibility() == View.GONE && layoutBtnP2.getVisibility() == View.GONE && layoutBtnP3.getVisibility() == View.GONE && layoutBtnP4.getVisibility() == View.GONE) {
            layoutBtnP1.setVisibility(View.VISIBLE);
            btnAddP1.requestFocus();
        }
    }

    /**
     * Removes a pending hide callback from handler. When hideRunnable is null the method does
     * nothing and handler is not touched.
     */
    private void cancelHide() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    View.OnTouchListener touchListenerP1 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The pane must be recorded before the event reaches the detector, because
            // onSingleTapConfirmed reads lastTouchedPane.
            lastTouchedPane = "p1";
            return gestureDetector.onTouchEvent(event);
        }
    };

    View.OnTouchListener touchListenerP2 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            lastTouchedPane = "p2";
            return gestureDetector.onTouchEvent(event);
        }
    };

    View.OnTouchListener touchListenerP3 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            lastTouchedPane = "p3";
            return gestureDetector.onTouchEvent(event);
        }
    };

    View.OnTouchListener touchListenerP4 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            lastTouchedPane = "p4";
            return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Shared gesture callbacks for all panes. Only a confirmed single tap changes anything; the
     * other callbacks log and consume the event.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("XCIPTV_TAG", "onDown: ");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Log.i("XCIPTV_TAG", "onSingleTapConfirmed: ");
            // Shows only the strip of the pane that was touched last and hides the other three.
            if (lastTouchedPane.equals("p1")) {
                layoutBtnP1.setVisibility(View.VISIBLE);
                layoutBtnP2.setVisibility(View.GONE);
                layoutBtnP3.setVisibility(View.GONE);
                layoutBtnP4.setVisibility(View.GONE);
            } else if (lastTouchedPane.equals("p2")) {
                layoutBtnP1.setVisibility(View.GONE);
                layoutBtnP2.setVisibility(View.VISIBLE);
                layoutBtnP3.setVisibility(View.GONE);
                layoutBtnP4.setVisibility(View.GONE);

            } else if (lastTouchedPane.equals("p3")) {
                layoutBtnP1.setVisibility(View.GONE);
                layoutBtnP2.setVisibility(View.GONE);
                layoutBtnP3.setVisibility(View.VISIBLE);
                layoutBtnP4.setVisibility(View.GONE);
            } else if (lastTouchedPane.equals("p4")) {
                layoutBtnP1.setVisibility(View.GONE);
                layoutBtnP2.setVisibility(View.GONE);
                layoutBtnP3.setVisibility(View.GONE);
                layoutBtnP4.setVisibility(View.VISIBLE);
            } else {
                // Any other value of lastTouchedPane falls back to pane 1's strip.
                layoutBtnP1.setVisibility(View.VISIBLE);
                layoutBtnP2.setVisibility(View.GONE);
                layoutBtnP3.setVisibility(View.GONE);
                layoutBtnP4.setVisibility(View.GONE);
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onLongPress-----: ");
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Log.i("XCIPTV_TAG", "onDoubleTap: ");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("XCIPTV_TAG", "onScroll: ");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("XCIPTV_TAG", "onFling: ");
            return true;
        }
    }

    /**
     * Opens the layout selector only when it is hidden, so repeated zoom clicks do nothing more.
     * It is brought to the front to draw above the panes, and any open strip is hidden first.
     */
    private void showSelector() {
        if (layoutSelector.getVisibility() == View.GONE) {
            layoutSelector.bringToFront();
            btnLayoutType1.requestFocus();
            layoutBtnP1.setVisibility(View.GONE);
            layoutBtnP2.setVisibility(View.GONE);
            layoutBtnP3.setVisibility(View.GONE);
            layoutBtnP4.setVisibility(View.GONE);
            layoutSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the player as live and attaches listeners that write numeric states into its control.
     * The 0, 3, 1 and 4 values are set on reset, prepared, completion and error. initPlayer2 to
     * initPlayer4 are the same, each for its own pane.
     */
    private void initPlayer1() {
        playerP1.setLive(true);
        playerP1.setOnControlActionListener(new OnControlActionListener() {
            @Override
            public void onAction() {

            }
        }).setPlayerStateListener(new PlayerStateListener() {
            @Override
            public void onReset() {
                playerP1.getControl().setState(0);
            }

            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                playerP1.getControl().setState(3);
            }

            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                playerP1.getControl().setState(1);
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {

            }

            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                playerP1.getControl().setState(4);

                // On error the player is stopped and restarted at once with the pane's current
                // URL. There is no delay or retry count between attempts.
                playerP1.stopPlayback();
                playStreamP1(streamUrlP1);
                // Returning false leaves any default error handling of the player to run as well.
                return false;
            }

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                return false;
            }


        });
    }

    private void initPlayer2() {
        playerP2.setLive(true);
        playerP2.setOnControlActionListener(new OnControlActionListener() {
            @Override
            public void onAction() {

            }
        }).setPlayerStateListener(new PlayerStateListener() {
            @Override
            public void onReset() {
                playerP2.getControl().setState(0);
            }

            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                playerP2.getControl().setState(3);
            }

            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                playerP2.getControl().setState(1);
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {

            }

            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                playerP2.getControl().setState(4);

                playerP2.stopPlayback();
                playStreamP2(streamUrlP2);
                return false;
            }

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                return false;
            }
        });
    }

    private void initPlayer3() {
        playerP3.setLive(true);
        playerP3.setOnControlActionListener(new OnControlActionListener() {
            @Override
            public void onAction() {

            }
        }).setPlayerStateListener(new PlayerStateListener() {
            @Override
            public void onReset() {
                playerP3.getControl().setState(0);
            }

            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                playerP3.getControl().setState(3);
            }

            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                playerP3.getControl().setState(1);
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {

            }

            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                playerP3.getControl().setState(4);

                playerP3.stopPlayback();
                playStreamP3(streamUrlP3);
                return false;
            }

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                return false;
            }
        });
    }

    private void initPlayer4() {
        playerP4.setLive(true);
        playerP4.setOnControlActionListener(new OnControlActionListener() {
            @Override
            public void onAction() {

            }
        }).setPlayerStateListener(new PlayerStateListener() {
            @Override
            public void onReset() {
                playerP4.getControl().setState(0);
            }

            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                playerP4.getControl().setState(3);
            }

            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                playerP4.getControl().setState(1);
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {

            }

            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                playerP4.getControl().setState(4);

                playerP4.stopPlayback();
                playStreamP4(streamUrlP4);
                return false;
            }

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                return false;
            }
        });

    }

    /**
     * Starts pane 1 on the given URL and sets scale type 1 again after the play call. The other
     * three methods do the same for their panes.
     */
    public void playStreamP1(String streamUrl1) {

        Log.d("XCIPTV_TAG", "IJKPlayerPlayStream1" + streamUrl1);
        playerP1.play(streamUrl1);
        playerP1.setScaleType(1);

    }

    public void playStreamP2(String streamUrl2) {

        Log.d("XCIPTV_TAG", "IJKPlayerPlayStream2 " + streamUrl2);

        playerP2.play(streamUrl2);
        playerP2.setScaleType(1);

    }

    public void playStreamP3(String streamUrl3) {
        Log.d("XCIPTV_TAG", "IJKPlayerPlayStream3 " + streamUrl3);

        playerP3.play(streamUrl3);
        playerP3.setScaleType(1);

    }

    public void playStreamP4(String streamUrl4) {

        Log.d("XCIPTV_TAG", "IJKPlayerPlayStream4 " + streamUrl4);

        playerP4.play(streamUrl4);
        playerP4.setScaleType(1);

    }

    /**
     * Cancels any pending hide callback, then releases all four players whether or not they were
     * playing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("XCIPTV_TAG", "onDestroy()...");

        cancelHide();
        stopPlayer1();
        stopPlayer2();
        stopPlayer3();
        stopPlayer4();
    }

    /**
     * Releases pane 1's player. The playing flag and activeCount are not changed here; the
     * play/pause click updates them itself.
     */
    private void stopPlayer1() {
        if (playerP1 != null) {
            playerP1.release();
        }
    }

    private void stopPlayer2() {
        if (playerP2 != null) {
            playerP2.release();
        }
    }

    private void stopPlayer3() {
        if (playerP3 != null) {
            playerP3.release();
        }
    }

    private void stopPlayer4() {
        if (playerP4 != null) {
            playerP4.release();
        }
    }

    /**
     * Shows a one-button dialog with the limit in its title. OK only dismisses it, so the activity
     * stays open.
     */
    private void showMaxConnectionsDialog() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_single_btn, null);

        final AlertDialog SingleBtndialog = new AlertDialog.Builder(context).create();

        // The dialog window gets a translucent black background in place of the default frame.
        SingleBtndialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));

        SingleBtndialog.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.txt_title_xd);

        title.setText("Your Maximum connections limit is " + maxConnections);

        Button btnYes = dialogView.findViewById(R.id.button_yes);
        btnYes.setText("OK");

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleBtndialog.dismiss();
            }
        });
        SingleBtndialog.show();
    }

    /**
     * Same dialog layout as the limit dialog, but OK also finishes the activity, so confirming it
     * leaves the multi-screen view.
     */
    private void showLicenseDialog() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_single_btn, null);

        final AlertDialog SingleBtndialog = new AlertDialog.Builder(context).create();

        SingleBtndialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));

        SingleBtndialog.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.txt_title_xd);

        title.setText("Your License is invalid");

        Button btnYes = dialogView.findViewById(R.id.button_yes);
        btnYes.setText("OK");

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleBtndialog.dismiss();
                finish();
            }
        });
        SingleBtndialog.show();
    }

    /**
     * Written in doInBackground on the worker thread and read in onPostExecute on the UI thread.
     * It stays null until the first check runs.
     */
    private String whatsupResult;

    /**
     * Queries the server once per onCreate and acts on the "whatsup" field of the reply. Only the
     * value "yes" leads to the license dialog; "failed" and any other value do nothing.
     */
    private class WhatsupCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Void... args) {
            Log.d("XCIPTV_TAG", "---------Whatsup Check Running-----------");

            // The query carries the license key passed through Config.md5Hex, the app's package
            // name and the agent key, all as query parameters on Config.apiOne.
            String getWhatsupURL = Config.apiOne + "ApiIPTV.php?tag=whatsup&l=" + Config.md5Hex(Config.licenseKey) + "&b=" + context.getPackageName() + "&a=" + Config.versionedAgentKey;
            Log.d("Get Whatsup URL: ", getWhatsupURL);
            String getWhatsupResultString = new HttpFetcher().fetch(getWhatsupURL);

            // A reply that is not a JSON object, or that lacks the "whatsup" key, throws
            // JSONException here, and the result is set to "failed".
            try {
                JSONObject whatsupJsonData = new JSONObject(getWhatsupResultString);
                whatsupResult = whatsupJsonData.getString("whatsup");
            } catch (JSONException e) {
                Log.d("XCIPTV_TAG", "Failed");
                whatsupResult = "failed";
                return "failed";
            }
            // The returned value goes unused; onPostExecute decides by the whatsupResult field
            // instead.
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (whatsupResult.equals("failed")) {

            } else if (whatsupResult.equals("yes")) {
                showLicenseDialog();
            }
        }
    }

    /**
     * Builds the picker's category list from the local database, then selects a starting row and
     * chains into ChannelLoadTask. The progress bar shows only while doInBackground runs.
     */
    private class CategoryLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Rebuilds categoryMaps from the live categories. It puts a favourites row first, then
         * adds each category that passes the lock and filter checks, and mirrors the result into
         * Config.categoryList.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            // Clear previous results
            Config.categoryList = new JSONArray();

            // Clear Raw Lists
            rawCategories.clear();

            // Fetch the live categories
            rawCategories = streamDb.getLiveCategories();

            // Build the category list, favorites first
            categoryMaps = new ArrayList<>();
            // The favourites row is added inside the loop when i is 0, so it appears only when at
            // least one raw category exists. An empty database gives an empty list with no
            // favourites row.
            for (int i = 0; i < rawCategories.size(); i++) {

                if (i == 0) {

                    HashMap<String, String> catMap = new HashMap<>();
                    catMap.put("category_id", "99999");
                    catMap.put("category_name", context.getString(R.string.xc_favorites));
                    catMap.put("parent_id", "0");
                    categoryMaps.add(catMap);
                }

                // Skip locked categories
                if (Config.lockState.equals("locked")) {

                    // When locking is on, a category is left out if its lock status for "TV" and
                    // this account is "yes". Without locking, every category goes on to the filter
                    // check.
                    if (!channelLockDb.getLockStatus(rawCategories.get(i).getCategoryId(), "TV", accountInfo.getId()).equals("yes")) {

                        // With the filter on, a category stays only if the filter database reports
                        // its "Live" name as enabled.
                        if (adultFilter.equals("Yes")) {

                            // With the filter on, keep only categories the filter database accepts
                            if (liveCategoryDb.isCategoryEnabled(rawCategories.get(i).getCategoryName(), "Live").equals("yes")) {

                                HashMap<String, String> catMap = new HashMap<>();
                                catMap.put("category_id", rawCategories.get(i).getCategoryId());
                                catMap.put("category_name", rawCategories.get(i).getCategoryName());
                                catMap.put("parent_id", rawCategories.get(i).getParentId());
                                categoryMaps.add(catMap);
                            }
                        } else {
                            // Add all non-locked categories if the filter is off
                            HashMap<String, String> catMap = new HashMap<>();
                            catMap.put("category_id", rawCategories.get(i).getCategoryId());
                            catMap.put("category_name", rawCategories.get(i).getCategoryName());
                            catMap.put("parent_id", rawCategories.get(i).getParentId());
                            categoryMaps.add(catMap);
                        }
                    }
                } else {
                    // Not locked
                    if (adultFilter.equals("Yes")) {

                        // With the filter on, keep only categories the filter database accepts
                        if (liveCategoryDb.isCategoryEnabled(rawCategories.get(i).getCategoryName(), "Live").equals("yes")) {
                            HashMap<String, String> catMap = new HashMap<>();
                            catMap.put("category_id", rawCategories.get(i).getCategoryId());
                            catMap.put("category_name", rawCategories.get(i).getCategoryName());
                            catMap.put("parent_id", rawCategories.get(i).getParentId());
                            categoryMaps.add(catMap);
                        }
                    } else {
                        // Add all categories if the filter is off
                        HashMap<String, String> catMap = new HashMap<>();
                        catMap.put("category_id", rawCategories.get(i).getCategoryId());
                        catMap.put("category_name", rawCategories.get(i).getCategoryName());
                        catMap.put("parent_id", rawCategories.get(i).getParentId());
                        categoryMaps.add(catMap);
                    }
                }
            }

            // Each map becomes one JSON object, in the same order, so index N here is row N of the
            // category list.
            Config.categoryList = new JSONArray(categoryMaps);

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            // INVISIBLE keeps the progress bar's space in the layout while hiding it.
            progressBar.setVisibility(View.INVISIBLE);

            // The adapter gets categoryMaps; the click handler below looks rows up in
            // Config.categoryList. Both are built in the same order.
            CategoryAdapter categoryAdapter = new CategoryAdapter(context, categoryMaps);
            categoryList.setAdapter(categoryAdapter);

            // ==== FAVORITES FIRST, THEN FIRST REAL CATEGORY ====
            if (streamDb.hasFavorites(accountInfo.getId()).equals("yes")) {
                // Favorites selected as current
                selectedCategoryId = "99999";
                // When the account has favourites, row 0 is the starting category. Otherwise index
                // 1, the first real category, is used.
                selectedCategoryName = context.getString(R.string.xc_favorites);
                Config.selectedCategoryName = selectedCategoryName;
                categoryList.setSelection(0);
                // Config.selectedCategoryPosition and Config.selectedCategoryName follow the selected row index and name
                // on every path, including clicks.
                Config.selectedCategoryPosition = 0;
            } else {
                // Select the first real category (index 1)
                try {
                    // With fewer than two rows, index 1 does not exist and getJSONObject throws
                    // JSONException, which is only logged. selectedCategoryId then keeps its last
                    // value, "0" on a first run, and the channel load below uses it.
                    selectedCategoryName = Config.categoryList.getJSONObject(1).getString("category_name");
                    Config.selectedCategoryName = selectedCategoryName;

                    selectedCategoryId = Config.categoryList.getJSONObject(1).getString("category_id");

                } catch (JSONException e) {
                    AppUtils.appendLog("ChannelsListActivity TvGetCategoriesList - " + e.toString());
                }
                // The position is set to 1 even when reading index 1 failed.
                Config.selectedCategoryPosition = 1;
                categoryList.setSelection(1);
            }

            categoryList.requestFocus();

            // Instantly load channels for the auto-opened category
            ChannelLoadTask channelLoadTask = new ChannelLoadTask();
            // Loads channels for the starting category straight away, so the channel list is
            // filled without a click.
            channelLoadTask.execute();

            // Handle category selection click
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // A new click listener is set on every category load and replaces the previous
                // one.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Invalidating redraws the visible rows after the selected position changes.
                    Config.selectedCategoryPosition = position;
                    categoryList.invalidateViews();

                    try {
                        // Row 0 is always treated as favourites here, whether or not a favourites
                        // row was added.
                        if (position == 0) {
                            // Favorites
                            selectedCategoryId = "99999";
                            selectedCategoryName = context.getString(R.string.xc_favorites);
                            Config.selectedCategoryName = selectedCategoryName;
                        } else {
                            // Normal Category
                            selectedCategoryId = Config.categoryList.getJSONObject(position).getString("category_id");
                            // For any other row the id and name come from the JSON copy at the
                            // clicked position, and a new channel load starts.
                            selectedCategoryName = Config.categoryList.getJSONObject(position).getString("category_name");
                            Config.selectedCategoryName = selectedCategoryName;
                        }

                        // Load the channels of the selected category
                        ChannelLoadTask channelLoadTask = new ChannelLoadTask();
                        channelLoadTask.execute();

                    } catch (JSONException e) {
                        AppUtils.appendLog("ChannelsListActivity TvGetCategoriesList onItemClick - " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Fills the channel list for selectedCategoryId and sets the click handler that plays a chosen
     * channel in selectedPane.
     */
    public class ChannelLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show loading indicator for channels
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Both lists are replaced at the start of each run, so an earlier list never mixes
            // with the new one.
            channelMaps = new ArrayList<>();
            filteredChannels = new ArrayList<>();

            // Favourites come from the account's favourite streams. When locking is on, each
            // channel is checked against its own category's lock status, because favourites can
            // come from any category.
            if (selectedCategoryId.equals("99999")) { // If Favorite "99999" is selected
                rawChannels.clear();
                rawChannels = streamDb.getFavoriteStreams(sortOrder, accountInfo.getId());

                for (int i = 0; i < rawChannels.size(); i++) {

                    if (Config.lockState.equals("locked")) {
                        if (!channelLockDb.getLockStatus(rawChannels.get(i).getCategoryId(), "TV", accountInfo.getId()).equals("yes")) {

                            HashMap<String, String> channel = new HashMap<>();
                            channel.put("num", rawChannels.get(i).getNum());
                            channel.put("name", rawChannels.get(i).getName());
                            channel.put("stream_type", rawChannels.get(i).getStreamType());
                            channel.put("stream_id", rawChannels.get(i).getStreamId());
                            channel.put("stream_icon", rawChannels.get(i).getStreamIcon());
                            channel.put("epg_channel_id", rawChannels.get(i).getEpgChannelId());
                            channel.put("added", rawChannels.get(i).getAdded());
                            channel.put("category_id", rawChannels.get(i).getCategoryId());
                            channel.put("custom_sid", rawChannels.get(i).getCustomSid());
                            channel.put("tv_archive", rawChannels.get(i).getTvArchive());
                            channel.put("direct_source", rawChannels.get(i).getDirectSource());
                            channel.put("tv_archive_duration", rawChannels.get(i).getTvArchiveDuration());
                            channelMaps.add(channel);
                        }
                    } else { // Not locked
                        HashMap<String, String> channel = new HashMap<>();
                        channel.put("num", rawChannels.get(i).getNum());
                        channel.put("name", rawChannels.get(i).getName());
                        channel.put("stream_type", rawChannels.get(i).getStreamType());
                        channel.put("stream_id", rawChannels.get(i).getStreamId());
                        channel.put("stream_icon", rawChannels.get(i).getStreamIcon());
                        channel.put("epg_channel_id", rawChannels.get(i).getEpgChannelId());
                        channel.put("added", rawChannels.get(i).getAdded());
                        channel.put("category_id", rawChannels.get(i).getCategoryId());
                        channel.put("custom_sid", rawChannels.get(i).getCustomSid());
                        channel.put("tv_archive", rawChannels.get(i).getTvArchive());
                        channel.put("direct_source", rawChannels.get(i).getDirectSource());
                        channel.put("tv_archive_duration", rawChannels.get(i).getTvArchiveDuration());
                        channelMaps.add(channel);
                    }
                }

            } else {  // If not Favorite "99999"
                // The category path applies no lock check of its own, since locked categories are
                // already kept out of the category list. It keeps only streams whose type contains
                // "live", in any letter case.
                Config.channelList = new JSONArray();

                rawChannels.clear();
                rawChannels = streamDb.getStreams("all", selectedCategoryId, sortOrder);
                Log.d("XCIPTV_TAG", rawChannels.toString());
                for (int i = 0; i < rawChannels.size(); i++) {

                        if (rawChannels.get(i).getStreamType().toLowerCase().contains("live")) {

                            HashMap<String, String> channel = new HashMap<>();
                            channel.put("num", rawChannels.get(i).getNum());
                            channel.put("name", rawChannels.get(i).getName());
                            channel.put("stream_type", rawChannels.get(i).getStreamType());
                            channel.put("stream_id", rawChannels.get(i).getStreamId());
                            channel.put("stream_icon", rawChannels.get(i).getStreamIcon());
                            channel.put("epg_channel_id", rawChannels.get(i).getEpgChannelId());
                            channel.put("added", rawChannels.get(i).getAdded());
                            channel.put("category_id", rawChannels.get(i).getCategoryId());
                            channel.put("custom_sid", rawChannels.get(i).getCustomSid());
                            channel.put("tv_archive", rawChannels.get(i).getTvArchive());
                            channel.put("direct_source", rawChannels.get(i).getDirectSource());
                            channel.put("tv_archive_duration", rawChannels.get(i).getTvArchiveDuration());
                            channelMaps.add(channel);
                        }
                }
            }

            // Config.channelList is rebuilt from channelMaps, so row position N in the picker is index
            // N here. The click handler looks the channel up by position.
            Config.channelList = new JSONArray(channelMaps);

            return null;
        }

        /**
         * Binds the new channel list and replaces the click handler on each load.
         */
        @Override
        protected void onPostExecute(Void unused) {

            super.onPostExecute(unused);
            progressBar.setVisibility(View.INVISIBLE);
            ChannelAdapter2 channelListAdapter = new ChannelAdapter2(MultiScreenActivityIJK.this, channelMaps);
            channelList.setAdapter(channelListAdapter);

            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // url stays null if the JSON lookups throw. The catch then skips all pane
                    // updates.
                    String url = null;

                    try {
                        String stream_id = Config.channelList.getJSONObject(position).getString("stream_id");

                        // An empty direct_source means the URL is built from the account. It is
                        // the decrypted server URL, then "/live/", the decrypted username and
                        // password, the stream id, a dot and the streamFormat preference. For
                        // stream id 123 and format "ts" it ends in "/123.ts". Any other
                        // direct_source is used as it is.
                        if (Config.channelList.getJSONObject(position).getString("direct_source").equals("")) {
                            url = Encrypt.decrypt(accountInfo.getServerUrl()) + "/live/" + Encrypt.decrypt(accountInfo.getUsername()) + "/" + Encrypt.decrypt(accountInfo.getPassword()) + "/" + stream_id + "." + prefs.getString("streamFormat", null);
                        } else {
                            url = Config.channelList.getJSONObject(position).getString("direct_source");
                        }
                        String title = Config.channelList.getJSONObject(position).getString("name");

                        // The stream goes to the pane whose add button opened the picker. The
                        // pane's volume, URL, title, playing flag, count and button icon are set
                        // together.
                        if (selectedPane.equals("p1")) {

                            volumeP1 = 0.9f;
                            streamUrlP1 = url;
                            channelNameP1.setText(title);
                            // The count rises only when the pane was idle. Swapping the channel on
                            // a playing pane keeps it the same, so with pane 1 playing and
                            // activeCount 1 a new pick leaves it at 1.
                            if (playingP1 == 0) activeCount++;
                            playingP1 = 1;
                            playStreamP1(streamUrlP1);
                            btnPlayPauseP1.setBackground(getResources().getDrawable(R.drawable.multi_pause));
                        } else if (selectedPane.equals("p2")) {
                            volumeP2 = 0.9f;
                            channelNameP2.setText(title);
                            streamUrlP2 = url;
                            if (playingP2 == 0) activeCount++;
                            playingP2 = 1;
                            playStreamP2(streamUrlP2);
                            btnPlayPauseP2.setBackground(getResources().getDrawable(R.drawable.multi_pause));
                        } else if (selectedPane.equals("p3")) {
                            volumeP3 = 0.9f;
                            channelNameP3.setText(title);
                            streamUrlP3 = url;
                            if (playingP3 == 0) activeCount++;
                            playingP3 = 1;
                            playStreamP3(streamUrlP3);
                            btnPlayPauseP3.setBackground(getResources().getDrawable(R.drawable.multi_pause));
                        } else if (selectedPane.equals("p4")) {
                            volumeP4 = 0.9f;
                            channelNameP4.setText(title);
                            streamUrlP4 = url;
                            if (playingP4 == 0) activeCount++;
                            playingP4 = 1;
                            playStreamP4(streamUrlP4);
                            btnPlayPauseP4.setBackground(getResources().getDrawable(R.drawable.multi_pause));
                        }

                        // Strips and the selector close first; the picker itself is hidden after
                        // the save.
                        hideOverlays();

                        // Stores the pane, account name, title and URL. onCreate reads these back
                        // to restore the panes the next time the screen opens.
                        playbackDb.saveScreen(selectedPane, accountInfo.getName(), title, url);

                        layoutChannelSelector.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        // On a JSON failure no pane changes, nothing is saved and the picker stays
                        // open.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
