/*
 * Refreshes all content for the stored account on one Android screen. A chain of AsyncTasks
 * downloads, in order, live streams, a category filter list, live categories, VOD streams and
 * categories, and series and series categories, saving each parsed JSON array through
 * CategoryStore or CategoryFilterStore. It then streams the xmltv guide into epg.xml. Each task's
 * onPostExecute starts the next one, so the steps never overlap and they share the activity's
 * fields, chiefly failed and cancelable. onCreate starts the chain only when the static
 * Config.updateRunning guard is 0, and completion times go to SharedPreferences only when no step
 * set failed.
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
import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.model.Category;
import com.synolix.boxiptv.model.ChannelItem;
import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryFilterStore;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.epg.model.EpgProgramme;
import com.synolix.boxiptv.util.AppUtils;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sequence: (1) LiveStreamTask -> (2) FilterCategoryTask -> (3) LiveCategoryTask -> (4) VodStreamTask -> (5) VodCategoryTask -> (6) SeriesTask -> (7) SeriesCategoryTask -> (8) EpgTask
 */
public class UpdateContents extends Activity {
    /**
     * App-private preferences named after Config.bundleIdKey; they hold the *_dl_time values and
     * the customerid and appid that the filter request reads.
     */
    SharedPreferences prefs;
    /**
     * Field initializer, so context is the activity itself; it is used for string lookups,
     * preferences and the dialog.
     */
    Context context = this;
    Button cancelButton;
    /**
     * One status line per content group, plus infoView, which names the step now running.
     */
    TextView tvStatusView, vodStatusView, seriesStatusView, epgStatusView, infoView;
    ProgressBar progressBar;
    //Classes
    AccountStore accountStore;
    /**
     * Receives the live, VOD and series streams and categories parsed by the tasks below.
     */
    CategoryStore contentStore;
    CategoryFilterStore filterStore;
    Account account;
    SimpleDateFormat dateFormat;
    ArrayList<HashMap<String, String>> tempList, filterList;
    /**
     * Each fetch first resets its array to an empty one, so a reply that fails to parse leaves it
     * empty rather than holding the previous run's data.
     */
    public JSONArray liveStreams, liveCategories, vodStreams, vodCategories, seriesList, seriesCategories ;
    JSONArray filterJson, epgData, epgTemp;
    /**
     * filterStatus keeps the status string of the filter reply; lastUpdate keeps the last
     * formatted completion time.
     */
    private String lastUpdate, filterStatus;
    /**
     * Compared with equals("yes") in onBackPressed, so any other value, such as the "no" set in
     * onCreate, makes back presses do nothing.
     */
    private String cancelable = "yes";
    /** Set by a step whose download fails; the update then ends without recording its times. */
    private boolean failed = false;
    /**
     * Assigned only when the series steps finish, in the same main-thread call that sets
     * cancelable to "yes", so onBackPressed never sees "yes" while this is still null during a
     * normal run.
     */
    EpgTask epgTask = null;
    List<EpgProgramme> epgProgrammes = new ArrayList<>();
    List<EpgProgramme> epgProgrammesTemp = new ArrayList<>();
    ArrayList<Category> categoryItems = new ArrayList<>();
    ArrayList<ChannelItem> channelItems = new ArrayList<>();
    List<String> pendingNames = new ArrayList<>();
    String serverUrl = "";
    ArrayList<Object> pendingObjects = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_contents);
        prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        accountStore = new AccountStore(context);
        contentStore = new CategoryStore(context);
        filterStore = new CategoryFilterStore(context);
        // The account is the one stored under Config.profileName. Its server, username and password
        // are kept encrypted and decrypted for each request URL.
        account = accountStore.getAccount(Config.profileName);
        tvStatusView = findViewById(R.id.txt_tv_status);
        vodStatusView = findViewById(R.id.txt_vod_status);
        seriesStatusView = findViewById(R.id.txt_series_status);
        epgStatusView = findViewById(R.id.txt_epg_status);
        infoView = findViewById(R.id.txt_info);
        cancelButton = findViewById(R.id.btn_cancel);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        cancelable = "no";
        cancelButton.setEnabled(false);
        cancelButton.setText(context.getString(R.string.xc_please_wait));
        // Config.updateRunning is a static guard so only one update runs at a time: 0 means idle, 1
        // means running. It is set back to 0 only in onEpgFinished and in onBackPressed, so an
        // update still running blocks new ones.
        if (Config.updateRunning == 0) {
            // Both times are removed before any download, so a run that fails or is cancelled
            // before its recording points leaves neither key present.
            SharedPreferences.Editor editor = prefs.edit();
            // remove(...).commit() writes each removal synchronously at once; the apply() after
            // them has no further change to write.
            if (prefs.contains("tvvodseries_dl_time")){
                editor.remove("tvvodseries_dl_time").commit();
            }
            if (prefs.contains("epg_dl_time")){
                editor.remove("epg_dl_time").commit();
            }
            editor.apply();
            //mark an update as running
            Config.updateRunning = 1;
            // The guard is set before the first task starts, so a second screen opened meanwhile
            // takes the else branch.
            new LiveStreamTask().execute(new Void[0]); //Start to populate database - Type Live STreams.
        } else {
            //another update is already running.
            showMessageDialog(context.getString(R.string.xc_another_process_running));
        }
        // The button stays disabled as "please wait" until onEpgFinished turns it into an enabled
        // Close. It only finishes the screen and does not stop a running task.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateContents.this.finish();
            }
        });
    }
    /**
     * Each step starts the next one from its onPostExecute on the main thread, so the downloads
     * run strictly one after another. A failed fetch or bad JSON marks the update failed and the
     * chain still moves on.
     */
    public class LiveStreamTask extends AsyncTask{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusView.setText(context.getString(R.string.xc_updating));
            progressBar.setVisibility(View.VISIBLE);
            infoView.setText(context.getString(R.string.xc_now_updating_live_tv));
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchLiveStreams((Void[])objects);
        }
        @Override
        protected void onPostExecute(Object result) {
            // fetchLiveStreams always returns null, so result is null; casting null to Long does
            // not throw.
            onLiveStreamsDone((Long) result);
        }
        /**
         * Runs on the background thread and builds the request from the decrypted server, username
         * and password with action=get_live_streams.
         */
        protected Long fetchLiveStreams(Void... voids) {
            tempList = new ArrayList<>();
            liveStreams = new JSONArray();
            String fetchLink = Encrypt.decrypt(account.getServerUrl()) +
                    "/player_api.php?username="+ Encrypt.decrypt(account.getUsername()) +
                    "&password="+ Encrypt.decrypt(account.getPassword()) +
                    "&action=get_live_streams";
            // The regex masks the password up to the next '&', for example
            // "...&password=abc&action=get_live_streams" becomes
            // "...&password=****&action=get_live_streams".
            Log.d("XCIPTV_TAG", fetchLink.replaceAll("password=[^&]*", "password=****")); //for console.
            HttpFetcher httpFetcher = new HttpFetcher();
            // A reply that is not a JSON array makes the constructor below throw JSONException,
            // which marks the update failed.
            String json = httpFetcher.fetch(fetchLink);
            try {
                liveStreams = new JSONArray(json);
                // The old streams and categories are cleared once the reply parses, so a failed
                // live fetch keeps them.
                contentStore.clearLiveStreams();
                contentStore.clearLiveCategories();
                contentStore.saveLiveStreams(liveStreams);//Save live streams
            }catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        protected void onLiveStreamsDone(Long result) {
            // The base onPostExecute does nothing. Starting the filter task here keeps the steps
            // sequential, because this runs on the main thread after the background work ends.
            super.onPostExecute(result);
            tvStatusView.setText(context.getString(R.string.xc_completed) + "!");
            //Run Filter here.
            new FilterCategoryTask().execute(new Void[0]);//Start Filter Request.
        }
    }//End Class
    private class FilterCategoryTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchFilterCategories((Void[]) objects);
        }
        @Override
        protected void onPostExecute(Object result) {
            onFilterCategoriesDone((Void) result);
        }
        /**
         * This request goes to Config.apiOne, not the account server. A missing customerid or
         * appid is concatenated as the text "null", and l carries the MD5 hex of
         * Config.licenseKey.
         */
        protected Void fetchFilterCategories(Void... voids) {
            filterList = new ArrayList<>();
            filterJson = new JSONArray();
            String url = Config.apiOne + "ApiIPTV.php?tag=gfilter_n&userid=" +
                    prefs.getString("customerid",null) +
                    "&aid=" + prefs.getString("appid",null) +
                    "&l=" + Config.md5Hex(Config.licenseKey);
            Log.d("XCIPTV_TAG", url);
            HttpFetcher httpFetcher = new HttpFetcher();
            String json = httpFetcher.fetch(url);
            try {
                // The reply must be an object with status and filter. getString returns the text
                // of filter whether it is a nested array or a string holding one, and the
                // JSONArray constructor then parses that text.
                JSONObject jsonObj = new JSONObject(json);
                filterStatus = jsonObj.getString("status");
                filterJson = null;
                filterJson = new JSONArray(jsonObj.getString("filter"));
                filterStore.saveFilters(filterJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onFilterCategoriesDone(Void result) {
            super.onPostExecute(result);
            // Month/day/year with a 24-hour clock. The same pattern is used for every *_dl_time
            // value.
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            lastUpdate = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            // Written whether or not the filter reply parsed.
            editor.putString("cat_filter_dl_time", lastUpdate);
            editor.apply();
            // commit() blocks the main thread until the value is on disk; apply() has already
            // queued the same change.
            editor.commit();//save the data immediately
            Log.d("XCIPTV_TAG", "-----Completed - Filter Category Download");
            new LiveCategoryTask().execute(new Void[0]);
        }
    }
    private class LiveCategoryTask extends AsyncTask{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoView.setText(context.getString(R.string.xc_now_updating_live_tv));
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchLiveCategories((Void[])objects);
        }
        @Override
        protected void onPostExecute(Object result) {
            onLiveCategoriesDone((Void) result);
        }
        /**
         * Live categories are not cleared here. Their only clear in this document happens in
         * fetchLiveStreams, and only after that reply parses.
         */
        protected Void fetchLiveCategories(Void... params) {
            tempList = new ArrayList<>();
            liveCategories = new JSONArray();
            String fetchLink = Encrypt.decrypt(account.getServerUrl()) +
                    "/player_api.php?username="+ Encrypt.decrypt(account.getUsername()) +
                    "&password="+ Encrypt.decrypt(account.getPassword()) +
                    "&action=get_live_categories";
            Log.d("XCIPTV_TAG", fetchLink.replaceAll("password=[^&]*", "password=****")); //for console.
            HttpFetcher httpFetcher = new HttpFetcher();
            String json = httpFetcher.fetch(fetchLink);
            try {
                liveCategories = new JSONArray(json);
                contentStore.saveLiveCategories(liveCategories);   //Save live categories
            }catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }
        protected void onLiveCategoriesDone(Void result) {
            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "-----Completed - TV Categories added to Local Databse");
            new VodStreamTask().execute(new Void[0]); //Next task: VOD streams.
        }
    }//End Class.
    private class VodStreamTask extends AsyncTask{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            vodStatusView.setText(context.getString(R.string.xc_updating));
            infoView.setText(context.getString(R.string.xc_now_updating_vod));
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchVodStreams((Void[])objects);
        }
        @Override
        protected void onPostExecute(Object result) {
            onVodStreamsDone((Long) result);
        }
        /**
         * Same pattern as the live stream fetch, with action=get_vod_streams and the VOD base URL
         * rule below.
         */
        protected Long fetchVodStreams(Void... voids) {
            tempList = new ArrayList<>();
            vodStreams = new JSONArray();
            // Any Config.vodServerUrl value other than "no" is used as the base URL instead
            // of the account server. This applies to the VOD requests only.
            String fetchLink = ((!Config.vodServerUrl.equals("no"))? Config.vodServerUrl : Encrypt.decrypt(account.getServerUrl())) +
                    "/player_api.php?username="+ Encrypt.decrypt(account.getUsername()) +
                    "&password="+ Encrypt.decrypt(account.getPassword()) +
                    "&action=get_vod_streams";
            Log.d("XCIPTV_TAG", fetchLink.replaceAll("password=[^&]*", "password=****")); //for console.
            HttpFetcher httpFetcher = new HttpFetcher();
            String json = httpFetcher.fetch(fetchLink);
            try {
                vodStreams = new JSONArray(json);
                contentStore.saveVodStreams(vodStreams); //Save VOD streams
            }catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        protected void onVodStreamsDone(Long result) {
            super.onPostExecute(result);
            // execute() only queues the background work, so logging after it does not change the
            // order of the steps.
            new VodCategoryTask().execute(new Void[0]); //Start new Task
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Streams added to Local Databse");
        }
    }//End Class
    private class VodCategoryTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoView.setText(context.getString(R.string.xc_now_updating_vod));
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchVodCategories((Void[])objects);
        }
        @Override
        protected void onPostExecute(Object result) {
            onVodCategoriesDone((Void) result);
        }
        protected Void fetchVodCategories(Void... voids) {
            tempList = new ArrayList<>();
            vodCategories = new JSONArray();
            // Same base URL choice as the VOD stream step, so both VOD requests always go to one
            // server.
            String fetchLink = ((!Config.vodServerUrl.equals("no"))? Config.vodServerUrl : Encrypt.decrypt(account.getServerUrl())) +
                    "/player_api.php?username="+ Encrypt.decrypt(account.getUsername()) +
                    "&password="+ Encrypt.decrypt(account.getPassword()) +
                    "&action=get_vod_categories";
            Log.d("XCIPTV_TAG", fetchLink.replaceAll("password=[^&]*", "password=****")); //for console.
            HttpFetcher httpFetcher = new HttpFetcher();
            String json = httpFetcher.fetch(fetchLink);
            try {
                vodCategories = new JSONArray(json);
                contentStore.saveVodCategories(vodCategories);     //Save VOD categories
            }catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }
        protected void onVodCategoriesDone(Void result) {
            super.onPostExecute(result);
            // execute() runs SeriesTask.onPreExecute immediately on this thread, so the series
            // status and info text change before the VOD status reads completed; the calls touch
            // different views.
            new SeriesTask().execute(new Void[0]); //Start new Task
            vodStatusView.setText(context.getString(R.string.xc_completed) + "!");
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Categoires added to Local Databse");
        }
    }//End Class
    private class SeriesTask extends AsyncTask{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            seriesStatusView.setText(context.getString(R.string.xc_updating));
            infoView.setText(context.getString(R.string.xc_now_updating_series));
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchSeries((Void[])objects);
        }
        @Override
        protected void onPostExecute(Object result) {
            onSeriesDone((Long) result);
        }
        /**
         * Same pattern as the other fetches, with action=get_series and the series base URL rule
         * below.
         */
        protected Long fetchSeries(Void... voids) {
            tempList = new ArrayList<>();
            seriesList = new JSONArray();
            // Any Config.seriesServerUrl value other than "no" is used as the base URL for the series
            // requests. Live TV and the EPG always use the decrypted account server.
            String fetchLink = ((!Config.seriesServerUrl.equals("no"))? Config.seriesServerUrl : Encrypt.decrypt(account.getServerUrl())) +
                    "/player_api.php?username="+ Encrypt.decrypt(account.getUsername()) +
                    "&password="+ Encrypt.decrypt(account.getPassword()) +
                    "&action=get_series";
            Log.d("XCIPTV_TAG", fetchLink.replaceAll("password=[^&]*", "password=****"));  //for console.
            HttpFetcher httpFetcher = new HttpFetcher();
            String json = httpFetcher.fetch(fetchLink);
            try {
                seriesList = new JSONArray(json);
                contentStore.saveSeries(seriesList); //Save series
            }catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        protected void onSeriesDone(Long result) {
            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "-----Completed - All Series Categoires added to Local Databse");
            new SeriesCategoryTask().execute(new Void[0]);//this start another task.
        }
    }//End Class
    private class SeriesCategoryTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoView.setText(context.getString(R.string.xc_now_updating_series));
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchSeriesCategories((Void[])objects);
        }
        @Override
        protected void onPostExecute(Object result) {
            onSeriesCategoriesDone((Void) result);
        }
        protected Void fetchSeriesCategories(Void... voids) {
            tempList = new ArrayList<>();
            seriesCategories = new JSONArray();
            // Same base URL choice as fetchSeries, so both series requests always go to one
            // server.
            String fetchLink = ((!Config.seriesServerUrl.equals("no"))? Config.seriesServerUrl : Encrypt.decrypt(account.getServerUrl())) +
                    "/player_api.php?username="+ Encrypt.decrypt(account.getUsername()) +
                    "&password="+ Encrypt.decrypt(account.getPassword()) +
                    "&action=get_series_categories";
            Log.d("XCIPTV_TAG", fetchLink.replaceAll("password=[^&]*", "password=****")); //for console.
            HttpFetcher httpFetcher = new HttpFetcher();
            String json = httpFetcher.fetch(fetchLink);
            try {
                seriesCategories = new JSONArray(json);
                contentStore.saveSeriesCategories(seriesCategories); //Save series categories
            }catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }
        protected void onSeriesCategoriesDone(Void result) {
            super.onPostExecute(result);
            seriesStatusView.setText(context.getString(R.string.xc_completed) + "!");
            cancelable = "yes"; //back press may now cancel the update and close the screen.
            String lastUpdate;
            // Uses a local formatter and time rather than the fields, with the same pattern as
            // every other *_dl_time value.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            lastUpdate = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            // Writing this time here, unless a step failed, keeps it recorded even if the EPG
            // download is later cancelled. onEpgFinished overwrites it with the later finish time.
            if (!failed) {
                editor.putString("tvvodseries_dl_time",lastUpdate);
            }
            editor.apply();
            editor.commit();
            // Kept in a field so onBackPressed can cancel the guide download.
            epgTask = new EpgTask();
            epgTask.execute(new Void[0]);
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Streams added to Local Databse");
        }
    }//End Class
    private class EpgTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            epgStatusView.setText(context.getString(R.string.xc_updating));
            infoView.setText(context.getString(R.string.xc_now_updating_tv_guide));
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadEpg((Void[])objects);
        }
        @Override
        protected void onPostExecute(Object result) {
            onEpgFinished((Void) result);
        }
        /**
         * Runs on the background thread; the file lands in
         * /data/data/<Config.bundleIdKey>/epg.xml, and the directory is created when it does not
         * exist.
         */
        protected Void downloadEpg(Void... voids) {
            // Downloads the guide in xmltv format to epg.xml.
            epgData = new JSONArray();
            epgTemp = new JSONArray();
            String epgLink = Encrypt.decrypt(account.getServerUrl()) +
                    "/xmltv.php?username=" + Encrypt.decrypt(account.getUsername()) +
                    "&password=" + Encrypt.decrypt(account.getPassword());
            Log.d("XCIPTV_TAG", epgLink.replaceAll("password=[^&]*", "password=****"));
            try {
                URL url = new URL(epgLink);
                // This connection is used only to read the content length. The body is read
                // through a second connection that url.openStream() opens.
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();
                InputStream inputStream = url.openStream();
                File epgPath = new File("/data/data/" + Config.bundleIdKey);
                if(!epgPath.exists()){
                    epgPath.mkdir();
                }
                FileOutputStream outputStream = new FileOutputStream(epgPath + "/epg.xml");
                // The guide is copied in chunks of at most 1024 bytes, and each chunk is written
                // as soon as it is read.
                byte data[] = new byte[1024];
                long total = 0;
                int count, oldCurrent = 0;

                // isCancelled() is checked before every read, so epgTask.cancel(true) from
                // onBackPressed stops the copy after the current chunk at most.
                while (!isCancelled() && (count = inputStream.read(data)) != -1) {
                    total += count;
                    // The cast applies to total before the multiplication; for example, after 1024
                    // of 2048 bytes, current is 1024*100/2048 = 50.
                    int current = (int) total * 100 / fileLength;
                    // Continuing the example, 50 is a multiple of 10 and differs from oldCurrent,
                    // so oldCurrent becomes 50; values such as 47 are skipped.
                    if (current % 10 == 0) { // track progress in 10% steps
                        if (oldCurrent != current) {
                            oldCurrent = current;
                        }
                    }
                    outputStream.write(data, 0, count);
                }

                // Both streams are closed before the cancel check, so deleteCorruptEpg runs on a
                // closed file.
                inputStream.close();
                outputStream.close();
                // Back stopped the download: the partial file goes.
                if (isCancelled()) AppUtils.deleteCorruptEpg();
            }catch (MalformedURLException | FileNotFoundException e) {
                // A failed download removes the partial guide file and marks the update failed,
                // so onEpgFinished records no time.
                AppUtils.deleteCorruptEpg();
                failed = true;
            }catch (IOException ioException){
                AppUtils.deleteCorruptEpg();
                failed = true;
            }
            return null;
        }
        /**
         * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so after a
         * back press this method does not run and onBackPressed alone resets the guard.
         */
        protected void onEpgFinished(Void result) {
            super.onPostExecute(result);
            // The guide status reads completed even when a step failed; infoView is what tells the
            // two outcomes apart.
            epgStatusView.setText(context.getString(R.string.xc_completed) + "!");
            progressBar.setVisibility(View.INVISIBLE);
            if (failed) {
                // No time is recorded, and the screen stays open until Close.
                infoView.setText("Update failed. Please try again later.");
                cancelButton.setText("Close");
                cancelButton.setEnabled(true);
                cancelable = "yes";
                Config.updateRunning = 0;
                return;
            }
            infoView.setText(context.getString(R.string.xc_completed) + "!");
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            lastUpdate = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            // Overwrites the time written after the series steps with this later finish time, so
            // both keys end up holding the same string.
            editor.putString("tvvodseries_dl_time",lastUpdate);
            editor.putString("epg_dl_time",lastUpdate);
            // Written only when the key is absent, so it keeps the time of the first successful
            // guide download.
            if(!prefs.contains("epg_manual_download")){
                editor.putString("epg_manual_download",lastUpdate);
            }
            editor.apply();
            editor.commit();//save the data immediately

            cancelButton.setText("Close");
            cancelButton.setEnabled(true);
            cancelable = "yes";
            Config.updateRunning = 0; //no update running anymore.
            // On success the screen closes by itself, so the Close label set just above matters
            // only while the screen is still visible.
            UpdateContents.this.finish();
            Log.d("XCIPTV_TAG","processPorgrammeData Completed1");
        }
    }//End Class
    /**
     * Ignored while cancelable is "no", which covers every step before the guide download and a
     * start blocked by another update; that blocked screen closes through the dialog instead. Once
     * the guide step runs, this cancels it, clears the guard and closes the screen. Only
     * tvvodseries_dl_time then stays recorded, and only if no earlier step failed.
     */
    @Override
    public void onBackPressed() {
        if(cancelable.equals("yes")){
            epgTask.cancel(true);
            Config.updateRunning = 0; //make sure to reset this value.
            UpdateContents.this.finish();
        }
    }
    /**
     * Shown only when onCreate finds another update running; the dialog uses the single-button
     * layout with the message as its title.
     */
    private void showMessageDialog(String message){
        AlertDialog alertDialog;
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_single_btn,null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        alertDialog = dialog.create();
        // The window background is set before show() to a translucent black behind the inflated
        // layout.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        alertDialog.setView(dialogLayout);
        TextView titleOfDialog = dialogLayout.findViewById(R.id.txt_title_xd);
        titleOfDialog.setText(message);
        // The layout's single button has id button_yes and is relabelled OK. Closing leaves
        // Config.updateRunning alone because the update already running owns it.
        Button okButton = dialogLayout.findViewById(R.id.button_yes);
        okButton.setText(context.getString(R.string.xc_ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Closing the dialog also finishes this screen, because no update was started from
                // it.
                UpdateContents.this.finish();
            }
        });
        alertDialog.show();
    }
}
