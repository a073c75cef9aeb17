/*
 * Lists one channel's archived programmes and plays the one the user picks. onCreate reads the
 * channel id, archive length and name from the launching intent and starts ArchiveTask. Off the
 * main thread, that task fetches the channel's listings, keeps those still inside the archive
 * window and builds a timeshift URL for each into programmes. onPostExecute then binds that list
 * to the ListView and wires taps to open PlayStreamActivity with the chosen row and the whole
 * list.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.util.AppUtils;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel's past programmes that the panel keeps (get_simple_data_table, has_archive 1, within
 * tv_archive_duration days). A tap plays the programme's timeshift URL in the player for CATCHUP.
 */
public class CatchupActivity extends Activity {

    Context context = this;
    ListView programmeListView;
    String streamId;
    /**
     * Days back from now that programmes are offered; it arrives as a string extra, so the
     * launcher must pass a number as text.
     */
    int archiveDays;
    /**
     * Filled only in doInBackground and read only after it, in onPostExecute and the click
     * handler; row i of the list view is element i here.
     */
    ArrayList<HashMap<String, String>> programmes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup);

        Bundle bundle = getIntent().getExtras();
        streamId = bundle.getString("stream_id");
        archiveDays = Integer.parseInt(bundle.getString("tv_archive_duration"));
        ((TextView) findViewById(R.id.txt_catchup_name)).setText(bundle.getString("name"));
        programmeListView = (ListView) findViewById(R.id.list_programmes);

        new ArchiveTask().execute();
    }

    private class ArchiveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Config keeps the account credentials encrypted; they are decrypted once here and
            // reused for the request and every stream URL.
            String server = Encrypt.decrypt(Config.serverUrl);
            String user = Encrypt.decrypt(Config.userName);
            String pass = Encrypt.decrypt(Config.password);
            String jsonStr = new HttpFetcher().fetch(server + "/player_api.php?username=" + user + "&password=" + pass + "&action=get_simple_data_table&stream_id=" + streamId);
            // Start of the archive window in Unix seconds; the L suffix keeps days times 86400 in
            // long arithmetic. Example: 3 days gives now minus 259200 seconds.
            long archiveFrom = System.currentTimeMillis() / 1000 - archiveDays * 86400L;
            try {
                JSONArray listings = new JSONObject(jsonStr).getJSONArray("epg_listings");
                for (int i = 0; i < listings.length(); i++) {
                    JSONObject p = listings.getJSONObject(i);
                    long start = Long.parseLong(p.getString("start_timestamp"));
                    long stop = Long.parseLong(p.getString("stop_timestamp"));
                    // A programme is kept only if it is marked archived and began at or after the
                    // window start; one that began earlier is skipped even if it ended inside the
                    // window.
                    if (!p.optString("has_archive").equals("1") || start < archiveFrom) {
                        continue;
                    }
                    // <server>/timeshift/<user>/<pass>/<minutes>/<yyyy-MM-dd:HH-mm>/<stream_id>.ts
                    HashMap<String, String> map = new HashMap<>();
                    map.put("name", Config.decodeBase64(p.getString("title")));
                    map.put("time", Config.formatMonthDay(p.getString("start")) + "  " + Config.formatDateTimeToTime(p.getString("start")) + " - " + Config.formatDateTimeToTime(p.getString("end")));
                    // Duration is in whole minutes and truncated: a 5430-second programme gives
                    // 90.
                    map.put("streamurl", server + "/timeshift/" + user + "/" + pass + "/" + (stop - start) / 60 + "/" + Config.toColonDateFormat(p.getString("start")) + "/" + streamId + ".ts");
                    programmes.add(map);
                }
            } catch (JSONException e) {
                // A parse failure keeps the rows collected before it; if there are none, the list
                // shows the empty view.
                AppUtils.appendLog("CatchupActivity get_simple_data_table -" + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The empty view is set before the adapter, so an empty programmes list shows the
            // no-archive text.
            programmeListView.setEmptyView(findViewById(R.id.txt_no_archive));
            programmeListView.setAdapter(new SimpleAdapter(context, programmes, android.R.layout.simple_list_item_2,
                    new String[]{"name", "time"}, new int[]{android.R.id.text1, android.R.id.text2}));
            programmeListView.requestFocus();
            programmeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(context, PlayStreamActivity.class);
                    intent.putExtra("name", programmes.get(i).get("name"));
                    intent.putExtra("streamurl", programmes.get(i).get("streamurl"));
                    intent.putExtra("stream_id", streamId);
                    // The player also gets every row serialized as a JSON array of objects holding
                    // name, time and streamurl.
                    intent.putExtra("position", String.valueOf(i));
                    intent.putExtra("c_array", new JSONArray(programmes).toString());
                    startActivity(intent);
                }
            });
        }
    }
}
