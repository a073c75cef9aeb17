/*
 * Shows one series' details from the intent extras and loads its episodes from the panel. onCreate
 * fills the text and cover views, then starts EpisodesTask with the series_id. The task fetches
 * get_series_info on a background thread and flattens every season into the episodes list of
 * string maps. onPostExecute then hands that list to an EpisodeAdapter on the static
 * episodeListView, and onResume redraws the rows each time the screen comes back.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.util.AppUtils;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One series: what SeriesAdapter hands on, and the episodes of every season from the panel's
 * get_series_info in the static list EpisodeAdapter installs its click listener on.
 */
public class SeriesActivity extends Activity {

    /**
     * Being static, it is reassigned by every new SeriesActivity and refers to the most recently
     * created one's list.
     */
    public static ListView episodeListView;

    Context context = this;
    /**
     * Filled only by EpisodesTask in the background and read on the UI thread once the task
     * finishes. Each map holds id, title, episode_num, season, container_extension and
     * direct_source as strings.
     */
    ArrayList<HashMap<String, String>> episodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);

        Bundle bundle = getIntent().getExtras();
        ImageView coverView = (ImageView) findViewById(R.id.img_series_cover);
        ((TextView) findViewById(R.id.txt_series_name)).setText(bundle.getString("name"));
        ((TextView) findViewById(R.id.txt_series_desc)).setText(bundle.getString("program_desc"));
        ((TextView) findViewById(R.id.txt_series_plot)).setText(bundle.getString("plot"));
        ((TextView) findViewById(R.id.txt_series_cast)).setText(getString(R.string.media_cast) + ": " + bundle.getString("cast") + "  " + getString(R.string.media_director) + ": " + bundle.getString("director"));
        episodeListView = (ListView) findViewById(R.id.list_episodes);

        // An empty cover shows the logo, as in SeriesAdapter.
        String cover = bundle.getString("cover");
        if (cover.equals("")) {
            Picasso.get().load(R.drawable.logo).into(coverView);
        } else {
            Picasso.get().load(cover).placeholder(R.drawable.logo).error(R.drawable.logo).into(coverView);
        }

        // The series_id extra reaches doInBackground as seriesId[0].
        new EpisodesTask().execute(bundle.getString("series_id"));
    }

    /** Back from the player, the rows are drawn again so that a played episode shows its mark. */
    @Override
    protected void onResume() {
        super.onResume();
        // Before the task has set an adapter, this has no rows to redraw.
        episodeListView.invalidateViews();
    }

    /**
     * The panel keys "episodes" by season number; a series without episodes sends an empty
     * object or an empty array, which leaves the list empty.
     */
    private class EpisodesTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... seriesId) {
            // Server and credentials are kept encrypted in Config and are decrypted for each
            // request.
            String requestUrl = Encrypt.decrypt(Config.serverUrl) + "/player_api.php?username=" + Encrypt.decrypt(Config.userName) + "&password=" + Encrypt.decrypt(Config.password) + "&action=get_series_info&series_id=" + seriesId[0];
            String jsonStr = new HttpFetcher().fetch(requestUrl);
            try {
                // optJSONObject returns null both when the key is absent and when it holds an
                // array, so the empty-array case ends here with no episodes.
                JSONObject seasons = new JSONObject(jsonStr).optJSONObject("episodes");
                if (seasons == null) {
                    return null;
                }
                Iterator<String> keys = seasons.keys();
                while (keys.hasNext()) {
                    // Each key is a season number, for example "1" mapping to an array of
                    // episodes. Episodes are appended season after season, in the order the
                    // object's keys are iterated.
                    JSONArray season = seasons.getJSONArray(keys.next());
                    for (int i = 0; i < season.length(); i++) {
                        JSONObject e = season.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        // optString yields "" for a missing field, so every map has all six keys.
                        map.put("id", e.optString("id"));
                        map.put("title", e.optString("title"));
                        map.put("episode_num", e.optString("episode_num"));
                        map.put("season", e.optString("season"));
                        map.put("container_extension", e.optString("container_extension"));
                        map.put("direct_source", e.optString("direct_source"));
                        episodes.add(map);
                    }
                }
            } catch (JSONException e) {
                // A parse failure is only logged. Episodes gathered before it stay in the list, so
                // seasons parsed earlier are still shown.
                AppUtils.appendLog("SeriesActivity get_series_info -" + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A series with no episodes shows txt_no_episodes instead of a blank list.
            episodeListView.setEmptyView(findViewById(R.id.txt_no_episodes));
            episodeListView.setAdapter(new EpisodeAdapter(context, episodes));
            episodeListView.requestFocus();
        }
    }
}
