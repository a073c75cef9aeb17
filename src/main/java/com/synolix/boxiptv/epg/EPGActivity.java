/*
 * Shows a TV guide built from the stored live categories and the saved XMLTV file. onResume starts
 * GuideLoadTask, which fills the shared categoryMaps, channelMaps and programmes fields off the
 * main thread. onPostExecute then binds the channel list and shows the first channel's programmes.
 * Selecting a channel filters the programmes by its epg_channel_id, shifts their times and drops
 * those that ended before the current hour. Clicking a channel builds its stream URL and passes
 * its category's channels to the player.
 */
package com.synolix.boxiptv.epg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.synolix.boxiptv.PlayStreamActivity;
import com.synolix.boxiptv.R;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.epg.model.EpgProgramme;
import com.synolix.boxiptv.model.Category;
import com.synolix.boxiptv.model.ChannelItem;
import com.synolix.boxiptv.updatecontents.UpdateLiveTVEPG;
import com.synolix.boxiptv.util.AppUtils;
import com.synolix.boxiptv.util.Config;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * TV guide: the live channels on the left and, for the selected one, its programmes from the
 * current hour on, read from the epg.xml the updates save. Times are moved by the profile's time
 * shift and shown in the form Config.hourFormat names. Clicking a channel plays it.
 */
public class EPGActivity extends Activity {

    Context context = this;
    /**
     * Preferences named by Config.bundleIdKey. They hold the time shift and the stream format.
     */
    SharedPreferences prefs;
    ListView channelListView, programmeListView;
    TextView messageText;
    Button refreshButton;
    CategoryStore categoryStore;
    /**
     * categoryMaps has one id/name map per live category. channelMaps has one map per channel,
     * grouped by category. Indexes in channelMaps match rows of the channel list, because that
     * list's adapter is built from it.
     */
    ArrayList<HashMap<String, String>> categoryMaps, channelMaps;
    /**
     * Programmes for every channel in epg.xml. showProgrammes filters them per channel.
     */
    List<EpgProgramme> programmes;
    /**
     * Whether epg.xml existed at the last load. It decides whether the message view is shown.
     */
    boolean epgDownloaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);
        prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        categoryStore = new CategoryStore(context);
        channelListView = findViewById(R.id.listview_epg_channels);
        programmeListView = findViewById(R.id.listview_epg_programmes);
        messageText = findViewById(R.id.txt_epg_message);
        refreshButton = findViewById(R.id.btn_epg_refresh);

        // The update screen saves a new epg.xml, and onResume reloads it when the user returns
        // here.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, UpdateLiveTVEPG.class));
            }
        });
        // Selecting a row, as focus moves, only shows its programmes. A click plays the channel.
        channelListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                showProgrammes(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                playChannel(position);
            }
        });
    }

    // Loads again on every return, so the guide shows what a refresh has just saved.
    @Override
    protected void onResume() {
        super.onResume();
        new GuideLoadTask().execute();
    }

    private void showProgrammes(int position) {
        // position indexes channelMaps directly, because the list adapter was built from that same
        // list.
        String epgChannelId = channelMaps.get(position).get("epg_channel_id");
        // The shift is stored as text in prefs and is "0" when unset.
        int shiftHours = Integer.parseInt(prefs.getString("timeShiftHR", "0"));
        int shiftMinutes = Integer.parseInt(prefs.getString("timeShiftMin", "0"));
        // Both sides are yyyyMMddHHmmss, so comparing the text compares the times.
        String currentHour = Config.getCurrentHourTimestamp();
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (EpgProgramme programme : programmes) {
            // A channel whose epg_channel_id matches no programme ends up with an empty list.
            if (!programme.getChannel().equals(epgChannelId)) {
                continue;
            }
            String start = Config.addOffsetCompact(programme.getStart(), shiftHours, shiftMinutes);
            String stop = Config.addOffsetCompact(programme.getStop(), shiftHours, shiftMinutes);
            // Text comparison of the compact times. A programme whose shifted stop equals the
            // current hour's timestamp compares equal and is dropped, while one stopping a minute
            // later is kept, so the list starts with what is airing now.
            if (stop.compareTo(currentHour) <= 0) {
                continue;
            }
            HashMap<String, String> map = new HashMap<>();
            // Each row reads "start - stop  title", with the description as the second line.
            map.put("time", formatTime(start) + " - " + formatTime(stop) + "  " + programme.getTitle());
            map.put("desc", programme.getDescription());
            rows.add(map);
        }
        // The adapter is replaced on each selection, so no rows from the previous channel remain.
        programmeListView.setAdapter(new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
                new String[]{"time", "desc"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    // yyyyMMddHHmmss as "HH:mm" for the 24-hour form, else Config's 12-hour form
    private String formatTime(String time) {
        // Characters 8–10 of yyyyMMddHHmmss are the hour and 10–12 the minutes, so a time ending
        // in 143000 becomes "14:30".
        if (Config.hourFormat.equals("24")) {
            return time.substring(8, 10) + ":" + time.substring(10, 12);
        }
        return Config.formatCompactTo12h(time);
    }

    /**
     * Opens the player as ChannelAdapter does for TV, with the channel's category as the list the
     * player steps through.
     */
    private void playChannel(int position) {
        // Collects the channels sharing the clicked channel's category_id. This is the list the
        // player is given to step through.
        HashMap<String, String> channel = channelMaps.get(position);
        ArrayList<HashMap<String, String>> categoryChannels = new ArrayList<>();
        for (HashMap<String, String> map : channelMaps) {
            if (map.get("category_id").equals(channel.get("category_id"))) {
                categoryChannels.add(map);
            }
        }
        // There is no break, so if a category id appeared twice, the last match would set the
        // shared Config fields.
        for (int i = 0; i < categoryMaps.size(); i++) {
            if (categoryMaps.get(i).get("category_id").equals(channel.get("category_id"))) {
                Config.selectedCategoryPosition = i;
                Config.selectedCategoryName = categoryMaps.get(i).get("category_name");
            }
        }
        Config.section = "TV";
        Intent intent = new Intent(context, PlayStreamActivity.class);
        // An empty direct_source means the stream comes from the account's server. Otherwise the
        // direct URL is used as given.
        if (channel.get("direct_source").equals("")) {
            // <server>/live/<username>/<password>/<stream_id>.<format>, from the encrypted values
            // the home screen put in Config.serverUrl, Config.userName and Config.password
            String STREAM_BASE_URL = Encrypt.decrypt(Config.serverUrl) + "/live/" + Encrypt.decrypt(Config.userName)
                    + "/" + Encrypt.decrypt(Config.password) + "/";
            // The file extension comes from the streamFormat preference.
            intent.putExtra("streamurl", STREAM_BASE_URL + channel.get("stream_id") + "." + prefs.getString("streamFormat", null));
        } else {
            intent.putExtra("streamurl", channel.get("direct_source"));
        }
        intent.putExtra("name", channel.get("name"));
        intent.putExtra("stream_id", channel.get("stream_id"));
        // indexOf finds the clicked channel, because categoryChannels holds the same map objects.
        // The position is sent as text.
        intent.putExtra("position", String.valueOf(categoryChannels.indexOf(channel)));
        // Each map becomes a JSON object, and the array is passed as a string extra.
        intent.putExtra("c_array_filtered", new JSONArray(categoryChannels).toString());
        intent.putExtra("category_list", new JSONArray(categoryMaps).toString());
        startActivity(intent);
    }

    /**
     * Reads the live categories and their channels from the store and every programme of
     * epg.xml, when the updates have saved one.
     */
    private class GuideLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Both lists are rebuilt from scratch on every load, replacing what the UI bound
            // before. onPostExecute binds the new ones.
            categoryMaps = new ArrayList<>();
            channelMaps = new ArrayList<>();
            for (Category category : categoryStore.getLiveCategories()) {
                HashMap<String, String> categoryMap = new HashMap<>();
                categoryMap.put("category_id", category.getCategoryId());
                categoryMap.put("category_name", category.getCategoryName());
                categoryMaps.add(categoryMap);
                // Channels are appended category by category, so channelMaps follows the order
                // getLiveCategories returns.
                for (ChannelItem item : categoryStore.getStreams("all", category.getCategoryId(), "ASC")) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("name", item.getName());
                    map.put("stream_id", item.getStreamId());
                    map.put("epg_channel_id", item.getEpgChannelId());
                    map.put("category_id", item.getCategoryId());
                    map.put("direct_source", item.getDirectSource());
                    channelMaps.add(map);
                }
            }

            programmes = new ArrayList<>();
            // The file sits under the app data directory named by Config.bundleIdKey.
            File epgFile = new File("/data/data/" + Config.bundleIdKey + "/epg.xml");
            epgDownloaded = epgFile.exists();
            // Without the file, programmes stays empty, and onPostExecute shows the message.
            if (!epgDownloaded) {
                return null;
            }
            try {
                FileInputStream input = new FileInputStream(epgFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(input, null);
                // These values carry from a programme's start tag to its end tag. title and
                // description are reset at each start, so a programme without them gets "" and not
                // the previous programme's text.
                String channel = null, start = null, stop = null, title = "", description = "";
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("programme")) {
                            // XMLTV times are "yyyyMMddHHmmss +zzzz"; the zone is left to the time shift.
                            channel = parser.getAttributeValue(null, "channel");
                            // The first 14 characters keep yyyyMMddHHmmss and cut off the zone
                            // part.
                            start = parser.getAttributeValue(null, "start").substring(0, 14);
                            stop = parser.getAttributeValue(null, "stop").substring(0, 14);
                            title = "";
                            description = "";
                        } else if (parser.getName().equals("title")) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag.
                            title = parser.nextText();
                        } else if (parser.getName().equals("desc")) {
                            description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                        // The programme is added at its closing tag, once its nested title and
                        // desc have been read.
                        programmes.add(new EpgProgramme(channel, start, stop, title, description));
                    }
                    event = parser.next();
                }
                // On a parse or read error, the loop stops; programmes keeps what was read before
                // the error, and the error is logged.
                input.close();
            } catch (XmlPullParserException | IOException e) {
                Log.d("XCIPTV_TAG", "EPGActivity epg.xml -" + e.toString());
                AppUtils.appendLog("EPGActivity epg.xml -" + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The message is visible only when no epg.xml was found.
            messageText.setVisibility(epgDownloaded ? View.GONE : View.VISIBLE);
            channelListView.setAdapter(new SimpleAdapter(context, channelMaps, android.R.layout.simple_list_item_1,
                    new String[]{"name"}, new int[]{android.R.id.text1}));
            // Shows the first channel's guide without waiting for a selection. This is skipped for
            // an empty list, where get(0) would throw.
            if (channelMaps.size() > 0) {
                showProgrammes(0);
            }
        }
    }
}
