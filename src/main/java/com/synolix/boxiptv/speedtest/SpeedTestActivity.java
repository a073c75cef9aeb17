/*
 * Measures download speed from the first live channel it finds. onCreate builds the screen and
 * starts SpeedTestTask. The task shows a running message, then in the background picks a stream id
 * from the stored categories, builds the live URL from the decrypted Config credentials and the
 * saved format, and times the read of at most TEST_BYTES. On the UI thread the result becomes
 * either a speed or a failure message.
 */
package com.synolix.boxiptv.speedtest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.synolix.boxiptv.R;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.model.Category;
import com.synolix.boxiptv.model.ChannelItem;
import com.synolix.boxiptv.util.AppUtils;
import com.synolix.boxiptv.util.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Times the download of up to TEST_BYTES of the first live stream of the account's panel and shows
 * the speed in Mbit/s.
 */
public class SpeedTestActivity extends Activity {

    /**
     * The cap on bytes read is 1,048,576, so a continuous live stream still ends the test once
     * this much has arrived.
     */
    private static final int TEST_BYTES = 1024 * 1024;

    /**
     * Held so that the inner task can reach resources and the stores; it refers to the activity
     * itself.
     */
    Context context = this;
    SharedPreferences prefs;
    TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        resultText = findViewById(R.id.txt_speed_result);
        new SpeedTestTask().execute();
    }

    /**
     * Gives the speed as text, or null when there is no channel or nothing could be read.
     */
    private class SpeedTestTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            resultText.setText(context.getString(R.string.speed_test_running));
        }

        @Override
        protected String doInBackground(Void... params) {
            // Categories are walked in the order getLiveCategories returns them, and the first
            // channel of the first non-empty category is used. If every category is empty, the
            // result is null and the failure text is shown.
            CategoryStore categoryStore = new CategoryStore(context);
            String streamId = null;
            for (Category category : categoryStore.getLiveCategories()) {
                ArrayList<ChannelItem> channels = categoryStore.getStreams("all", category.getCategoryId(), "ASC");
                if (channels.size() > 0) {
                    streamId = channels.get(0).getStreamId();
                    break;
                }
            }
            if (streamId == null) {
                return null;
            }
            // <server>/live/<username>/<password>/<stream_id>.<format>, as ChannelAdapter builds it
            String url = Encrypt.decrypt(Config.serverUrl) + "/live/" + Encrypt.decrypt(Config.userName) + "/"
                    + Encrypt.decrypt(Config.password) + "/" + streamId + "." + prefs.getString("streamFormat", null);
            HttpURLConnection connection = null;
            try {
                long startTime = System.currentTimeMillis();
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                InputStream input = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int total = 0;
                int count;
                // Each read asks for at most the bytes still missing, so total never passes
                // TEST_BYTES: after 1,044,480 bytes, for example, only 4,096 more are requested.
                // The loop also stops early when the stream ends.
                while (total < TEST_BYTES && (count = input.read(buffer, 0, Math.min(buffer.length, TEST_BYTES - total))) != -1) {
                    total += count;
                }
                input.close();
                // At least one millisecond, so a tiny download does not divide by zero
                long millis = Math.max(1, System.currentTimeMillis() - startTime);
                // Nothing read counts as a failure rather than a speed of zero.
                if (total == 0) {
                    return null;
                }
                // bits per millisecond / 1000 = Mbit/s
                return String.format("%.2f", total * 8.0 / millis / 1000);
            } catch (Exception e) {
                Log.d("XCIPTV_TAG", "SpeedTestActivity download -" + e.toString());
                AppUtils.appendLog("SpeedTestActivity download -" + e.toString());
                return null;
            } finally {
                // The connection is closed in finally, so it is released after a success, an early
                // return and an exception alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String speed) {
            super.onPostExecute(speed);
            // Null covers every failing case above: no channel, nothing read, or an exception.
            if (speed == null) {
                resultText.setText(context.getString(R.string.speed_test_failed));
            } else {
                resultText.setText(context.getString(R.string.speed_test_result, speed));
            }
        }
    }
}
