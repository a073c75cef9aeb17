/*
 * Shows a film's rating, genre, duration and plot, and plays it on request. onCreate sets the name
 * from the intent, wires the play button and starts MovieInfoTask. That task queries get_vod_info
 * off the main thread and fills the details and plot fields, and its onPostExecute shows them and
 * focuses the button.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.util.AppUtils;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A film's details from the panel's get_vod_info, and a button that plays it. VodAdapter hands
 * name, stream_id, streamurl and position; the player gets them back with program_desc.
 */
public class MovieInfoActivity extends Activity {

    Context context = this;
    TextView nameView, detailsView, plotView;
    Button playButton;
    /**
     * Both start empty, so a failed lookup shows blank text and the player gets an empty
     * description.
     */
    String details = "";
    String plot = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_info);

        nameView = (TextView) findViewById(R.id.txt_movie_name);
        detailsView = (TextView) findViewById(R.id.txt_movie_details);
        plotView = (TextView) findViewById(R.id.txt_movie_plot);
        playButton = (Button) findViewById(R.id.btn_movie_play);
        nameView.setText(getIntent().getStringExtra("name"));

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlayStreamActivity.class);
                // Every extra this screen received is copied before program_desc is added.
                intent.putExtras(getIntent());
                // details is read at tap time, so a tap before the lookup ends sends an empty
                // string.
                intent.putExtra("program_desc", details);
                startActivity(intent);
            }
        });

        new MovieInfoTask().execute();
    }

    /**
     * A film the panel does not know (no answer, 404, no info object) leaves the details empty.
     */
    private class MovieInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The film id is the stream_id extra passed in.
            String requestUrl = Encrypt.decrypt(Config.serverUrl) + "/player_api.php?username=" + Encrypt.decrypt(Config.userName) + "&password=" + Encrypt.decrypt(Config.password) + "&action=get_vod_info&vod_id=" + getIntent().getStringExtra("stream_id");
            String jsonStr = new HttpFetcher().fetch(requestUrl);
            try {
                // optJSONObject returns null when info is missing or is not an object.
                JSONObject info = new JSONObject(jsonStr).optJSONObject("info");
                if (info != null) {
                    plot = info.optString("plot");
                    // optString gives an empty string for a missing key, so each label still
                    // appears with nothing after it.
                    details = getString(R.string.xc_rating) + ": " + info.optString("rating") + "  " + getString(R.string.xc_genre) + ": " + info.optString("genre") + "  " + getString(R.string.media_duration) + ": " + info.optString("duration");
                }
            } catch (JSONException e) {
                AppUtils.appendLog("MovieInfoActivity get_vod_info -" + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            detailsView.setText(details);
            plotView.setText(plot);
            // Focus moves to the play button once the details are shown.
            playButton.requestFocus();
        }
    }
}
