/*
 * Plays one stream for the section named in Config.section, through either the IJK-based
 * xciptvPlayer view or an ExoPlayer, as picked by Config.playerType and the "whichplayer"
 * preference. onCreate reads the stream and list extras and starts IJK playback itself. EXO
 * playback starts in onResume, which rebuilds the player each time onPause has saved the position
 * and released it. In TV and FAV the D-pad walks channelArray and a side list filled by
 * ChannelListTask switches categories; in VOD and SERIES the keys change volume and saved
 * positions feed a resume dialog. Handler/Runnable pairs time control hiding, seek bar refresh,
 * announcement polling and an idle check, and cancelScheduledCallbacks removes them.
 */
package com.synolix.boxiptv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.Player;
import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryFilterStore;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.epg.EPGActivity;
import com.synolix.boxiptv.ijkplayer.listener.PlayerEventListener;
import com.synolix.boxiptv.ijkplayer.listener.PlayerStartListener;
import com.synolix.boxiptv.ijkplayer.xciptvPlayer;
import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.model.ChannelItem;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Most fields are read and written on the main thread. The exceptions are the announcement,
 * message and channel-list fields, which the AsyncTask doInBackground methods below write on a
 * worker thread and onPostExecute later reads.
 */
public class PlayStreamActivity extends Activity {

    /**
     * The activity itself, used wherever a Context is needed: preferences, dialogs, database
     * stores and the Volley queue.
     */
    Context context = this;
    /**
     * The raw JSON text from the intent extra. onCreate parses it into channelArray, whose entries
     * hold at least "name", "stream_id" and "direct_source" for the live sections.
     */
    public String channelListJson = null;
    ProgressBar progressBar;
    AudioManager audioManager;
    Button addFavButton;
    Button cancelFavButton;
    Button epgButton;
    Button catUpDownButton;
    FrameLayout infoLayer;
    FrameLayout mediaControlLayer;
    FrameLayout addFavLayer;
    FrameLayout sideListLayer;
    FrameLayout topLayer;
    FrameLayout announcementLayer;
    FrameLayout audioSeekHolder;
    FrameLayout videoSeekHolder;
    SeekBar videoSeekBar;
    SeekBar audioVolumeSeekBar;
    SeekBar videoVolumeSeekBar;
    ListView channelListView;
    /**
     * streamUrl, streamName, streamId and directSource describe the stream now playing. onCreate
     * first sets them from the extras, and the channel keys and list clicks replace them.
     * directSource is "yes" when the entry carried its own URL and "no" when the URL was built
     * from the account.
     */
    public String streamUrl;
    public String streamName;
    public String streamId;
    public String directSource;

    TextView categoryNameView;
    TextView fastForwardView;
    TextView announcementView;
    JSONObject announcementJson;
    JSONObject messageJson;
    /**
     * Formatted with dateFormat each time a stream starts or the idle dialog is cancelled.
     * checkSleepTimer measures idle time from it, so only channel changes count as activity.
     */
    public String lastActivityTime;
    SimpleDateFormat dateFormat;
    AccountStore accountStore;
    CategoryStore appDatabase;
    CategoryStore channelDatabase;
    Account account;

    /**
     * "1" while the side channel list is slid in and "0" while it is out. toggleChannelList sets
     * it; the D-pad handlers read it to decide between channel or volume keys and list navigation.
     */
    public String menuState;
    /**
     * categoryArray comes from the "category_list" extra. channelArray holds the channels of the
     * current category and is replaced whenever ChannelListTask loads another one.
     */
    JSONArray categoryArray;
    JSONArray channelArray;
    ArrayList<HashMap<String, String>> channelMaps;
    public String[] episodeTitles;
    /**
     * Parallel arrays built from categoryArray in onCreate: slot i holds the id and the name of
     * category i, and both are indexed by categoryIndex.
     */
    public String[] categoryIds;
    public String[] categoryNames;
    /**
     * Position of the playing entry in channelArray. It starts from the "position" extra, and the
     * UP/DOWN keys and list clicks move it.
     */
    int channelIndex;
    public String announcementSuccess;
    public String announcementText;
    public String announcementStatus;
    public String announcementExpire;
    /**
     * Both values are whole minutes as strings: each use multiplies them by 60000. They start at
     * "1", and AnnouncementTask overwrites them from the server reply, or sets "2" and "1" when
     * the reply has no success flag.
     */
    public String announcementInterval;
    public String announcementDisappear;
    /**
     * Filled by ImportantMessageTask from the server reply. MessageConfigTask sends messageId
     * back.
     */
    public String messageStatus;
    public String messageText;
    public String messageId;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * ExoPlayer volume from 0 to 1. The volume seek bars show it times 100, and the same value
     * times 100 is stored under "last_volume".
     */
    float volumeLevel;
    private xciptvPlayer ijkPlayer;
    DisplayMetrics displayMetrics;
    public float density;
    /**
     * Pixel size of the default display. The side list is 30% of screenWidth wide and slides out
     * by 40% of it.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Each Handler/Runnable pair below follows one pattern: the scheduling method makes a new
     * Handler and Runnable, and cancelScheduledCallbacks removes the Runnable only when it is
     * non-null, because the Handler doesn't exist before the first schedule.
     */
    Handler announcementHandler;
    Runnable announcementRunnable;
    Handler announcementHideHandler;
    Runnable announcementHideRunnable;
    Handler announcementRepeatHandler;
    Runnable announcementRepeatRunnable;
    private GestureDetector gestureDetector;
    Handler seekbarUpdateHandler;
    Runnable seekbarUpdater;
    Handler mediaControlHandler;
    Runnable hideMediaControlRunnable;
    Handler seekbarHoldHandler;
    Runnable seekbarHoldRunnable;
    /**
     * Set to false by scheduleMediaControlHide so the once-per-second updater stops moving the
     * seek bar thumb while the user is seeking. scheduleSeekbarHoldReset sets it back to true 10
     * seconds after the last interaction.
     */
    boolean seekbarUpdatesEnabled = true;
    Handler audioSeekHandler;
    Runnable audioSeekRunnable;
    Handler volumeHideHandler;
    Runnable volumeHideRunnable;
    Handler videoSeekHandler;
    Runnable videoSeekRunnable;

    /**
     * One of "stopped", "playing", "paused" or "buffering". The EXO listener sets it from state
     * changes, and the play button reads it to choose between pause and resume.
     */
    public String playbackState = "stopped";
    Handler checkPlayerHandler;
    Runnable checkPlayerRunnable;

    int spareIndex = 0;
    /**
     * Index into categoryIds and categoryNames of the category shown in the side list. The
     * LEFT/RIGHT handlers keep it between 0 and the last index.
     */
    int categoryIndex = 0;
    TextView startTimeView;
    TextView endTimeView;
    TextView programNameView;
    TextView programDescView;
    private String programDesc;


    ArrayList<Object> pendingObjects = new ArrayList<>();
    /**
     * One map per channel with only a "name" key. ChannelListTask builds it for the side list
     * adapter, in the same order as channelArray, so a row position is also a channelArray index.
     */
    ArrayList<HashMap<String, String>> channelNames;
    ImageButton playButton;
    ImageButton forwardButton;
    ImageButton rewindButton;
    ImageButton leftCatButton;
    ImageButton rightCatButton;
    ImageButton zoomButton;
    ImageButton subtitleButton;
    ImageButton audioTrackButton;
    ImageButton videoTrackButton;
    /**
     * "yes" while a long press on forward or rewind keeps seeking every second. The play button
     * and seeks that hit either end reset it through cancelFastSeek.
     */
    private String fastForwardState = "no";
    /**
     * Saved position in milliseconds, read from appDatabase when a VOD or SERIES stream starts. 0
     * or less means there is nothing to resume.
     */
    int resumePosition = 0;

    Handler longPressHandler;
    Runnable longPressRunnable;
    /**
     * The "id" extra in SERIES. Elsewhere it stays "0". saveWatchPosition and the SERIES resume
     * lookup build their keys with it.
     */
    private String episodeId = "0";
    /**
     * Current resize mode from 0 to 5, advanced by cycleVideoResize each time the zoom button is
     * pressed.
     */
    int scaleMode = 0;
    /**
     * "yes" while catUpDownButton holds focus. Only then do LEFT/RIGHT step categories, because
     * the arrow buttons themselves are not focusable.
     */
    private String catButtonFocused = "no";

    private SimpleExoPlayer player;
    DefaultRenderersFactory renderersFactory;
    private com.google.android.exoplayer2.upstream.DataSource.Factory mediaDataSourceFactory;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters trackSelectorParameters;
    com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory trackSelectionFactory;
    private TrackGroupArray lastTrackGroups;
    private boolean playWhenReady;
    private Timeline.Window timelineWindow;
    /**
     * Static, so one bandwidth meter is shared by every instance. Each new ExoPlayer is built with
     * it, and createDataSourceFactory(true) would pass it on to HTTP sources.
     */
    private static final com.google.android.exoplayer2.upstream.DefaultBandwidthMeter DEFAULT_BANDWIDTH_METER=new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();
    /**
     * Built once by initHttpDataSource. playExoStream wraps it in a new DefaultDataSourceFactory
     * for each player.
     */
    DefaultHttpDataSourceFactory dataSourceFactory;
    /**
     * The source built for the current stream, wrapped so that playback starts again from the
     * beginning when it ends. onPlayerError prepares this same object again.
     */
    com.google.android.exoplayer2.source.LoopingMediaSource mediaSource;
    private com.google.android.exoplayer2.ui.PlayerView playerView;
    /**
     * Favorites read from channelDatabase when the selected category id is "0". ChannelListTask
     * converts them into channelArray.
     */
    ArrayList<ChannelItem> channelEntries = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that the layout is inflated with font scale 1 and ignores
        // the system font size setting.
        applyFontScale(getResources().getConfiguration());
        setContentView(R.layout.activity_play_stream);
        // The preference file is named by Config.bundleIdKey. It holds "whichplayer",
        // "video_resize", "last_volume", "streamFormat", "appid" and "customerid".
        prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        accountStore = new AccountStore(this);
        // Two separate stores of the same type: channelDatabase serves the favorites list, and
        // appDatabase serves saved resume positions.
        channelDatabase = new CategoryStore(context);
        appDatabase = new CategoryStore(context);
        // The account's server URL, username and password are kept encrypted and are passed
        // through Encrypt.decrypt each time a request or stream URL is built.
        account = accountStore.getAccount(Config.profileName);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        menuState = "0";
        channelIndex = 0;
        // Minutes until the first announcement fetch and until a shown announcement is hidden.
        // Later values come from AnnouncementTask.
        announcementInterval = "1";
        announcementDisappear = "1";
        // topLayer's touch listener feeds this detector, so taps and long presses anywhere over
        // the video reach PlayerGestureListener.
        gestureDetector = new GestureDetector(this, new PlayerGestureListener());
        // Second-level timestamps in this pattern let checkSleepTimer parse lastActivityTime back
        // into a Date.
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        DisplayMetrics metrics1 = getResources().getDisplayMetrics();
        density = metrics1.density;

        categoryNameView = (TextView) findViewById(R.id.txt_cat_name_player);
        // The label shows the category chosen before this activity opened. ChannelListTask later
        // replaces it with categoryNames[categoryIndex].
        categoryNameView.setText(Config.selectedCategoryName.toUpperCase());
        fastForwardView = (TextView) findViewById(R.id.txt_fastforward);
        fastForwardView.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Hidden until the EXO listener reports buffering. The IJK path never shows it.
        progressBar.setVisibility(View.INVISIBLE);

        // Range 0–100 so that the progress can be the volume times 100. For example, a volume of
        // 0.5 shows as 50.
        audioVolumeSeekBar =  (SeekBar) findViewById(R.id.seekBar_audio_volume);
        audioVolumeSeekBar.setMax(100);

        videoVolumeSeekBar =  (SeekBar) findViewById(R.id.seekBar_video_volume);
        videoVolumeSeekBar.setMax(100);

        addFavButton = (Button) findViewById(R.id.btn_add_fav_player);
        epgButton = (Button) findViewById(R.id.btn_epg_player);
        addFavButton.setFocusable(true);
        cancelFavButton = (Button) findViewById(R.id.btn_cancel_fav_player);
        addFavLayer = (FrameLayout) findViewById(R.id.layout_add_fav_player);
        addFavLayer.setVisibility(View.GONE);
        sideListLayer = (FrameLayout) findViewById(R.id.layout_side_list_player);
        topLayer = (FrameLayout) findViewById(R.id.layout_player_top_layer);

        // Touches land on the top layer over the video and go to gestureDetector through
        // touchListener.
        topLayer.setOnTouchListener(touchListener);
        topLayer.setFocusable(true);
        announcementLayer = (FrameLayout) findViewById(R.id.layout_ann_player);
        audioSeekHolder = (FrameLayout) findViewById(R.id.layout_seekbar_holder);
        audioSeekHolder.setVisibility(View.GONE);

        videoSeekHolder = (FrameLayout) findViewById(R.id.layout_seekbar_holder_video);
        videoSeekHolder.setVisibility(View.GONE);

        announcementView = (TextView) findViewById(R.id.txt_announce_player);
        announcementView.setSelected(true);
        channelListView = (ListView) findViewById(R.id.listview_ch);
        catUpDownButton = (Button) findViewById(R.id.btn_cat_up_down);
        playButton = (ImageButton) findViewById(R.id.btn_p_play);
        forwardButton = (ImageButton) findViewById(R.id.btn_p_forward);
        rewindButton = (ImageButton) findViewById(R.id.btn_p_rewind);

        zoomButton = (ImageButton) findViewById(R.id.btn_p_zoom);
        subtitleButton = (ImageButton) findViewById(R.id.btn_p_sub);
        audioTrackButton = (ImageButton) findViewById(R.id.btn_p_audio);
        videoTrackButton = (ImageButton) findViewById(R.id.btn_p_video);



        leftCatButton = (ImageButton) findViewById(R.id.btn_left_cat);
        rightCatButton = (ImageButton) findViewById(R.id.btn_right_cat);




        // Only catUpDownButton can take D-pad focus among the category controls. The left and
        // right arrow buttons react to touch clicks; with the D-pad, LEFT/RIGHT on the focused
        // middle button call the same category methods.
        catUpDownButton.setFocusable(true);
        leftCatButton.setFocusable(false);
        rightCatButton.setFocusable(false);

        // Keeps catButtonFocused in step with focus, because onKeyUp can't ask which view received
        // the key.
        catUpDownButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    catButtonFocused = "yes";
                    Log.e("XCIPTV_TAG", "btn_cat_up_down focused");
                }else{
                    catButtonFocused = "no";
                    Log.e("XCIPTV_TAG", "btn_cat_up_down not focused");
                }
            }
        });


        infoLayer = (FrameLayout) findViewById(R.id.layout_info);
        mediaControlLayer = (FrameLayout) findViewById(R.id.layout_mediacontrol);
        startTimeView = (TextView) findViewById(R.id.txt_start_time);
        endTimeView = (TextView) findViewById(R.id.txt_end_time);
        programNameView = (TextView) findViewById(R.id.txt_program_name);
        programDescView = (TextView) findViewById(R.id.txt_program_desc);
        videoSeekBar = (SeekBar) findViewById(R.id.seekbar_video);

        // The button shows the pause icon since playback starts right away. onStop switches it to
        // the play icon and onResume switches it back.
        playButton.setBackgroundResource(R.drawable.btn_player_pause);
        mediaControlLayer.setVisibility(View.GONE);

        // Set the side list width to 30% of the screen width
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) sideListLayer.getLayoutParams();
        // For example, a 1920-pixel-wide screen gives a 576-pixel list.
        layoutParams.width = (int) (screenWidth * 0.3);
        sideListLayer.setLayoutParams(layoutParams);

        // The extras must include "name", "streamurl", "stream_id", "direct_source" and
        // "position". "position" must be a decimal integer string, otherwise parseInt below throws
        // NumberFormatException and onCreate fails.
        Bundle bundle = getIntent().getExtras();
        streamName = bundle.getString("name");
        streamUrl = bundle.getString("streamurl");
        streamId = bundle.getString("stream_id");
        directSource = bundle.getString("direct_source");
        // VOD and series hide the channel list and show the seek controls
        if (Config.section.equals("VOD") || Config.section.equals("SERIES")) {
            // Only VOD and SERIES read "program_desc". The play methods show it in
            // programDescView.
            programDesc = bundle.getString("program_desc");
            sideListLayer.setVisibility(View.GONE);
            showSeekControls();
        } else {
            hideSeekControls();
        }
        programNameView.setText(streamName);
        channelIndex = Integer.parseInt(bundle.getString("position"));
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Check which player user use
        if (prefs.contains("whichplayer")) {
            if (prefs.getString("whichplayer", null).equals("IJK")) {
                Config.playerType = "IJK";
            } else {
                Config.playerType = "EXO";
            }
        }
        ijkPlayer = (xciptvPlayer) findViewById(R.id.player);

        playerView = (com.google.android.exoplayer2.ui.PlayerView) findViewById(R.id.player_view4);

        // IJK plays from here. The EXO branch only configures the view and the HTTP factory,
        // because onResume, which always follows onCreate, calls playExoStream.
        if (Config.playerType.equals("IJK")) {
            scaleMode = Config.videoResizeMode;
            playerView.setVisibility(View.GONE);
            ijkPlayer.getControl().setIMediaPlayerControl(null);
            setupIjkListeners();
            playIjkStream(streamUrl);
        } else {
            ijkPlayer.setVisibility(View.GONE);
            playerView.setUseController(false);


            // With no stored value, or with a value that matches none of the names below, the view
            // uses RESIZE_MODE_FILL.
            String mResize = "RESIZE_MODE_FILL";
            if (prefs.contains("video_resize")) {
                mResize = prefs.getString("video_resize", null);
            }
            if (mResize.equals("RESIZE_MODE_FILL")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            } else if (mResize.equals("RESIZE_MODE_FIT")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            } else if (mResize.equals("RESIZE_MODE_FIXED_WIDTH")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            } else if (mResize.equals("RESIZE_MODE_FIXED_HEIGHT")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
            } else if (mResize.equals("RESIZE_MODE_ZOOM")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            } else {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            }

            // dataSourceFactory must exist before onResume runs, because playExoStream wraps it in
            // a new DefaultDataSourceFactory(...) on every call.
            initHttpDataSource();

        }






        Intent intent = getIntent();
        // Channel Array
        if (Config.section.equals("TV") || Config.section.equals("FAV")) {
            channelListJson = intent.getStringExtra("c_array_filtered");
            try {
                channelArray = new JSONArray(channelListJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Config.section.equals("RADIO") || Config.section.equals("CATCHUP")) {
            channelListJson = intent.getStringExtra("c_array");
            try {
                channelArray = new JSONArray(channelListJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Config.section.equals("SERIES")) {
            channelListJson = intent.getStringExtra("c_array");
            episodeId = intent.getStringExtra("id");
            // Starting an episode marks it watched under its resume key; EpisodeAdapter reads this.
            new CategoryFilterStore(context).setValue(account.getId() + "-" + episodeId, "yes");

            try {
                channelArray = new JSONArray(channelListJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // episodeTitles has one slot per entry. An entry without a title leaves its slot null.
            episodeTitles = new String[channelArray.length()];
            for (int i = 0; i < channelArray.length(); i++) {
                try {
                    JSONObject json = channelArray.getJSONObject(i);
                    String title = json.getString("title").toUpperCase();
                    episodeTitles[i] = title;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The idle check runs only for live TV and FAV. The first check runs after 60 s. Each run
        // posts the next one 5 minutes later before calling checkSleepTimer, so the chain goes on
        // until cancelScheduledCallbacks or the idle dialog's timeout removes it.
        if (Config.section.equals("TV") || Config.section.equals("FAV")) {
            checkPlayerHandler = new Handler();
            checkPlayerRunnable = new Runnable() {
                @Override
                public void run() {
                    checkPlayerHandler.postDelayed(checkPlayerRunnable, 300000);
                    Log.d("XCIPTV_TAG", "CheckPlayerHander Checking...");
                    checkSleepTimer();
                }
            };
            checkPlayerHandler.postDelayed(checkPlayerRunnable, 60000);
            // Each category object must carry "category_name" and "category_id". If one fails to
            // parse, its slots stay null, and the others are still filled.
            String category_list = intent.getStringExtra("category_list");
            try {
                categoryArray = new JSONArray(category_list);
                categoryIds = new String[categoryArray.length()];
                categoryNames = new String[categoryArray.length()];
                for (int i = 0; i < categoryArray.length(); i++) {
                    try {
                        JSONObject json = categoryArray.getJSONObject(i);
                        String category_name = json.getString("category_name");
                        String category_id = json.getString("category_id");
                        categoryNames[i] = category_name;
                        categoryIds[i] = category_id;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This is -1 when Config.selectedCategoryName is not in the list. ChannelListTask, started at
            // the end of onCreate, indexes categoryIds and categoryNames with this value.
            categoryIndex = Arrays.asList(categoryNames).indexOf(Config.selectedCategoryName);
            Log.d("XCIPTV_TAG", "-------------------" + categoryIndex);
            Log.d("XCIPTV_TAG", "----------Config.CAT_NAME--------" + Config.selectedCategoryName);
        }
        // addFavLayer was set to GONE above, so during onCreate this toggle always runs and moves
        // the side list according to its visible rectangle.
        if (!addFavLayer.isShown()){
            toggleChannelList();
        }


        // Announcement
        announcementLayer.setAlpha(0);

        announcementHandler = new Handler();
        announcementRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Announcement Checking...");
                new AnnouncementTask().execute();
            }
        };
        // The first fetch runs after announcementInterval minutes, one minute at this point (1 ×
        // 60000 ms). After that, each fetch schedules the next through scheduleAnnouncementRepeat.
        announcementHandler.postDelayed(announcementRunnable, Integer.parseInt(announcementInterval) * 60000);

        // Check Important Messages
        new ImportantMessageTask().execute();

        addFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Opening the guide forces Config.section to "TV" and finishes this activity, so onPause
        // saves the position and releases an EXO player on the way out.
        epgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Config.section = "TV";
                Intent intent = new Intent(PlayStreamActivity.this, EPGActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
        });
        cancelFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAddFavorites();
            }
        });

        // Passes the current mode, and cycleVideoResize stores the next one back into scaleMode.
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleVideoResize(scaleMode);
            }
        });


        // This will hide the Video Track, Audio Track and Subtitle buttons which are only available for EXO Player
        if (Config.playerType.equals("EXO")) {
            subtitleButton.setVisibility(View.VISIBLE);
            videoTrackButton.setVisibility(View.VISIBLE);
            audioTrackButton.setVisibility(View.VISIBLE);
        } else {
            subtitleButton.setVisibility(View.GONE);
            videoTrackButton.setVisibility(View.GONE);
            audioTrackButton.setVisibility(View.GONE);
        }
        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The track buttons are only made visible for EXO, and each handler checks again
                // and returns while no player exists, for example between onPause and onResume.
                if (Config.playerType.equals("EXO")) {
                    if (player == null) {
                        return;
                    }

                    // tagTrackButtons writes the renderer index into each button's tag. It must
                    // run before getTag below, which reads that tag.
                    captureTrackState();
                    tagTrackButtons();

                    // The mapped track info stays null until the player has selected tracks for
                    // the prepared source, so an early press does nothing.
                    com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
                    if (trackInfo == null) {
                        return;
                    }

                    int rendererIndex = v.getTag() == null ? 0 : (Integer) v.getTag();
                    // When tagTrackButtons meets a type-2 renderer it writes 0 here, and a later
                    // type-3 renderer overwrites it. A remaining 0, or no tag at all, is therefore
                    // read as "no subtitles".
                    if (rendererIndex == 0) {
                        showSingleButtonDialog("No Subtitles Available.");
                        return;
                    }
                    int rendererType = trackInfo.getRendererType(rendererIndex);
                    // Adaptive selection is allowed for type 2, and for type 1 only when
                    // getTypeSupport(2) is 0. The types match the tags set in tagTrackButtons: 1
                    // audio, 2 video, 3 subtitle.
                    boolean allowAdaptiveSelections =
                            rendererType == C.TRACK_TYPE_VIDEO
                                    || (rendererType == C.TRACK_TYPE_AUDIO
                                    && trackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
                    // The dialog lists the tracks of the chosen renderer under the stream name.
                    // The disable option lets the user switch that renderer off, such as turning
                    // subtitles off.
                    TrackSelectionDialogBuilder dialogBuilder =
                            new TrackSelectionDialogBuilder(
                                    PlayStreamActivity.this, streamName, trackSelector, rendererIndex);
                    dialogBuilder.setShowDisableOption(true);
                    dialogBuilder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                    dialogBuilder.build().show();

                }
            }

        });

        videoTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.playerType.equals("EXO")) {
                    if (player == null) {
                        return;
                    }

                    captureTrackState();
                    tagTrackButtons();

                    com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
                    if (trackInfo == null) {
                        return;
                    }

                    // No tag means tagTrackButtons never met a video renderer with tracks, so
                    // there is nothing to choose from.
                    if (v.getTag() == null) {
                        return;
                    }
                    int rendererIndex = (Integer) v.getTag();
                    int rendererType = trackInfo.getRendererType(rendererIndex);
                    boolean allowAdaptiveSelections =
                            rendererType == C.TRACK_TYPE_VIDEO
                                    || (rendererType == C.TRACK_TYPE_AUDIO
                                    && trackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
                    TrackSelectionDialogBuilder dialogBuilder =
                            new TrackSelectionDialogBuilder(
                                    PlayStreamActivity.this, streamName, trackSelector, rendererIndex);
                    dialogBuilder.setShowDisableOption(true);
                    dialogBuilder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                    dialogBuilder.build().show();


                }
            }
        });

        audioTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Config.playerType.equals("EXO")) {
                    if (player == null) {
                        return;
                    }

                    captureTrackState();
                    tagTrackButtons();
                    com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
                    if (trackInfo == null) {
                        return;
                    }

                    // Reads the renderer index that tagTrackButtons stored for the audio renderer.
                    int rendererIndex = (Integer) v.getTag();
                    int rendererType = trackInfo.getRendererType(rendererIndex);
                    boolean allowAdaptiveSelections =
                            rendererType == C.TRACK_TYPE_VIDEO
                                    || (rendererType == C.TRACK_TYPE_AUDIO
                                    && trackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
                    TrackSelectionDialogBuilder dialogBuilder =
                            new TrackSelectionDialogBuilder(
                                    PlayStreamActivity.this, streamName, trackSelector, rendererIndex);
                    dialogBuilder.setShowDisableOption(true);
                    dialogBuilder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                    dialogBuilder.build().show();


                }
            }
        });

        // A short click jumps 30 seconds forward or back. seekForward and seekBackward clamp at
        // the ends.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekForward(30000);
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBackward(30000);
            }
        });




        // Cancels an earlier repeating seek first. After one second the runnable seeks 60 s and
        // posts itself again every second. It stops when the play button is pressed or a seek
        // reaches either end, because both call cancelFastSeek.
        forwardButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                    cancelFastSeek();

                    // A new Handler is made on each long press. cancelFastSeek has already removed
                    // longPressRunnable from the previous one.
                    longPressHandler = new Handler();
                    longPressHandler.postDelayed(longPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            fastForwardState = "yes";
                            Log.d("XCIPTV_TAG", "Long Press......");
                            fastForwardView.setText(">> Fast Forward is Active Press Play/Pause to Stop");
                            fastForwardView.setVisibility(View.VISIBLE);
                            seekForward(60000);

                            longPressHandler.postDelayed(this, 1000);
                        }
                    }, 1000);

                return false;
            }
        });

        rewindButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                    cancelFastSeek();

                    longPressHandler = new Handler();
                    longPressHandler.postDelayed(longPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            fastForwardState = "yes";
                            Log.d("XCIPTV_TAG", "Long Press......");
                            fastForwardView.setText("<< Fast Rewind is Active Press Play/Pause to Stop");
                            fastForwardView.setVisibility(View.VISIBLE);
                            seekBackward(60000);

                            longPressHandler.postDelayed(this, 1000);
                        }
                    }, 1000);

                return false;
            }
        });



        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a fast seek is running, pressing play only stops it and leaves the
                // play/pause state alone.
                if (fastForwardState.equals("yes")) {
                    cancelFastSeek();

                } else {
                    // Any press restarts the 10-second hide timer for the media controls and
                    // pauses seek bar updates.
                    scheduleMediaControlHide();
                    if (Config.playerType.equals("IJK")) {
                        // IJK asks the player whether it is playing. EXO relies on playbackState,
                        // which the player listener also writes, so a stream that is buffering is
                        // paused on press.
                        if (ijkPlayer.isPlaying()){
                            ijkPlayer.pause();
                            playButton.setBackgroundResource(R.drawable.btn_player_play);
                        }else{
                            ijkPlayer.start();
                            playButton.setBackgroundResource(R.drawable.btn_player_pause);
                        }
                    } else {
                        if (playbackState.equals("paused")) {
                            resumeExoPlayback();
                            playbackState = "playing";
                            playButton.setBackgroundResource(R.drawable.btn_player_pause);
                        } else {
                            pauseExoPlayback();
                            playbackState = "paused";
                            playButton.setBackgroundResource(R.drawable.btn_player_play);
                        }
                    }
                    playButton.requestFocus();
                }
            }
        });


        leftCatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPreviousCategory();


            }
        });
        rightCatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNextCategory();

            }
        });

        // The bar counts seconds, so the seek target is progress × 1000 ms: a thumb released at 90
        // seeks to 90000 ms.
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (Config.playerType.equals("IJK")) {
                    ijkPlayer.seekTo(videoSeekBar.getProgress() * 1000);
                } else {
                    player.seekTo(videoSeekBar.getProgress() * 1000);
                }
                Log.d("XCIPTV_TAG", "----seekbar_video.getProgress()-----" + String.valueOf(videoSeekBar.getProgress() * 1000));

                // Seeking keeps the controls visible for another 10 seconds and stops the updater
                // from moving the thumb back during that time.
                scheduleMediaControlHide();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        audioVolumeSeekBar.setFocusable(true);
        // onProgressChanged also fires for setProgress calls made by code, because the fromUser
        // flag is not checked. Each volume key press therefore restarts the 5-second hide timer in
        // hideVolumeBarDelayed.
        audioVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");

                audioSeekHolder.setVisibility(View.GONE);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");

                if (audioSeekRunnable != null) {
                    audioSeekHandler.removeCallbacks(null);
                }

                hideVolumeBarDelayed();
            }
        });
        videoVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
                videoSeekHolder.setVisibility(View.GONE);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
                if (videoSeekRunnable != null) {
                    videoSeekHandler.removeCallbacks(null);
                }

                hideVolumeBarDelayed();
            }
        });

        // Category data

        if (Config.section.equals("TV") || Config.section.equals("FAV")) {
            // Loads the channels of categoryNames[categoryIndex] into the side list. This task is
            // started again whenever the user changes category.
            new ChannelListTask().execute();
        }
    }

    /**
     * Handled keys return true so super.onKeyUp doesn't also process them. Work is done on key up
     * so that a long center press, caught on key down in dispatchKeyEvent, doesn't also count as a
     * short press.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("XCIPTV_TAG", "Keycode: " + keyCode);
        switch (keyCode) {
            // BACK closes one layer at a time: the favorites layer first, then the side list, and
            // only then does it save the position, stop timers, release the player and finish.
            case KeyEvent.KEYCODE_BACK: {
                Log.d("XCIPTV_TAG", "BACK button pressed");
                if (!addFavLayer.isShown()) {
                    if (menuState.equals("1"))
                        toggleChannelList();
                    else {

                        saveWatchPosition();

                        cancelScheduledCallbacks();
                        releasePlayer();
                        finish();
                    }
                } else {
                    toggleAddFavorites();
                }

                return true;
            }
            // In TV and FAV, UP moves to the previous channel while the side list is hidden and
            // does nothing at index 0. In VOD and SERIES it raises the volume. Other sections only
            // log.
            case KeyEvent.KEYCODE_DPAD_UP:

                Log.d("XCIPTV_TAG", String.valueOf(channelIndex));

                if (Config.section.equals("TV") || Config.section.equals("FAV")) {

                    if (channelIndex > 0 && menuState.equals("0")) {
                        channelIndex--;
                        try {
                            streamName = channelArray.getJSONObject(channelIndex).getString("name");
                            streamId = channelArray.getJSONObject(channelIndex).getString("stream_id");
                            String sourceUrl = channelArray.getJSONObject(channelIndex).getString("direct_source");
                            // An empty "direct_source" means the URL is built from the account as
                            // "<server>/live/<user>/<password>/<streamId>.<streamFormat>". For
                            // example, with stream id 42 and a format of "ts" it ends in "/42.ts".
                            // A non-empty value is used as the URL as it is.
                            if (sourceUrl.equals("")) {
                                directSource = "no";
                                streamUrl = Encrypt.decrypt(account.getServerUrl()) + "/live/" + Encrypt.decrypt(account.getUsername()) + "/" + Encrypt.decrypt(account.getPassword()) + "/" + streamId + "." + prefs.getString("streamFormat", null);
                            } else {
                                directSource = "yes";
                                streamUrl = channelArray.getJSONObject(channelIndex).getString("direct_source");
                            }

                            // Either player restarts with the new URL, and each play method stamps
                            // lastActivityTime and, for live sections, asks for the short EPG of
                            // the new streamId.
                            if (Config.playerType.equals("IJK")) {
                                playIjkStream(streamUrl);
                            } else {
                                playExoStream(streamUrl);
                            }
                            Toast.makeText(getApplicationContext(), streamName, -1).show();
                            programNameView.setText(streamName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                } else if (Config.section.equals("VOD") || Config.section.equals("SERIES")) {
                    // IJK raises the device music stream by one step without showing UI. EXO
                    // changes its own player volume and shows the video volume bar.
                    if (Config.playerType.equals("IJK")) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                    } else {
                        // The volume steps by 0.1. For example, 0.5 becomes 0.6, the bar shows 60,
                        // and "60" is saved under "last_volume", which the next playExoStream
                        // reads back as 0.6. The bound is checked before the step, so at 1 or
                        // above nothing changes.
                        volumeLevel = player.getVolume();
                        videoVolumeSeekBar.setProgress((int) (volumeLevel * 100));
                        videoSeekHolder.setVisibility(View.VISIBLE);
                        if (volumeLevel < 1f) {
                            volumeLevel = volumeLevel + 0.1f;
                            player.setVolume(volumeLevel);
                            videoVolumeSeekBar.setProgress((int) (volumeLevel * 100));
                            prefsEditor.putString("last_volume", String.valueOf((int) (volumeLevel * 100)));
                            prefsEditor.commit();
                        }

                        Log.d("XCIPTV_TAG", String.valueOf(volumeLevel));
                    }
                }
                Log.d("XCIPTV_TAG", "UP button pressed");
                return true;
            // DOWN mirrors UP: the next channel in TV and FAV while the list is hidden and before
            // the last index, and lower volume in VOD and SERIES.
            case KeyEvent.KEYCODE_DPAD_DOWN:

                Log.d("Current Position: ", String.valueOf(channelIndex));

                if (Config.section.equals("TV") || Config.section.equals("FAV")) {
                    if (channelIndex < channelArray.length() - 1 && menuState.equals("0")) {
                        channelIndex++;
                        try {
                            streamName = channelArray.getJSONObject(channelIndex).getString("name");
                            streamId = channelArray.getJSONObject(channelIndex).getString("stream_id");
                            String sourceUrl = channelArray.getJSONObject(channelIndex).getString("direct_source");
                            if (sourceUrl.equals("")) {
                                directSource = "no";
                                streamUrl = Encrypt.decrypt(account.getServerUrl()) + "/live/" + Encrypt.decrypt(account.getUsername()) + "/" + Encrypt.decrypt(account.getPassword()) + "/" + streamId + "." + prefs.getString("streamFormat", null);
                            } else {
                                directSource = "yes";
                                streamUrl = channelArray.getJSONObject(channelIndex).getString("direct_source");
                            }
                            if (Config.playerType.equals("IJK")) {
                                playIjkStream(streamUrl);
                            } else {
                                playExoStream(streamUrl);
                            }
                            Toast.makeText(getApplicationContext(), streamName, -1).show();
                            programNameView.setText(streamName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } else if (Config.section.equals("VOD") || Config.section.equals("SERIES")) {
                    if (Config.playerType.equals("IJK")) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    } else {
                        volumeLevel = player.getVolume();
                        videoVolumeSeekBar.setProgress((int) (volumeLevel * 100));
                        videoSeekHolder.setVisibility(View.VISIBLE);
                        if (volumeLevel > 0f) {
                            volumeLevel = volumeLevel - 0.1f;
                            player.setVolume(volumeLevel);
                            videoVolumeSeekBar.setProgress((int) (volumeLevel * 100));
                            prefsEditor.putString("last_volume", String.valueOf((int) (volumeLevel * 100)));
                            prefsEditor.commit();
                        }

                        Log.d("XCIPTV_TAG", String.valueOf(volumeLevel));
                    }
                }
                Log.d("XCIPTV_TAG", "DOWN button pressed");
                return true;
            // A short center press toggles the side list only in TV (FAV is left out) and not
            // while the favorites layer is open. In VOD and SERIES it shows the media controls for
            // 10 seconds with focus on play.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.i("XCIPTV_TAG", "KEYCODE_DPAD_CENTER Pressed ---  ");

                if (Config.section.equals("TV") && !addFavLayer.isShown()) {
                    toggleChannelList();
                } else if (Config.section.equals("VOD") || Config.section.equals("SERIES")) {
                    mediaControlLayer.setVisibility(View.VISIBLE);
                    layoutControlButtons();
                    scheduleMediaControlHide();
                    playButton.requestFocus();
                }

                return true;
            // LEFT does two things: with the category button focused it steps to the previous
            // category, and it also lowers the volume. For IJK the device stream always goes down.
            // For EXO only in TV or FAV with no overlay and the list hidden, so with the list open
            // only the category step happens.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.d("XCIPTV_TAG", "LEFT button pressed");
                Log.d("XCIPTV_TAG", "------CAT_UP_DOWN_BUTTON_FOCUSED-" + catButtonFocused);

                if (catButtonFocused.equals("yes")) {
                    Log.d("XCIPTV_TAG", "------btn_cat_up_down is focused-");
                    selectPreviousCategory();
                }else {
                    Log.d("XCIPTV_TAG", "---LEFT--btn_cat_up_down is not focused-");

                }

                if (Config.playerType.equals("IJK")) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                } else {
                    if (Config.section.equals("TV") || Config.section.equals("FAV")) {
                        if (!addFavLayer.isShown()) {
                            if (menuState.equals("0")) {
                                volumeLevel = player.getVolume();
                                audioVolumeSeekBar.setProgress((int) (volumeLevel * 100));
                                audioSeekHolder.setVisibility(View.VISIBLE);
                                if (volumeLevel > 0f) {
                                    volumeLevel = volumeLevel - 0.1f;
                                    player.setVolume(volumeLevel);
                                    audioVolumeSeekBar.setProgress((int) (volumeLevel * 100));

                                    prefsEditor.putString("last_volume", String.valueOf((int) (volumeLevel * 100)));
                                    prefsEditor.commit();
                                }

                                Log.d("XCIPTV_TAG", String.valueOf(volumeLevel));
                            }
                        }
                    }
                }



                return true;
            // RIGHT mirrors LEFT: the next category when the category button is focused, and a
            // volume step up under the same conditions.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Log.d("XCIPTV_TAG", "RIGHT button pressed");
                Log.d("XCIPTV_TAG", "------CAT_UP_DOWN_BUTTON_FOCUSED-" + catButtonFocused);

                if (catButtonFocused.equals("yes")) {
                    Log.d("XCIPTV_TAG", "------btn_cat_up_down is focused-");
                    selectNextCategory();
                }else {
                    Log.d("XCIPTV_TAG", "---RIGHT--btn_cat_up_down is not focused-");
                }

                if (Config.playerType.equals("IJK")) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                } else {
                    if (Config.section.equals("TV") || Config.section.equals("FAV")) {
                        if (!addFavLayer.isShown()) {
                            if (menuState.equals("0")) {
                                volumeLevel = player.getVolume();
                                audioVolumeSeekBar.setProgress((int) (volumeLevel * 100));
                                audioSeekHolder.setVisibility(View.VISIBLE);
                                if (volumeLevel < 1f) {
                                    volumeLevel = volumeLevel + 0.1f;
                                    player.setVolume(volumeLevel);
                                    audioVolumeSeekBar.setProgress((int) (volumeLevel * 100));
                                    prefsEditor.putString("last_volume", String.valueOf((int) (volumeLevel * 100)));
                                    prefsEditor.commit();
                                }

                                Log.d("XCIPTV_TAG", String.valueOf(volumeLevel));
                            }
                        }
                    }
                }


                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Works only in TV or FAV with the side list open, and stops at the last category. A category
     * whose name contains "ADULT" in any case, while Config.lockState is "locked", shows "Parental
     * (Lock)" and an empty list instead of loading. Otherwise ChannelListTask replaces
     * channelArray, so later UP/DOWN keys walk the new category while channelIndex keeps its old
     * number.
     */
    private void selectNextCategory() {
        if (Config.section.equals("TV") || Config.section.equals("FAV")) {
            channelListView.requestFocus();
            if (menuState.equals("1")) {
                if (categoryIndex < categoryArray.length() -1){
                    categoryIndex++;
                    if ((categoryNames[categoryIndex].toUpperCase().contains("ADULT")) && (Config.lockState.equals("locked"))) {
                        Log.d("XCIPTV_TAG", "---- Adult Category");
                        categoryNameView.setText("Parental (Lock)");
                        channelListView.setAdapter(null);
                        catUpDownButton.requestFocus();
                    } else {
                        new ChannelListTask().execute();
                        catUpDownButton.requestFocus();
                    }
                }
            }
        }
    }

    /**
     * The same as selectNextCategory, one category back, and it stops at index 0.
     */
    private void selectPreviousCategory() {
        if (Config.section.equals("TV") || Config.section.equals("FAV")) {
            channelListView.requestFocus();
            if (menuState.equals("1")) {
                if (categoryIndex > 0){
                    categoryIndex--;
                    if ((categoryNames[categoryIndex].toUpperCase().contains("ADULT")) && (Config.lockState.equals("locked"))) {
                        Log.d("XCIPTV_TAG", "---- Adult Category");
                        categoryNameView.setText("Parental (Lock)");
                        channelListView.setAdapter(null);
                        catUpDownButton.requestFocus();
                    } else {
                        new ChannelListTask().execute();
                        catUpDownButton.requestFocus();
                    }
                }
            }
        }
    }

    /**
     * The resume key is "<accountId>-<streamId>" for VOD and "<accountId>-<episodeId>" otherwise.
     * It must match the keys looked up in playIjkStream and playExoStream.
     */
    private void saveWatchPosition() {
        String dbId = "";
        if (Config.section.equals("VOD")) {
            dbId = account.getId() + "-" + streamId;
        } else {
            dbId = account.getId() + "-" + episodeId;
        }

        if (Config.playerType.equals("IJK")) {
            String resumeWatch = String.valueOf(ijkPlayer.getCurrentPosition());
            // A position is kept only if it is more than 15 s from both the start and the end. For
            // example, with a 3,600,000 ms duration, 1,200,000 is saved, while 10,000 or 3,590,000
            // deletes the entry, so a later play starts without the resume dialog.
            if (Integer.parseInt(resumeWatch) > 15000 && ijkPlayer.getCurrentPosition() < (ijkPlayer.getDuration()- 15000)) {

                appDatabase.saveResumePosition("IJK", dbId, resumeWatch);
            } else {
               appDatabase.deleteResumePosition(dbId);
            }
        } else {
            String resumeWatch = String.valueOf(player.getCurrentPosition());
            // Same 15 s window as the IJK branch, using the EXO position against duration minus 15000.
            if (Integer.parseInt(resumeWatch) > 15000 && player.getCurrentPosition() < (player.getDuration() -15000)) {
                appDatabase.saveResumePosition("EXO", dbId, resumeWatch);
            } else {
                appDatabase.deleteResumePosition(dbId);
            }
        }
    }

    /**
     * If the jump would pass the duration, the seek goes to 2 s before the end and a running fast
     * seek stops. For example, at 590000 of 600000 a 30000 jump becomes a seek to 598000.
     * Otherwise the target is position plus the jump, and the bar is set in seconds.
     */
    private void seekForward(int milliSeconds) {
        scheduleMediaControlHide();
        if (Config.playerType.equals("IJK")) {
            if (ijkPlayer.getCurrentPosition() + milliSeconds > ijkPlayer.getDuration()) {
                ijkPlayer.seekTo(ijkPlayer.getDuration() - 2000);
                cancelFastSeek();
                videoSeekBar.setProgress(videoSeekBar.getProgress());
            } else {
                int forwardPosition = ijkPlayer.getCurrentPosition() + milliSeconds;
                ijkPlayer.seekTo(forwardPosition);
                videoSeekBar.setProgress(ijkPlayer.getCurrentPosition()/1000);
            }
        } else {
            if (player.getCurrentPosition() + milliSeconds > player.getDuration()) {
                player.seekTo(player.getDuration() - 2000L);
                cancelFastSeek();
                videoSeekBar.setProgress(videoSeekBar.getProgress());
            } else {
                int forwardPosition = (int) (player.getCurrentPosition() + milliSeconds);
                player.seekTo(forwardPosition);
                videoSeekBar.setProgress((int) (player.getCurrentPosition()/1000));
            }
        }

    }

    /**
     * A jump before 0 seeks to 1 ms and stops a running fast seek. For example, at 20000 a 30000
     * rewind becomes a seek to 1. Otherwise the target is position minus the jump.
     */
    private void seekBackward(int milliSeconds) {
        scheduleMediaControlHide();
        if (Config.playerType.equals("IJK")) {
            if (ijkPlayer.getCurrentPosition() - milliSeconds < 0) {
                ijkPlayer.seekTo(1);
                cancelFastSeek();
            } else {
                int rewindPosition = ijkPlayer.getCurrentPosition() - milliSeconds;
                ijkPlayer.seekTo(rewindPosition);
                videoSeekBar.setProgress(ijkPlayer.getCurrentPosition()/1000);
            }
        } else {
            if (player.getCurrentPosition() - milliSeconds < 0) {
                player.seekTo(1L);
                cancelFastSeek();
            } else {
                int rewindPosition = (int) (player.getCurrentPosition() - milliSeconds);
                player.seekTo(rewindPosition);
                videoSeekBar.setProgress((int) (player.getCurrentPosition()/1000));
            }
        }
    }

    /**
     * Safe to call at any time: the Handler is only touched after a long press has created
     * longPressRunnable.
     */
    private void cancelFastSeek() {
        fastForwardState = "no";
        fastForwardView.setVisibility(View.GONE);
        if (longPressRunnable != null)
            longPressHandler.removeCallbacks(longPressRunnable);
    }

    /**
     * A held center key sends repeated key-down events, and the one flagged as a long press opens
     * the favorites layer: in TV with the add button shown, in FAV with only cancel. Returning
     * true consumes that event. Other sections still consume it but do nothing.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isKeyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER &&  isKeyDown && event.isLongPress()) {
            Log.d("XCIPTV_TAG", "LOng pres Down time is" + event.getDownTime());
            Log.d("XCIPTV_TAG", "Inside long press of Dpad center event");
            if (Config.section.equals("TV")){
                addFavButton.setVisibility(View.VISIBLE);
                toggleAddFavorites();
            }
            if (Config.section.equals("FAV")){
                cancelFavButton.requestFocus();
                addFavButton.setVisibility(View.GONE);
                toggleAddFavorites();
            }
            return  true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Marks the player as live and passes a fixed number to getControl().setState for each event:
     * preparing 0, prepared 1, completion 3, error 4. onError returns false, and onInfo returns
     * false as well.
     */
    private void setupIjkListeners() {
        ijkPlayer.setLive(true);
        ijkPlayer.setStartListener(new PlayerStartListener() {
            @Override
            public void onStartPlay() {
            }
        }).setEventListener(new PlayerEventListener() {
            @Override
            public void onPreparing() {
                ijkPlayer.getControl().setState(0);
            }

            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                ijkPlayer.getControl().setState(3);
            }

            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                ijkPlayer.getControl().setState(4);
                return false;
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int i, int i1, int i2, int i3) {

            }

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                return false;
            }

            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                ijkPlayer.getControl().setState(1);
            }

        });
    }

    /**
     * The IJK player keeps its instance between streams, unlike the EXO path. Live sections reset
     * the description and request the short EPG. VOD and SERIES look up the saved position under
     * the same key that saveWatchPosition writes, show the resume dialog when it is above 0, and
     * start the once-per-second seek bar updater.
     */
    public void playIjkStream(String url) {
        Log.d("XCIPTV_TAG", "IJKPlayerPlayStream");
        lastActivityTime = dateFormat.format(new Date());
        ijkPlayer.play(url);
        if (Config.section.equals("TV") || Config.section.equals("FAV")) {
            programDescView.setText("TV Guide is not available for this Channel.");
            loadShortEpg();

        } else if (Config.section.equals("VOD")) {
            programDescView.setText(programDesc);
            resumePosition = appDatabase.getResumePosition(account.getId() + "-" + streamId, "IJK");
            if (resumePosition > 0) {
                showResumeDialog();
            }
            startSeekbarUpdates();
        } else if (Config.section.equals("SERIES")) {
            programDescView.setText(programDesc);
            // SERIES uses episodeId, the "id" extra, so one resume entry is kept per episode.
            resumePosition = appDatabase.getResumePosition(account.getId() + "-" + episodeId, "IJK");
            if (resumePosition > 0) {
                showResumeDialog();
            }
            startSeekbarUpdates();

        }
    }

    /**
     * Each call releases the current player and builds a new one, so channel changes and every
     * onResume pay the full setup. dataSourceFactory must already exist, which initHttpDataSource
     * in onCreate ensures.
     */
    public void playExoStream(String url) {
        Log.d("XCIPTV_TAG", "EXOPlayerPlayStream");
        releasePlayer();
        lastActivityTime = dateFormat.format(new Date());
        if (Config.section.equals("VOD") || Config.section.equals("SERIES")) {
            programDescView.setText(programDesc);
        } else {
            programDescView.setText("TV Guide is not available for this Channel.");
        }
        playWhenReady = true;
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, dataSourceFactory);
        timelineWindow = new Timeline.Window();

        Uri uri=Uri.parse(url);

        com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory adaptiveTrackSelectionFactory;
        // Null or "default" picks adaptive selection and "random" picks random selection. Any
        // other value shows a toast and finishes the activity before a player is built.
        String abrAlgorithm = getIntent().getStringExtra("abr_algorithm");
        if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
            adaptiveTrackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
        } else if ("random".equals(abrAlgorithm)) {
            adaptiveTrackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.RandomTrackSelection.Factory();
        } else {
            showToast("Unrecognized ABR algorithm");
            finish();
            return;
        }

        // VOD/SERIES save the parameters object in trackSelectorParameters and pass it to the selector.
        // Live types get a fresh selector built from a new factory.
        if (Config.section.equals("VOD") || Config.section.equals("SERIES")) {
            trackSelectorParameters = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder().build();
            trackSelector=new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(adaptiveTrackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            lastTrackGroups = null;

        } else {
            trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(trackSelectionFactory);

        }
        // In order, the values set the minimum buffer (32768 ms), the maximum buffer (65536 ms),
        // and the buffer needed before playback starts and after a rebuffer (5120 ms each).
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        32768,
                        65536,
                        1024 * 5,
                        1024 * 5)
                .build();

        // Extension renderer mode ON adds extension renderers when present, next to the built-in
        // ones.
        renderersFactory = new DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(DEFAULT_BANDWIDTH_METER).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Log.v("XCIPTV_TAG", "Listener-onTimelineChanged...");
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.v("XCIPTV_TAG", "Listener-onRepeatModeChanged...");
            }

            @Override
            public void onIsLoadingChanged(boolean i) {
                Log.v("XCIPTV_TAG", "Listener-onLoadingChanged...isLoading:"+i);
            }

            // State 2 shows the progress bar and sets "buffering". Every other state hides the bar
            // and sets "playing". While paused by the play button, the state stays "paused".
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                // This runs for every state change, including those caused by the play button and
                // the resume dialog, so playbackState always follows the player's playWhenReady
                // flag.
                if (state == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.VISIBLE);
                    playbackState = playWhenReady ? "buffering" : "paused";
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    playbackState = playWhenReady ? "playing" : "paused";
                }
                Log.v("XCIPTV_TAG", "Listener-onPlayerStateChanged..." + state);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.v("XCIPTV_TAG", "Listener-onPlayerError...");
                // Any playback error stops the player and prepares the same mediaSource again with
                // play on, retrying at once each time an error is reported.
                player.stop();
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean b) {

            }

            @Override
            public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {
                Log.v("XCIPTV_TAG", "Listener-onPlaybackParametersChanged...");
            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
                Log.v("XCIPTV_TAG", "Listener-onTracksChanged...");
                // A reference comparison: a new TrackGroupArray from a new source or selection is
                // recorded in lastTrackGroups, which the VOD/SERIES setup resets to null.
                if (trackGroups != lastTrackGroups) {
                    com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
                    if (trackInfo != null) {
                        trackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO);
                        trackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO);
                    }

                    lastTrackGroups = trackGroups;
                }
            }

        });


        playerView.setPlayer(player);
        // buildMediaSource throws IllegalStateException for a type other than C.TYPE_DASH, SS, HLS
        // or OTHER, before prepare() is called on the new mediaSource.
        mediaSource= new com.google.android.exoplayer2.source.LoopingMediaSource(buildMediaSource(uri));

        player.prepare(mediaSource);
        // Set initial volume from saved value
        String saved_volume = prefs.getString("last_volume", null);
        int audio_volume = 50;
        float new_volume = 0.5f;
        if (prefs.getString("last_volume", null) == null) {
            audio_volume = 50;
            new_volume = (float) audio_volume / 100;
        } else {
            audio_volume = Integer.parseInt(saved_volume);
            new_volume = (float) audio_volume / 100;
        }
        player.setVolume(new_volume);
        audioVolumeSeekBar.setProgress(audio_volume);
        // playWhenReady was set to true above, so playback starts as soon as enough is buffered,
        // unless the resume branch below pauses it.
        player.setPlayWhenReady(playWhenReady);
        if (Config.section.equals("TV") || Config.section.equals("FAV")) {
            programDescView.setText("TV Guide is not available for this Channel.");
            loadShortEpg();

        } else if (Config.section.equals("VOD")) {
            programDescView.setText(programDesc);
            resumePosition = appDatabase.getResumePosition(account.getId() + "-" + streamId, "EXO");
            if (resumePosition > 0) {
                // Playback is paused before the dialog opens so nothing plays until the user picks
                // resume or start over. Both buttons set play on again.
                pauseExoPlayback();
                showResumeDialog();
            }
            startSeekbarUpdates();
        } else if (Config.section.equals("SERIES")) {
            programDescView.setText(programDesc);
            resumePosition = appDatabase.getResumePosition(account.getId() + "-" + episodeId, "EXO");
            if (resumePosition > 0) {
                pauseExoPlayback();
                showResumeDialog();
            }
            startSeekbarUpdates();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.v("XCIPTV_TAG", "onStop()...");
        // The play icon shows while the activity is stopped. onResume restores the pause icon when
        // playback restarts.
        playButton.setBackgroundResource(R.drawable.btn_player_play);
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.v("XCIPTV_TAG", "onStart()...");
    }
    @Override
    protected void onResume() {
        super.onResume();
         // EXO always rebuilds through playExoStream. Since onPause saved the position first,
         // returning to a VOD or SERIES stream past the 15-second mark brings up the resume dialog
         // again.
         if (Config.playerType.equals("IJK")) {
            if (ijkPlayer != null)
                ijkPlayer.onResume();
         }  else {
            playExoStream(streamUrl);
         }

        playButton.setBackgroundResource(R.drawable.btn_player_pause);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // IJK is paused here. EXO keeps its watch position and is released; the next onResume
        // builds it again.
        if (ijkPlayer != null)
            ijkPlayer.onPause();
        if (!Config.playerType.equals("IJK") && player != null) {
            saveWatchPosition();
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("XCIPTV_TAG", "onDestroy()...");
        // Stops the player and removes all pending callbacks so that no runnable touches views of
        // the destroyed activity.
        releasePlayer();
        cancelScheduledCallbacks();

    }
    /**
     * A visible rectangle starting at 0 is read as "list on screen": the list slides out by 40% of
     * the screen width, more than its 30% width, and menuState becomes "0". Otherwise it slides
     * back to 0, menuState becomes "1", the hide timer is cleared, and the media control layer is
     * shown. For example, on a 1920-pixel screen a 576-pixel list moves to -768.
     */
    private void toggleChannelList() {
        // Selects the playing channel so that an opening list shows it.
        channelListView.setSelection(channelIndex);

        Rect rect = new Rect();
        sideListLayer.getLocalVisibleRect(rect);
        Log.d("XCIPTV_TAG", String.valueOf(rect.left));
        if (rect.left == 0) {
            menuState = "0";
            sideListLayer.animate().translationX(-(int) ((screenWidth) * 0.4)).alpha(1.0f)
                    .setDuration(600).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                }
            });

            channelListView.requestFocus();
            mediaControlLayer.setVisibility(View.GONE);
            topLayer.requestFocus();
        } else {
            menuState = "1";
            sideListLayer.animate().translationX(0).alpha(1.0f)
                    .setDuration(600).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                }
            });
            if (hideMediaControlRunnable != null)
                mediaControlHandler.removeCallbacksAndMessages(null);

            channelListView.requestFocus();
            mediaControlLayer.setVisibility(View.VISIBLE);
            layoutControlButtons();
            channelListView.requestFocus();
        }
    }
    /**
     * Toggles the favorites layer, putting focus on its add button when it opens and on the
     * channel list when it closes, so D-pad focus never stays on a hidden view.
     */
    private void toggleAddFavorites() {
        if (addFavLayer.isShown()) {
            addFavLayer.setVisibility(View.GONE);
            channelListView.requestFocus();
        } else {
            addFavLayer.setVisibility(View.VISIBLE);
            addFavButton.requestFocus();
        }
    }
    /**
     * The buttons become INVISIBLE rather than GONE so they keep their space and the other control
     * buttons stay where they are in live sections.
     */
    private void hideSeekControls() {
        videoSeekBar.setVisibility(View.GONE);
        endTimeView.setVisibility(View.GONE);
        startTimeView.setVisibility(View.GONE);
        playButton.setVisibility(View.INVISIBLE);
        forwardButton.setVisibility(View.INVISIBLE);
        rewindButton.setVisibility(View.INVISIBLE);
    }
    private void showSeekControls() {
        Log.d("XCIPTV_TAG", "showMediaControllerAndSeekBar------called-----.");
        videoSeekBar.setVisibility(View.VISIBLE);
        endTimeView.setVisibility(View.VISIBLE);
        startTimeView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        rewindButton.setVisibility(View.VISIBLE);
    }
    /**
     * The listener runs once after the next layout, removes itself, and sets the height to the
     * measured width of the play button. The same LayoutParams object is then applied to every
     * control button, so all of them take the play button's width setting and that height.
     */
    private void layoutControlButtons()
    {
        // Make Button ViewTree as a square shape
        playButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                playButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playButton.getLayoutParams();
                params.height = playButton.getWidth();
                playButton.setLayoutParams(params);


                playButton.setLayoutParams(params);
                forwardButton.setLayoutParams(params);
                rewindButton.setLayoutParams(params);
                subtitleButton.setLayoutParams(params);
                audioTrackButton.setLayoutParams(params);
                videoTrackButton.setLayoutParams(params);

                zoomButton.setLayoutParams(params);
                Log.d("XCIPTV_TAG", "-----Button Width" + String.valueOf(playButton.getWidth()));
            }
        });
    }
    /**
     * A new Handler is made on each call. Each completed AnnouncementTask calls this once, so
     * exactly one fetch is pending at a time. With announcementInterval "2" the next fetch runs
     * after 120000 ms. A value that isn't an integer string makes parseInt throw here.
     */
    private void scheduleAnnouncementRepeat() {
        announcementRepeatHandler = new Handler();
        announcementRepeatRunnable = new Runnable() {
            @Override
            public void run() {
                new AnnouncementTask().execute();
            }
        };
        announcementRepeatHandler.postDelayed(announcementRepeatRunnable, Integer.parseInt(announcementInterval) * 60000);
    }
    /**
     * Hides the strip announcementDisappear minutes after each fetch, whether or not that fetch
     * showed anything.
     */
    private void scheduleAnnouncementHide() {
        announcementHideHandler = new Handler();
        announcementHideRunnable = new Runnable() {
            @Override
            public void run() {
                announcementLayer.setAlpha(0);
            }
        };
        announcementHideHandler.postDelayed(announcementHideRunnable, Integer.parseInt(announcementDisappear) * 60000);

    }
    /**
     * Idle time is the difference between now and lastActivityTime, split into days, hours and
     * minutes. For example, 10:00:00 to 13:05:00 gives 0 days, 3 hours and 5 minutes, which opens
     * the dialog. Because whole days are removed first, 24 hours 30 minutes counts as 0 hours.
     */
    private void checkSleepTimer() {
        String currentTime = dateFormat.format(new Date());
        Date then;
        Date now;
        long timeDiff;
        try {
            then = dateFormat.parse(lastActivityTime);
            now = dateFormat.parse(currentTime);

            timeDiff = now.getTime()- then.getTime();
            if (timeDiff < 0){
                then = dateFormat.parse("24:00");
                now = dateFormat.parse("00:00");

                timeDiff = ((then.getTime() - dateFormat.parse(lastActivityTime).getTime()) + (dateFormat.parse(currentTime).getTime() - now.getTime()));
            }
            long diffDays = timeDiff / (24 * 60 * 60 * 1000);
            timeDiff = timeDiff - (int) diffDays * (24 * 60 * 60 * 1000);
            long diffHours = timeDiff / (60 * 60 * 1000);
            timeDiff = timeDiff - (int) diffHours * (60 * 60 * 1000);
            long diffMinutes = timeDiff / (60 * 1000);

            Log.i("XCIPTV_TAG", "Hours: " + diffHours +", Mins: "+ diffMinutes);

            // CANCEL resets lastActivityTime, so the next checks count from then. If the dialog is
            // still showing 10 s later, it is dismissed, the periodic check is removed, and the
            // activity finishes.
            if (diffHours >= 3) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Sleep")
                        .setMessage(Config.agentKey + " " + context.getString(R.string.xc_going_sleep))
                        .setCancelable(false)

                        .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                lastActivityTime = dateFormat.format(new Date());
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                final AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                            checkPlayerHandler.removeCallbacks(checkPlayerRunnable);
                            finish();

                        }
                    }
                }, 10000);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    // Listener to handle touch events
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns the detector's answer, so the ACTION_DOWN result decides whether topLayer
            // receives the rest of the gesture.
            return gestureDetector.onTouchEvent(event);
        }
    };
    /**
     * Forces font scale 1 and sets scaledDensity equal to density, so text sizes in sp come out
     * the same as in dp whatever the system font size is.
     */
    public void applyFontScale(Configuration configuration) {
        configuration.fontScale = (float) 1;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }
    /**
     * Runs at once and then every second. While position is below duration, the bar's max becomes
     * the duration in seconds and the progress the position in seconds, unless
     * seekbarUpdatesEnabled is false. For example, 125000 of 3600000 ms gives progress 125 of
     * 3600. The labels are updated either way, through Config.formatDuration.
     */
    private void startSeekbarUpdates() {
        Log.d("XCIPTV_TAG", "Updating Seekbar");
        seekbarUpdateHandler = new Handler();
        seekbarUpdater = new Runnable() {
            @Override
            public void run() {
                if (Config.playerType.equals("IJK")) {
                    if (ijkPlayer.getCurrentPosition() < (ijkPlayer.getDuration())) {
                        videoSeekBar.setMax(ijkPlayer.getDuration() / 1000);
                        if (seekbarUpdatesEnabled) {
                            videoSeekBar.setProgress(ijkPlayer.getCurrentPosition() / 1000);
                        }
                        startTimeView.setText(Config.formatDuration(ijkPlayer.getCurrentPosition() / 1000));
                        endTimeView.setText(Config.formatDuration(ijkPlayer.getDuration() / 1000));
                    }
                } else {
                    if (player.getCurrentPosition() < (player.getDuration())) {
                        int duration = (int) (player.getDuration() / 1000);
                        int position = (int) (player.getCurrentPosition() / 1000);
                        videoSeekBar.setMax(duration);
                        if (seekbarUpdatesEnabled) {
                            videoSeekBar.setProgress(position);
                        }
                        startTimeView.setText(Config.formatDuration((int) (player.getCurrentPosition() / 1000)));
                        endTimeView.setText(Config.formatDuration((int) (player.getDuration() / 1000)));
                    }
                }

                seekbarUpdateHandler.postDelayed(seekbarUpdater, 1000);
            }
        };

        seekbarUpdateHandler.postDelayed(seekbarUpdater, 0);
    }
    /**
     * Removes a pending reset before making a new Handler, so only the last interaction counts and
     * updates resume 10 s after it.
     */
    private void scheduleSeekbarHoldReset() {
        if (seekbarHoldRunnable != null)
            seekbarHoldHandler.removeCallbacks(seekbarHoldRunnable);
        seekbarHoldHandler = new Handler();
        seekbarHoldRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Hold Video Seekbar Update.....");
                seekbarUpdatesEnabled = true;
            }
        };
        seekbarHoldHandler.postDelayed(seekbarHoldRunnable, 10000);
    }
    /**
     * Each call hides the controls 10 s after the latest interaction.
     * removeCallbacksAndMessages(null) clears everything queued on the old Handler before a new
     * one is made, so an earlier hide can't fire early.
     */
    private void scheduleMediaControlHide() {

        Log.d("XCIPTV_TAG", "hideMediaControlview------called-----.");
        seekbarUpdatesEnabled = false;
        scheduleSeekbarHoldReset();
        if (hideMediaControlRunnable != null)
            mediaControlHandler.removeCallbacksAndMessages(null);
        mediaControlHandler = new Handler();
        hideMediaControlRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Disapear Media Control View.");
                mediaControlLayer.setVisibility(View.GONE);
            }
        };
        mediaControlHandler.postDelayed(hideMediaControlRunnable, 10000);

    }
    /**
     * Each removal is guarded by its Runnable being non-null, because the matching Handler is
     * created only when that Runnable is first scheduled.
     */
    private void cancelScheduledCallbacks() {
        if (checkPlayerRunnable != null)
            checkPlayerHandler.removeCallbacks(checkPlayerRunnable);
        if (announcementRunnable != null)
            announcementHandler.removeCallbacks(announcementRunnable);
        if (announcementHideRunnable != null)
            announcementHideHandler.removeCallbacks(announcementHideRunnable);
        if (announcementRepeatRunnable != null)
            announcementRepeatHandler.removeCallbacks(announcementRepeatRunnable);
        if (seekbarUpdater != null)
            seekbarUpdateHandler.removeCallbacks(seekbarUpdater);
        if (audioSeekRunnable != null)
            audioSeekHandler.removeCallbacks(audioSeekRunnable);
        if (videoSeekRunnable != null)
            videoSeekHandler.removeCallbacks(videoSeekRunnable);
        if (volumeHideRunnable != null)
            volumeHideHandler.removeCallbacks(volumeHideRunnable);
        if (hideMediaControlRunnable != null)
            mediaControlHandler.removeCallbacks(hideMediaControlRunnable);
        if (seekbarHoldRunnable != null)
            seekbarHoldHandler.removeCallbacks(seekbarHoldRunnable);
        if (longPressRunnable != null)
            longPressHandler.removeCallbacks(longPressRunnable);


    }
    /**
     * playWhenReady is read before release() runs. The fields are then nulled, so the track
     * buttons and tagTrackButtons return early until a new player exists.
     */
    private void releasePlayer() {
        // For IJK, releasing means onDestroy on the view. For EXO, only a non-null player is
        // released, so repeated calls from onPause, onDestroy and playExoStream do no harm.
        if (Config.playerType.equals("IJK")) {
            if (ijkPlayer != null)
                ijkPlayer.onDestroy();
        } else {

            if (player != null) {
                Log.d("XCIPTV_TAG", "Release Player");
                playWhenReady = player.getPlayWhenReady();
                player.release();
                player = null;
                trackSelector = null;
                mediaDataSourceFactory = null;
                trackSelectionFactory = null;
                timelineWindow = null;
                renderersFactory = null;
            }
        }
    }

    /**
     * Tap and long-press actions for the video area. The other callbacks only log and return true.
     */
    class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("XCIPTV_TAG", "onDown: ");
            return true;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onSingleTapConfirmed: ");
            if (!addFavLayer.isShown()){
                if (Config.section.equals("VOD") || Config.section.equals("SERIES")) {
                    mediaControlLayer.setVisibility(View.VISIBLE);
                    layoutControlButtons();
                    scheduleMediaControlHide();

                } else {
                    toggleChannelList();
                }
            }
            return true;
        }
        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onLongPress-----: ");
            if (Config.section.equals("TV")){
                toggleAddFavorites();
            }

        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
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
     * Hides both volume bars 5 s after the last change. A pending hide is removed first, so
     * repeated presses push it back. Focus returns to the top layer so the next D-pad key reaches
     * onKeyUp.
     */
    private void hideVolumeBarDelayed() {
        if (volumeHideRunnable != null)
            volumeHideHandler.removeCallbacks(volumeHideRunnable);
        volumeHideHandler = new Handler();
        volumeHideRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Disapear Volume Seekbar.....");
                audioSeekHolder.setVisibility(View.GONE);
                videoSeekHolder.setVisibility(View.GONE);
            }
        };
        volumeHideHandler.postDelayed(volumeHideRunnable, 5000);
        topLayer.requestFocus();
    }
    /**
     * Both helpers require a live player: they are only called after playExoStream has built one
     * and before releasePlayer clears it.
     */
    private void pauseExoPlayback() {
        player.setPlayWhenReady(false);
    }
    private void resumeExoPlayback() {
        player.setPlayWhenReady(true);
    }

    /**
     * Builds the source by the extension of the URL's last path segment: for example, "42.m3u8"
     * gives HLS, ".mpd" DASH, ".ism" Smooth Streaming, and "42.ts" or no known extension gives
     * TYPE_OTHER, a progressive source read by the extractors set up here.
     */
    private com.google.android.exoplayer2.source.MediaSource buildMediaSource(Uri uri) {
        DefaultExtractorsFactory extractorsFactory=new DefaultExtractorsFactory();
        // Transport streams are read in single-PMT mode, which follows only the first program map
        // table.
        extractorsFactory.setTsExtractorMode(TsExtractor.MODE_SINGLE_PMT);
        extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
        // HLS segments use their own extractor factory with the flag for keyframes that aren't IDR
        // frames.
        com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory hlsExtractorFactory=new com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true);
        int type = Util.inferContentType(uri.getLastPathSegment());


        // The log labels name the four accepted C.TYPE_* values. Any other type throws.
        switch (type) {
            case C.TYPE_DASH:
                Log.d("XCIPTV_TAG","------------------------TYPE_DASH");
                // DASH and Smooth Streaming load media chunks through mediaDataSourceFactory and
                // their manifests through createDataSourceFactory(false), a separate factory
                // without the bandwidth meter.
                return new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(
                        new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        createDataSourceFactory(false)
                ).createMediaSource(uri);
            case C.TYPE_SS:
                Log.d("XCIPTV_TAG","------------------------TYPE_SS");
                return new com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(
                        new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        createDataSourceFactory(false)
                ).createMediaSource(uri);
            case C.TYPE_HLS:
                Log.d("XCIPTV_TAG","------------------------TYPE_HLS");
                return new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(mediaDataSourceFactory).setExtractorFactory(hlsExtractorFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                Log.d("XCIPTV_TAG","------------------------TYPE_OTHER");
                return new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(mediaDataSourceFactory, extractorsFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }
    /**
     * true attaches the shared DEFAULT_BANDWIDTH_METER and false attaches none.
     */
    private com.google.android.exoplayer2.upstream.DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        return createTransferFactory(useBandwidthMeter ? DEFAULT_BANDWIDTH_METER : null);
    }
    /**
     * DefaultDataSourceFactory handles local URIs such as files, assets and content itself and
     * hands network URIs to the HTTP factory.
     */
    private com.google.android.exoplayer2.upstream.DataSource.Factory createTransferFactory(com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter, createHttpDataSourceFactory(bandwidthMeter));
    }
    private HttpDataSource.Factory createHttpDataSourceFactory(com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter) {
        // The user agent string is built from the context and Config.agentKey.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, Config.agentKey), bandwidthMeter);
    }
    /**
     * The arguments give the user agent Config.agentKey, no transfer listener, 8000 ms connect and
     * read timeouts, and permission to follow redirects between http and https.
     */
    public void initHttpDataSource(){
        dataSourceFactory = new DefaultHttpDataSourceFactory(Config.agentKey, null, 8000, 8000, true);
    }

    private void loadShortEpg() {
        String action = "get_short_epg";

        // Asks the account's server for the next two guide entries of the current streamId.
        String requestUrl = Encrypt.decrypt(account.getServerUrl()) + "/player_api.php?username=" + Encrypt.decrypt(account.getUsername()) + "&password=" + Encrypt.decrypt(account.getPassword()) + "&action=" + action + "&stream_id=" + streamId + "&limit=2";
        Log.d("XCIPTV_TAG", action + " stream_id=" + streamId);
        com.android.volley.toolbox.JsonObjectRequest shortEpgRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET, requestUrl, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The first listing is shown as now and the second as next, each title
                            // decoded through Config.decodeBase64. With fewer than two listings a
                            // JSONException is caught, and the description keeps the "not
                            // available" text set by the play method. Request errors are ignored
                            // the same way.
                            JSONArray listings = response.getJSONArray("epg_listings");
                            JSONObject first = listings.getJSONObject(0);
                            JSONObject second = listings.getJSONObject(1);

                            String nowTitle = first.getString("title");
                            String nextTitle = second.getString("title");
                            programDescView.setText(context.getString(R.string.xc_now) + ": " + Config.decodeBase64(nowTitle) + "\n" + context.getString(R.string.xc_next) + ": " + Config.decodeBase64(nextTitle));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    }
                });

        // Each call creates its own Volley request queue for this single request.
        Volley.newRequestQueue(context).add(shortEpgRequest);
    }

    /**
     * Resume seeks to resumePosition in milliseconds and starts playback. Start over seeks to 1 ms
     * and starts. Either choice closes the dialog, which is the only thing that starts the paused
     * EXO player again.
     */
    private void showResumeDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.xciptv_dialog, null);
        final AlertDialog alertD = new AlertDialog.Builder(context).create();
        alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));

        alertD.setView(promptView);
        TextView textView_dialog_result = (TextView) promptView.findViewById(R.id.txt_title_xd);
        textView_dialog_result.setText(context.getString(R.string.xc_resume_playback));
        Button yesButton = (Button) promptView.findViewById(R.id.button_yes);
        yesButton.setText(context.getString(R.string.xc_resume));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Config.playerType.equals("IJK")) {
                    Log.d("XCIPTV_TAG", "----Resume Position-----" + String.valueOf(resumePosition));
                    ijkPlayer.seekTo(resumePosition);
                    ijkPlayer.start();
                } else {
                    Log.d("XCIPTV_TAG", "----Resume Position-----" + String.valueOf(resumePosition));
                    player.seekTo(resumePosition);
                    resumeExoPlayback();
                }
                alertD.dismiss();
            }
        });

        Button noButton = (Button) promptView.findViewById(R.id.button_no);
        noButton.setText(context.getString(R.string.xc_from_start));
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Config.playerType.equals("IJK")) {
                    ijkPlayer.seekTo(1);
                    ijkPlayer.start();
                } else {
                    player.seekTo(1L);
                    resumeExoPlayback();
                }
                alertD.dismiss();
            }
        });
        alertD.show();

    }

    /**
     * Modes cycle 0 to 5 and wrap from 5 back to 0. Input outside 0–5 changes nothing. The new
     * mode is applied, then stored in Config.videoResizeMode and the "video_resize" preference.
     */
    private void cycleVideoResize(int currentScale) {
        int maxSize = 5;
        if (Config.playerType.equals("IJK")) {

            // Input from 0 to 5 steps to the next mode, wrapping 5 to 0. For example, 2 becomes 3.
            if (currentScale >= 0 && currentScale <= maxSize){
                if (currentScale == maxSize){
                    currentScale = 0;
                } else {
                    currentScale++;
                }
                scaleMode = currentScale;
                ijkPlayer.setScaleType(currentScale);
            }
        } else {
            if (currentScale >= 0 && currentScale <= maxSize){
                if (currentScale == maxSize) {
                    currentScale = 0;
                } else {
                    currentScale = currentScale + 1;
                }
                scaleMode = currentScale;
                // EXO mode numbers go straight to AspectRatioFrameLayout: with 3 the view fills,
                // and the table below turns 3 into 1, which stores "RESIZE_MODE_FILL", the name
                // onCreate reads to choose FILL again.
                playerView.setResizeMode(currentScale);
                // The steps below number the modes as IJK does; this is the EXO mode's place there.
                currentScale = new int[]{0, 4, 5, 1, 2, 3}[currentScale];
            }
        }
        // Each step writes the preference name read back in onCreate, together with
        // Config.videoResizeMode.
        if (currentScale == 0) {
            Config.videoResizeMode = 0;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_FIT");
            editor.apply();
            editor.commit();
        } else if (currentScale == 1) {
            Config.videoResizeMode = 1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_FILL");
            editor.apply();
            editor.commit();
        } else if (currentScale == 2) {
            Config.videoResizeMode = 2;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_ZOOM");
            editor.apply();
            editor.commit();
        } else if (currentScale == 3) {
            Config.videoResizeMode = 3;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_ZOOM");
            editor.apply();
            editor.commit();
        } else if (currentScale == 4) {
            Config.videoResizeMode = 4;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH");
            editor.apply();
            editor.commit();
        } else if (currentScale == 5) {
            Config.videoResizeMode = 5;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT");
            editor.apply();
            editor.commit();
        }
    }
    /**
     * Keeps a copy of the selector's current parameters before a track dialog opens. Without a
     * selector it leaves the previous copy in place.
     */
    private void captureTrackState() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
    /**
     * This walks every renderer and skips any without tracks. The remaining indexes are stored
     * as tags on the track buttons by type.
     */
    private void tagTrackButtons() {
        if (player == null) {
            return;
        }

        com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return;
        }

        // Tag the audio, video and subtitle buttons with the index of their renderer
        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            if (trackInfo.getTrackGroups(i).length == 0) {
                continue;
            }

            // Tags are only written, never cleared, so a button keeps the index from an earlier
            // call when the current stream has no renderer of that type with tracks.
            int trackType = player.getRendererType(i);
            switch (trackType) {
                case C.TRACK_TYPE_AUDIO:
                    audioTrackButton.setTag(i);
                    break;
                case C.TRACK_TYPE_TEXT:
                    subtitleButton.setTag(i);
                    break;
                case C.TRACK_TYPE_VIDEO:
                    videoTrackButton.setTag(i);
                    subtitleButton.setTag(0);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * A one-button message dialog. OK only dismisses it.
     */
    private void showSingleButtonDialog(String dialogMsg) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog alertD = new AlertDialog.Builder(context).create();
        alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertD.setView(promptView);

        TextView textView_dialog_result = (TextView) promptView.findViewById(R.id.txt_title_xd);
        textView_dialog_result.setText(dialogMsg);

        Button yesButton = (Button) promptView.findViewById(R.id.button_yes);
        yesButton.setText(context.getString(R.string.xc_ok));
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertD.dismiss();
            }
        });

        alertD.show();
    }

    /**
     * Fetches the announcement, then on the main thread shows it when allowed and schedules both
     * the next fetch and the hide. Scheduling happens on every completed run, including failed
     * ones, so polling keeps going until the activity finishes.
     */
    private class AnnouncementTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The request carries the "appid" and "customerid" preferences. Parsing failures are
            // caught, and they leave the fields from the previous run unchanged.
            announcementJson = new JSONObject();
            HttpFetcher httpFetcher = new HttpFetcher();
            String url = Config.apiOne + "ApiIPTV.php?tag=ann&aid=" + prefs.getString("appid", null) + "&cid=" + prefs.getString("customerid", null);
            String jsonStr = httpFetcher.fetch(url);

            Log.d("XCIPTV_TAG", jsonStr);

            try {
                announcementJson = null;
                announcementJson = new JSONObject(jsonStr);
                announcementSuccess = announcementJson.getString("success");

                // Only success "1" takes text, status, expiry and both timings from the reply. Any
                // other success value keeps the old text and sets a 2-minute interval and a
                // 1-minute hide.
                if (announcementSuccess.equals("1")){
                    announcementText = announcementJson.getString("announcement");
                    announcementStatus = announcementJson.getString("status");
                    announcementExpire = announcementJson.getString("expire");
                    announcementInterval = announcementJson.getString("interval");
                    announcementDisappear = announcementJson.getString("disappear");
                } else {
                    // Schedule for next announcement fetch if success message is not available
                    announcementInterval = "2";
                    announcementDisappear = "1";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A player closed during the fetch schedules nothing more.
            if (isFinishing()) {
                return;
            }
            // The text is shown only for success "1" with status "ACTIVE". Clearing the text
            // before setting it and selecting the view lets a marquee start again from the
            // beginning.
            if ("1".equals(announcementSuccess) && "ACTIVE".equals(announcementStatus)){
                announcementView.setSelected(true);
                announcementView.setText("");
                announcementView.setText(announcementText);
                announcementLayer.setAlpha(1);
            }

            // Schedule repeat fetch after announcementInterval
            scheduleAnnouncementRepeat();
            // Schedule hide announcement
            scheduleAnnouncementHide();
        }

    }
    /**
     * Fetched once in each onCreate. With success "1" the message is shown in a one-button dialog,
     * and OK starts MessageConfigTask.
     */
    private class ImportantMessageTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute(){
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            messageJson = new JSONObject();
            HttpFetcher httpFetcher = new HttpFetcher();
            // The request carries the "appid" preference and the decrypted account username.
            String url = Config.apiOne + "ApiIPTV.php?tag=msg&aid=" + prefs.getString("appid", null) + "&userid=" + Encrypt.decrypt(account.getUsername());
            String jsonStr = httpFetcher.fetch(url);


            try {
                messageJson = null;
                messageJson = new JSONObject(jsonStr);
                messageStatus = messageJson.getString("success");
                messageText = messageJson.getString("message");
                messageId = messageJson.getString("msgid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if ("1".equals(messageStatus)){
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                View promptView = layoutInflater.inflate(R.layout.xcip_dialog_single_btn, null);
                final AlertDialog alertD = new AlertDialog.Builder(context).create();
                alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
                alertD.setView(promptView);
                TextView textView_dialog_result = (TextView) promptView.findViewById(R.id.txt_title_xd);
                textView_dialog_result.setText("Impoartant Message!\n" + messageText);
                Button yesButton = (Button) promptView.findViewById(R.id.button_yes);
                yesButton.setText("OK");
                yesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertD.dismiss();
                        new MessageConfigTask().execute();
                    }
                });
                alertD.show();
            }
        }

    }
    /**
     * Sends the shown messageId with the decrypted username to the "msg_conf" tag. The reply is
     * read and then discarded.
     */
    private class MessageConfigTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute(){
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            messageJson = new JSONObject();
            HttpFetcher httpFetcher = new HttpFetcher();
            String url = Config.apiOne + "ApiIPTV.php?tag=msg_conf&msgid="+ messageId +"&userid=" + Encrypt.decrypt(account.getUsername());
            httpFetcher.fetch(url);

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }
    /**
     * Loads the channels of categoryIds[categoryIndex] on a worker thread and builds the side list
     * on the main thread. categoryIndex must be a valid index in categoryIds and categoryNames
     * when the task starts.
     */
    private class ChannelListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d("XCIPTV_TAG","-------TvGetChannelsList------------"+ categoryIndex);
            Log.d("XCIPTV_TAG","-------category_id[cat_position]------------"+ categoryIds[categoryIndex]);


            channelArray = null;
            channelArray = new JSONArray();
            channelMaps = new ArrayList<>();
            String requestUrl = "";

            // Category id "0" reads the account's "default" favorites from the local store. Any
            // other id requests get_live_streams for that category from the account's server.
            if (categoryIds[categoryIndex].equals("0")) {


                channelEntries.clear();
                channelEntries = channelDatabase.getChannelFavorites("default", account.getId());
                for (int i = 0; i < channelEntries.size(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("num",channelEntries.get(i).getNum());
                    map.put("name",channelEntries.get(i).getName());
                    map.put("stream_type",channelEntries.get(i).getStreamType());
                    map.put("stream_id",channelEntries.get(i).getStreamId());
                    map.put("stream_icon",channelEntries.get(i).getStreamIcon());
                    map.put("epg_channel_id",channelEntries.get(i).getEpgChannelId());
                    map.put("added",channelEntries.get(i).getAdded());
                    map.put("category_id",channelEntries.get(i).getCategoryId());
                    map.put("custom_sid",channelEntries.get(i).getCustomSid());
                    map.put("tv_archive",channelEntries.get(i).getTvArchive());
                    map.put("direct_source",channelEntries.get(i).getDirectSource());
                    map.put("tv_archive_duration",channelEntries.get(i).getTvArchiveDuration());
                    channelMaps.add(map);
                }
                // The favorite maps become JSON objects with the same keys as the server list, so
                // later code reads both sources the same way.
                channelArray = new JSONArray(channelMaps);

                try {
                    channelNames = new ArrayList<>();
                    for (int j = 0; j < channelArray.length(); j++) {

                        HashMap<String, String> map1 = new HashMap<>();
                        JSONObject json1;
                        json1 = channelArray.getJSONObject(j);
                        String name1 = json1.getString("name");
                        map1.put("name", name1);
                        channelNames.add(map1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                HttpFetcher httpFetcher = new HttpFetcher();

                requestUrl = Encrypt.decrypt(account.getServerUrl()) + "/player_api.php?username=" + Encrypt.decrypt(account.getUsername()) + "&password=" + Encrypt.decrypt(account.getPassword()) + "&action=get_live_streams&category_id=" + categoryIds[categoryIndex];
                Log.d("XCIPTV_TAG", "get_live_streams category_id=" + categoryIds[categoryIndex]);
                // If the reply isn't a JSON array, the exception is caught. channelNames is then
                // left unchanged or null, and channelArray stays empty.
                String jsonStr = httpFetcher.fetch(requestUrl);
                try {
                    channelArray = new JSONArray(jsonStr);
                    channelNames = new ArrayList<>();
                    for (int j = 0; j < channelArray.length(); j++) {

                        HashMap<String, String> map1 = new HashMap<>();
                        JSONObject json1;
                        json1 = channelArray.getJSONObject(j);
                        String name1 = json1.getString("name");
                        map1.put("name", name1);
                        channelNames.add(map1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Shows the loaded category's name, which replaces the "Parental (Lock)" text that a
            // locked category may have set.
            categoryNameView.setText(categoryNames[categoryIndex]);
            if (Config.section != "VOD") {
                ChannelAdapter2 adapter = new ChannelAdapter2(PlayStreamActivity.this, channelNames);
                channelListView.setAdapter(adapter);
                // Selects channelIndex in the new list. After a category change that number may
                // point to a different channel, or past the end, since channelIndex isn't reset.
                channelListView.setSelection(channelIndex);
                channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            if (channelIndex == position && !addFavLayer.isShown())
                                toggleChannelList();
                            // The row's URL is built the same way as in the D-pad handlers.
                            // Playback restarts only when the new URL differs from the old one, so
                            // picking the playing channel doesn't restart it. The list then slides
                            // away and the name is shown.
                            String previousStreamUrl = streamUrl;
                            streamId = channelArray.getJSONObject(position).getString("stream_id");
                            String sourceUrl = channelArray.getJSONObject(position).getString("direct_source");
                            if (sourceUrl.equals("")) {
                                streamUrl = Encrypt.decrypt(account.getServerUrl()) + "/live/" + Encrypt.decrypt(account.getUsername()) + "/" + Encrypt.decrypt(account.getPassword()) + "/" + streamId + "." + prefs.getString("streamFormat", null);
                                directSource = "no";
                            } else {
                                streamUrl = channelArray.getJSONObject(position).getString("direct_source");
                                directSource = "yes";
                            }
                            streamName = channelArray.getJSONObject(position).getString("name");
                            channelIndex = position;
                            if (!previousStreamUrl.equals(streamUrl)) {
                                if (Config.playerType.equals("IJK")) {
                                    playIjkStream(streamUrl);
                                } else {
                                    playExoStream(streamUrl);
                                }
                            }
                            toggleChannelList();
                            Toast.makeText(getApplicationContext(), streamName, Toast.LENGTH_LONG).show();
                            programNameView.setText(streamName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

}
