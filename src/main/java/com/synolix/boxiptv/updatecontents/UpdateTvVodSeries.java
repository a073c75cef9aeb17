/*
 * Refreshes the locally stored live TV, VOD and series content for the current profile's account.
 * It runs a fixed chain of background tasks, and each one fetches one list, saves it through a
 * store, then starts the next task from its onPostExecute. The order is live streams, category
 * filters, live categories, VOD streams, VOD categories, series, then series categories. Each link
 * starts only after the previous one has posted its result on the UI thread, so the tasks never
 * overlap and can share the json, items and failed fields. A busy flag in Config keeps a second
 * chain from starting, and only a run where failed stays false stores a completion time and closes
 * the screen.
 */
package com.synolix.boxiptv.updatecontents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.boxiptv.R;
import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryFilterStore;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTvVodSeries extends Activity {
    /**
     * The activity itself, used for strings, preferences, the stores and the dialog.
     */
    Context context = this;
    SharedPreferences prefs;
    AccountStore store;
    CategoryStore contentStore;
    CategoryFilterStore filterStore;
    Account account;
    ArrayList<HashMap<String, String>> items;
    ArrayList<HashMap<String, String>> filterItems;
    /**
     * Each task resets this to an empty array and then replaces it with its parsed reply. If a
     * reply does not parse, it stays empty until the next task runs.
     */
    public JSONArray json;
    /**
     * Stays an empty array if the filter reply or its status does not parse. It becomes null if
     * the status parses but the filter field does not.
     */
    JSONArray filterJson;
    TextView tvStatusText;
    TextView vodStatusText;
    TextView seriesStatusText;
    TextView infoText;
    Button cancelButton;
    ProgressBar progressBar;
    /**
     * "no" while the download chain runs, and onBackPressed only acts while it is "yes".
     */
    private String finishAllowed = "yes";
    /** Set by a step whose reply does not parse; the chain then ends without storing its time. */
    private boolean failed = false;
    ArrayList<Object> extras = new ArrayList<Object>();
    /**
     * Month/day/year with a 24-hour time. The same pattern is used for both stored timestamps.
     */
    SimpleDateFormat dateFormat;
    /**
     * Set to the onCreate time here and overwritten just before each timestamp is saved, so the
     * stored values are finish times, not start times.
     */
    private String lastUpdated;
    /**
     * Holds the "status" field of the filter reply.
     */
    private String filterStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tv_vods_series);
        // Both download-time keys live in the preferences file named by Config.bundleIdKey, which
        // FilterTask also reads for the customer and app IDs.
        prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        store = new AccountStore(context);
        contentStore = new CategoryStore(context);
        filterStore = new CategoryFilterStore(context);
        String accountName = Config.profileName;
        // Every request takes its server URL and credentials from this account and decrypts each
        // value at the point of use.
        account = store.getAccount(accountName);
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        lastUpdated = dateFormat.format(new Date());

        tvStatusText = (TextView) findViewById(R.id.txt_tv_status);
        vodStatusText = (TextView) findViewById(R.id.txt_vod_status);
        seriesStatusText = (TextView) findViewById(R.id.txt_series_status);
        infoText = (TextView) findViewById(R.id.txt_info);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The progress bar stays hidden until LiveStreamsTask shows it, and the last link hides it
        // again.
        progressBar.setVisibility(View.GONE);
        // The button stays disabled until the last link enables it as Close, so it cannot end the
        // screen in the middle of a run.
        cancelButton.setEnabled(false);
        cancelButton.setText(context.getString(R.string.xc_please_wait));

        // Config.updateRunning is the busy flag for this chain: 0 means idle and 1 means running.
        // It is set back to 0 only when the last task finishes or when back is pressed while
        // finishAllowed is "yes".
        if (Config.updateRunning == 0) {
            // clear timestamp
            if (prefs.contains("tvvodseries_dl_time")) {
                SharedPreferences.Editor editor = prefs.edit();
                // Removing the old time before clearing content means that a run which fails
                // leaves no earlier completion time behind.
                editor.remove("tvvodseries_dl_time").commit();
                editor.apply();
            }
            //tell we are running background
            Config.updateRunning = 1;
            // From here on, back presses are ignored until SeriesCategoriesTask sets this back to
            // "yes".
            finishAllowed = "no";
            // Starts the first link; every later task is started by the one before it.
            LiveStreamsTask liveStreamsTask = new LiveStreamsTask();
            liveStreamsTask.execute();
        } else {
            // The OK button on this dialog finishes the screen without touching updateRunning, so
            // the running chain keeps its flag.
            showMessageDialog("Another Background Process is running please try again Later.");
        }
        // The button can only be clicked once the chain has ended, and by then the busy flag is
        // already 0.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // While the chain runs, back does nothing, so the tasks always reach the last link with
        // this screen still open.
        if (finishAllowed.equals("yes")) {
            Config.updateRunning = 0;
            finish();
        }
    }

    /**
     * Shows a single-button dialog whose message takes the title view, over a semi-transparent
     * black window background.
     */
    private void showMessageDialog(String message) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        dialog.setView(view);
        // Back cannot close it: the busy flag belongs to the update already running.
        dialog.setCancelable(false);
        TextView txt_title_xd = (TextView) view.findViewById(R.id.txt_title_xd);
        txt_title_xd.setText(message);
        Button button_yes = (Button) view.findViewById(R.id.button_yes);
        button_yes.setText(context.getString(R.string.xc_ok));
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closing the dialog also closes the activity, because this screen has nothing to
                // do while another chain holds the flag.
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Last link of the chain. When it finishes, the busy flag is cleared; unless a step failed, the
     * completion time is stored and the activity closes.
     */
    private class SeriesCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText(context.getString(R.string.xc_now_updating_series));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Clears the shared fields left over from SeriesTask before this request fills them.
            items = new ArrayList<HashMap<String, String>>();
            json = new JSONArray();
            String url;
            // Any value of seriesServerUrl other than "no" is used as the base URL for the series
            // requests in place of the account's server URL.
            if (Config.seriesServerUrl.equals("no"))
                url = Encrypt.decrypt(account.getServerUrl());
            else
                url = Config.seriesServerUrl;
            // For a base B, this builds
            // B/player_api.php?username=U&password=P&action=get_series_categories, where U and P
            // are the decrypted credentials.
            url = url + "/player_api.php?username=" + Encrypt.decrypt(account.getUsername())
                    + "&password=" + Encrypt.decrypt(account.getPassword())
                    + "&action=get_series_categories";
            Log.d("XCIPTV_TAG", "Requesting get_series_categories");
            HttpFetcher httpFetcher = new HttpFetcher();
            String results = httpFetcher.fetch(url);
            // A reply that does not parse as a JSON array saves nothing and marks the run failed.
            try {
                json = new JSONArray(results);
                contentStore.saveSeriesCategories(json);
            } catch (JSONException je) {
                je.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // This runs whether or not any step failed, so the progress bar, Close button and busy
            // flag are reset in both outcomes.
            progressBar.setVisibility(View.GONE);
            seriesStatusText.setText(context.getString(R.string.xc_completed) + "!");
            infoText.setText(context.getString(R.string.xc_all_content_updated));
            cancelButton.setText("Close");
            cancelButton.setEnabled(true);
            finishAllowed = "yes";
            // Clearing the flag before the failure check lets a new run start even after a failed
            // one.
            Config.updateRunning = 0;
            if (failed) {
                // No time is stored, and the screen stays open until Close.
                infoText.setText("Update failed. Please try again later.");
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            // The stored value is when the chain completed.
            lastUpdated = dateFormat.format(new Date());
            editor.putString("tvvodseries_dl_time", lastUpdated);
            editor.apply();
            editor.commit();
            // Closes the screen only on success; a failed run waits for Close or back.
            finish();
        }
    }

    /**
     * Sixth link. It requests the full series list from the same base URL choice as
     * SeriesCategoriesTask.
     */
    private class SeriesTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            seriesStatusText.setText(context.getString(R.string.xc_updating));
            infoText.setText(context.getString(R.string.xc_now_updating_series));
        }

        @Override
        protected Long doInBackground(Void... params) {
            items = new ArrayList<HashMap<String, String>>();
            json = new JSONArray();
            String url;
            if (Config.seriesServerUrl.equals("no"))
                url = Encrypt.decrypt(account.getServerUrl());
            else
                url = Config.seriesServerUrl;
            url = url + "/player_api.php?username=" + Encrypt.decrypt(account.getUsername())
                    + "&password=" + Encrypt.decrypt(account.getPassword())
                    + "&action=get_series";
            Log.d("XCIPTV_TAG", "Requesting get_series");
            HttpFetcher httpFetcher = new HttpFetcher();
            String results = httpFetcher.fetch(url);
            try {
                json = new JSONArray(results);
                // Only reached when the reply parsed as an array; otherwise failed is set and
                // nothing is saved for series.
                contentStore.saveSeries(json);
            } catch (JSONException je) {
                je.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "-----Completed - All Series Categoires added to Local Databse");
            // The next link starts even if this step failed. Every request is therefore attempted,
            // and only the last link reads failed.
            SeriesCategoriesTask seriesCategoriesTask = new SeriesCategoriesTask();
            seriesCategoriesTask.execute();
        }

    }

    /**
     * Second link. It fetches category filters from the Config.apiOne service rather than from the
     * account's server.
     */
    private class FilterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            filterItems = new ArrayList<HashMap<String, String>>();
            filterJson = new JSONArray();
            // The query carries the customer and app IDs saved in preferences and Config.md5Hex of
            // the license key. A missing ID is written as the text null.
            String url = Config.apiOne + "ApiIPTV.php?tag=gfilter_n"
                    + "&userid=" + prefs.getString("customerid", null)
                    + "&aid=" + prefs.getString("appid", null)
                    + "&l=" + Config.md5Hex(Config.licenseKey);
            HttpFetcher httpFetcher = new HttpFetcher();
            String results = httpFetcher.fetch(url);
            try {
                JSONObject parent = new JSONObject(results);
                // The reply is an object. Its "filter" field is a string that itself holds a JSON
                // array, which is why it is parsed a second time.
                filterStatus = parent.getString("status");
                filterJson = null;
                filterJson = new JSONArray(parent.getString("filter"));
                filterStore.saveFilters(filterJson);
            } catch (JSONException je) {
                // A parse error here is only logged. failed is not set, so the filters do not
                // decide whether the completion time is stored.
                je.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Stores the time the filter download finished under its own key.
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            lastUpdated = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            // Written every time this task finishes, including when the filter reply did not
            // parse.
            editor.putString("cat_filter_dl_time", lastUpdated);
            editor.apply();
            editor.commit();
            Log.d("XCIPTV_TAG", "-----Completed - Filter Category Download");
            // Live categories are fetched after the filters, so the filters are saved before the
            // categories arrive.
            LiveCategoriesTask liveCategoriesTask = new LiveCategoriesTask();
            liveCategoriesTask.execute();
        }
    }

    /**
     * First link. It always uses the account's own server URL, since live TV has no override in
     * Config.
     */
    public class LiveStreamsTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            tvStatusText.setText(context.getString(R.string.xc_updating));
            // Shown for the whole chain and hidden only in SeriesCategoriesTask.onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
            infoText.setText(context.getString(R.string.xc_now_updating_live_tv));
        }

        @Override
        protected Long doInBackground(Void... params) {
            items = new ArrayList<HashMap<String, String>>();
            json = new JSONArray();
            String url = Encrypt.decrypt(account.getServerUrl())
                    + "/player_api.php?username=" + Encrypt.decrypt(account.getUsername())
                    + "&password=" + Encrypt.decrypt(account.getPassword())
                    + "&action=get_live_streams";
            Log.d("XCIPTV_TAG", "Requesting get_live_streams");
            HttpFetcher httpFetcher = new HttpFetcher();
            String results = httpFetcher.fetch(url);
            try {
                json = new JSONArray(results);
                // The stored categories are cleared once the live streams parse. If a later
                // request fails, the store holds only what was saved up to that point.
                contentStore.clearAll();
                contentStore.saveLiveStreams(json);
            } catch (JSONException je) {
                je.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Shows completed even when the live streams reply did not parse; the failure only
            // appears at the end of the chain.
            tvStatusText.setText(context.getString(R.string.xc_completed) + "!");
            FilterTask filtertask = new FilterTask();
            filtertask.execute();
        }

    }

    /**
     * Third link, which fetches the live categories from the account's server.
     */
    private class LiveCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText(context.getString(R.string.xc_now_updating_live_tv));
        }

        @Override
        protected Void doInBackground(Void... params) {
            items = new ArrayList<HashMap<String, String>>();
            json = new JSONArray();
            String url = Encrypt.decrypt(account.getServerUrl())
                    + "/player_api.php?username=" + Encrypt.decrypt(account.getUsername())
                    + "&password=" + Encrypt.decrypt(account.getPassword())
                    + "&action=get_live_categories";
            Log.d("XCIPTV_TAG", "Requesting get_live_categories");
            HttpFetcher httpFetcher = new HttpFetcher();
            String results = httpFetcher.fetch(url);
            try {
                json = new JSONArray(results);
                // Saved after clearAll in LiveStreamsTask. If the streams reply failed, the clear
                // never ran and these are saved alongside the older entries.
                contentStore.saveLiveCategories(json);
            } catch (JSONException je) {
                je.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d("XCIPTV_TAG", "-----Completed - TV Categories added to Local Databse");
            // Moves on to VOD regardless of failed.
            VodStreamsTask vodStreamsTask = new VodStreamsTask();
            vodStreamsTask.execute();
        }
    }

    /**
     * Fifth link, which uses the same base URL choice as VodStreamsTask.
     */
    private class VodCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText(context.getString(R.string.xc_now_updating_vod));
        }

        @Override
        protected Void doInBackground(Void... params) {
            items = new ArrayList<HashMap<String, String>>();
            json = new JSONArray();
            String url;
            // Any value of vodServerUrl other than "no" is used as the base URL for both VOD
            // requests in place of the account's server URL.
            if (Config.vodServerUrl.equals("no"))
                url = Encrypt.decrypt(account.getServerUrl());
            else
                url = Config.vodServerUrl;
            url = url + "/player_api.php?username=" + Encrypt.decrypt(account.getUsername())
                    + "&password=" + Encrypt.decrypt(account.getPassword())
                    + "&action=get_vod_categories";
            Log.d("XCIPTV_TAG", "Requesting get_vod_categories");
            HttpFetcher httpFetcher = new HttpFetcher();
            String results = httpFetcher.fetch(url);
            try {
                json = new JSONArray(results);
                contentStore.saveVodCategories(json);
            } catch (JSONException je) {
                je.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // execute runs SeriesTask.onPreExecute at once on this thread, so the series status
            // reads updating before the VOD status reads completed.
            SeriesTask seriesTask = new SeriesTask();
            seriesTask.execute();
            vodStatusText.setText(context.getString(R.string.xc_completed) + "!");
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Categoires added to Local Databse");
        }
    }

    /**
     * Fourth link, which fetches the VOD streams before their categories.
     */
    private class VodStreamsTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            vodStatusText.setText(context.getString(R.string.xc_updating));
            infoText.setText(context.getString(R.string.xc_now_updating_vod));
        }

        @Override
        protected Long doInBackground(Void... params) {
            items = new ArrayList<HashMap<String, String>>();
            json = new JSONArray();
            String url;
            if (Config.vodServerUrl.equals("no"))
                url = Encrypt.decrypt(account.getServerUrl());
            else
                url = Config.vodServerUrl;
            url = url + "/player_api.php?username=" + Encrypt.decrypt(account.getUsername())
                    + "&password=" + Encrypt.decrypt(account.getPassword())
                    + "&action=get_vod_streams";
            Log.d("XCIPTV_TAG", "Requesting get_vod_streams");
            HttpFetcher httpFetcher = new HttpFetcher();
            String results = httpFetcher.fetch(url);
            try {
                json = new JSONArray(results);
                // Saves the streams only when the whole reply parses as an array.
                contentStore.saveVodStreams(json);
            } catch (JSONException je) {
                je.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Starts the VOD categories request whatever the outcome of this one.
            VodCategoriesTask vodCategoriesTask = new VodCategoriesTask();
            vodCategoriesTask.execute();
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Streams added to Local Databse");
        }

    }
}
