/*
 * Scheduled job that refreshes the provider catalogue and EPG in the background. onStartJob hands
 * off to a worker thread, which checks four things: channels exist, Config.updateRunning is free,
 * a first manual EPG download is recorded, and the last EPG download is old enough. It then starts
 * a chain of AsyncTasks: live channels, live categories, VOD streams, VOD categories, series,
 * series categories, then the xmltv EPG file. Each step's onPostExecute starts the next, and the
 * shared failed flag carries any step's error to the end. The last step stamps download times,
 * frees the busy flag and finishes the job through chainParameters.
 */
package com.synolix.boxiptv.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.encryption.Encrypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class EPGJobService extends JobService {

    /**
     * Source of the account whose server URL and credentials every step puts into its request.
     */
    AccountStore storage = new AccountStore(this);
    /**
     * Database every step writes into; its channel count also decides whether a run starts at all.
     */
    CategoryStore channelDb = new CategoryStore(this);
    /**
     * Loaded in runScheduledDownload before any step starts, and all request URLs are built from
     * it.
     */
    Account account;

    /**
     * running is set true in onStartJob and cleared only when nothing launched or when
     * EpgDownloadTask.onPostExecute ends the chain; onStopJob uses it to ask for a reschedule.
     * cancelled is set by onStopJob and read only in runScheduledDownload, before a chain
     * launches.
     */
    boolean running = false, cancelled = false;
    /** Set by a step whose download fails; the chain then records no download time. */
    boolean failed = false;
    /** The job whose chain runs, finished by the chain's last step. */
    JobParameters chainParameters;

    /**
     * Preferences file named by Config.bundleIdKey, set on the worker thread before any step reads
     * it.
     */
    SharedPreferences prefs;
    /**
     * Static scratch state: each catalogue step resets streamList and responseArray and parses its
     * reply into responseArray, and the EPG step resets epgList and epgResults, so they hold only
     * the current step's data.
     */
    static ArrayList<HashMap<String, String>> streamList;
    static JSONArray responseArray, epgResults, epgList;
    /**
     * Pattern MM/dd/yyyy HH:mm:ss, shared by the age check and the stamping steps, so stored
     * stamps parse back with the same pattern.
     */
    SimpleDateFormat dateFormat;
    private String timestamp;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("XCIPTV_TAG", "Schedule Job started");
        running = true;
        startWorker(jobParameters);
        return running;
    }

    private void startWorker(final JobParameters parameters) {

        // onStartJob runs on the main thread, so the database and preference checks move to a new
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runScheduledDownload(parameters);
            }
        }).start();
    }

    private void runScheduledDownload(JobParameters parameters) {

        prefs = getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        account = storage.getAccount(Config.profileName);
        // Saved so the chain's last step can finish this same job.
        chainParameters = parameters;
        // Set once a chain starts; it decides at the end whether this method finishes the job
        // itself.
        boolean launched = false;
        if(channelDb.channelCount()>0)
        {
            // A stop that arrived before this point returns here without calling jobFinished,
            // because onStopJob already called it.
            if(cancelled)
                return;
            // Config.updateRunning acts as a busy flag: 0 means idle. It is set to 1 before a chain
            // starts, and only the EPG step at the end of the chain sets it back to 0.
            if(Config.updateRunning==0)
            {
                // Nothing runs until epg_manual_download is stored; AppUtils.clearSavedData
                // removes that key.
                if (prefs.contains("epg_manual_download"))
                {
                    if(prefs.contains("epg_dl_time"))
                    {
                        // Stays 0 if either time fails to parse, and a gap of 0 skips the
                        // download.
                        int diff = 0;
                        try {
                            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            // The current time is formatted and parsed back, so both dates have
                            // the same whole-second precision as the stored stamp.
                            timestamp = dateFormat.format(new Date());
                            Date currentdate = dateFormat.parse(timestamp);
                            Date lastdate = dateFormat.parse(prefs.getString("epg_dl_time", null));
                            diff = Config.getHoursBetween(lastdate, currentdate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // A gap reported as 4 hours starts the chain, while 3 or less only logs
                        // and skips.
                        if (prefs.contains("epg_dl_time")) {
                            // goto download epg if more than 3hr
                            if(diff>3)
                            {
                                // Claimed before execute, so another run that checks the flag sees
                                // a refresh in progress; EpgDownloadTask frees it.
                                Config.updateRunning = 1;
                                launched = true;
                                new TvChannelsTask().execute();
                            }
                            else
                                Log.d("XCIPTV_TAG", "Skipping EPG Download. EPG Downloaded Less than 6 hrs ago.");
                        }
                        else
                        {
                            Config.updateRunning = 1;
                            launched = true;
                            new TvChannelsTask().execute();
                            Log.d("XCIPTV_TAG", "EPG Downloaded Less than 6 hrs ago but DB not updated.");
                        }
                    }
                    else
                    {
                        // No epg_dl_time stored yet, so the chain starts without an age check.
                        Config.updateRunning = 1;
                        launched = true;
                        new TvChannelsTask().execute();
                    }
                }
                else
                    Log.d("XCIPTV_TAG", "First Manual EPG download not completed...");
            }
            else
                Log.d("XCIPTV_TAG", "Another Porcess is running...");
        }
        else
            Log.d("XCIPTV_TAG", "TV Channels Database is empty...");

        // Reached right after the checks and launch. A launched chain reports the job done from
        // its last step; otherwise the job is done here, without asking for a reschedule.
        if (!launched) {
            running = false;
            jobFinished(parameters, false);
        }
    }

    /**
     * Asks for a reschedule only if runScheduledDownload or the chain it launched had not yet
     * reached its end.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d("XCIPTV_TAG", "Schedule Job cancelled before completion");
        // A chain that has already started keeps running to its end.
        cancelled = true;
        boolean needsReschedule = running;
        jobFinished(jobParameters, needsReschedule);
        return needsReschedule;
    }

    /**
     * Last step: downloads the provider's xmltv file to epg.xml, stamps the download times unless
     * any step failed, frees Config.updateRunning and finishes the job.
     */
    public class EpgDownloadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The stored EPG table is emptied before the download starts, whether or not the
            // download then succeeds.
            channelDb.clearEpg();
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Started");
        }

        @Override
        protected String doInBackground(Void... voids) {

            epgList = new JSONArray();

            epgResults = new JSONArray();

            // xmltv.php always goes to the account's own server, never the VOD or series override.
            String url = Encrypt.decrypt(account.getServerUrl()) + "/xmltv.php?username=" +
                    Encrypt.decrypt(account.getUsername()) + "&password=" + Encrypt.decrypt(account.getPassword());

            // log without the credentials in the query
            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf('?')));
            //save file
            try {
                // The content length comes from this connection; openStream below opens a second
                // connection for the data.
                URL epgUrl = new URL(url);
                //open url connection
                URLConnection connection = epgUrl.openConnection();
                // attempt to download the file
                connection.connect();
                //Get File Length
                int lengthOfFile = connection.getContentLength();
                // input stream to read file
                InputStream input = epgUrl.openStream();

                File folder = new File("/data/data/" + Config.bundleIdKey);
                if(!folder.exists())
                    folder.mkdir();

                // Same folder and file name that AppUtils.deleteCorruptEpg removes; an existing
                // epg.xml is overwritten.
                FileOutputStream output = new FileOutputStream(folder + "/epg.xml");

                // Data is copied in 1024-byte chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];

                long total = 0;
                int count, percent_dl=0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The cast applies to total before the multiply: 512,000 of 1,024,000 bytes
                    // gives 50. percent_dl records each new multiple of 10 reached.
                    int progress = (int) total * 100 / lengthOfFile;
                    if(progress % 10 == 0 && percent_dl != progress)
                    {
                        percent_dl = progress;
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }
                input.close();
                output.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Any IO error marks the whole chain failed, so no download times are stamped.
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }

            // Freed here on the worker thread as soon as the file is written, and again in
            // onPostExecute.
            Config.updateRunning = 0;
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Canceled");
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Completed");

            // epg_dl_time written here is what runScheduledDownload compares against the 3-hour
            // gap. After a failed step none is written, so the next run tries again.
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            timestamp = dateFormat.format(new Date());

            // failed is reset only in TvChannelsTask.onPreExecute, so an error in any of the seven
            // steps keeps all three stamps unwritten.
            SharedPreferences.Editor editor = prefs.edit();
            if (!failed) {
                editor.putString("tvvodseries_dl_time", timestamp);
                editor.putString("epg_dl_time", timestamp);
                editor.putString("epg_dl_to_db_time", timestamp);
            }
            editor.apply();
            editor.commit();

            Log.d("XCIPTV_TAG", "=-=-=-=-=-=Schedule Job finished=-=-=-=-=-=");
            Config.updateRunning = 0;
            // Cleared first, so an onStopJob arriving later does not ask for a reschedule.
            running = false;
            // Uses the parameters saved in runScheduledDownload, since the task has none of its
            // own.
            jobFinished(chainParameters, false);
        }
    }

    /**
     * Sixth step: series categories. It stamps tvvodseries_dl_time unless a step failed, then
     * starts the EPG download.
     */
    public class SeriesCategoriesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... voids) {

            // When Config.seriesServerUrl is anything but "no", it is used as the server base instead
            // of the account URL.
            streamList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            //api site content
            String siteLink = (!Config.seriesServerUrl.equals("no") ? Config.seriesServerUrl : Encrypt.decrypt(account.getServerUrl())) + "/player_api.php?username=" +
                    Encrypt.decrypt(account.getUsername()) + "&password=" + Encrypt.decrypt(account.getPassword()) + "&action=get_series_categories";
            // log without the credentials in the query
            Log.d("XCIPTV_TAG", siteLink.substring(0, siteLink.indexOf('?')));

            HttpFetcher http = new HttpFetcher();
            String result = http.fetch(siteLink);
            try {
                // If the response is not a JSON array, nothing is saved for this step and the
                // chain still moves on, recording no download time at its end.
                responseArray = new JSONArray(result);
                // No clear call is made here before saving, unlike in the stream-list steps.
                channelDb.saveSeriesCategories(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Completed");

            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            timestamp = dateFormat.format(new Date());

            SharedPreferences.Editor editor = prefs.edit();
            if (!failed) {
                editor.putString("tvvodseries_dl_time", timestamp);
            }
            editor.apply();
            editor.commit();

            // Starts the last step whatever failed holds.
            new EpgDownloadTask().execute();
        }
    }

    /**
     * Fifth step: replaces the stored series list with the get_series reply, then starts
     * SeriesCategoriesTask.
     */
    public class SeriesListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Started");
        }

        @Override
        protected String doInBackground(Void... voids) {

            streamList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            //api site content
            String siteLink = (!Config.seriesServerUrl.equals("no") ? Config.seriesServerUrl : Encrypt.decrypt(account.getServerUrl())) + "/player_api.php?username=" +
                    Encrypt.decrypt(account.getUsername()) + "&password=" + Encrypt.decrypt(account.getPassword()) + "&action=get_series";
            // log without the credentials in the query
            Log.d("XCIPTV_TAG", siteLink.substring(0, siteLink.indexOf('?')));

            HttpFetcher http = new HttpFetcher();
            String result = http.fetch(siteLink);
            try {
                responseArray = new JSONArray(result);
                // Cleared only once the reply parses, so a failed fetch keeps the old series.
                channelDb.clearSeries();
                channelDb.saveSeries(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Canceled");
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Completed");
            // Runs even after a failed fetch; only the final stamps depend on failed.
            new SeriesCategoriesTask().execute();
        }
    }

    /**
     * Fourth step: saves the get_vod_categories reply, then starts SeriesListTask.
     */
    public class VodCategoriesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... voids) {

            // When Config.vodServerUrl is anything but "no", it is used as the server base
            // instead of the account URL.
            streamList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            //api site content
            String siteLink = (!Config.vodServerUrl.equals("no") ? Config.vodServerUrl : Encrypt.decrypt(account.getServerUrl())) + "/player_api.php?username=" +
                    Encrypt.decrypt(account.getUsername()) + "&password=" + Encrypt.decrypt(account.getPassword()) + "&action=get_vod_categories";
            // log without the credentials in the query
            Log.d("XCIPTV_TAG", siteLink.substring(0, siteLink.indexOf('?')));

            HttpFetcher http = new HttpFetcher();
            String result = http.fetch(siteLink);
            try {
                responseArray = new JSONArray(result);
                // Saved with no clear call here, unlike VodListTask.
                channelDb.saveVodCategories(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Completed");
            new SeriesListTask().execute();
        }
    }

    /**
     * Third step: replaces the stored VOD streams with the get_vod_streams reply, then starts
     * VodCategoriesTask. Like the other VOD step, it uses Config.vodServerUrl unless that is "no".
     */
    public class VodListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Started");
        }

        @Override
        protected String doInBackground(Void... voids) {

            streamList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            //api site content
            String siteLink = (!Config.vodServerUrl.equals("no") ? Config.vodServerUrl : Encrypt.decrypt(account.getServerUrl())) + "/player_api.php?username=" +
                    Encrypt.decrypt(account.getUsername()) + "&password=" + Encrypt.decrypt(account.getPassword()) + "&action=get_vod_streams";
            // log without the credentials in the query
            Log.d("XCIPTV_TAG", siteLink.substring(0, siteLink.indexOf('?')));

            HttpFetcher http = new HttpFetcher();
            String result = http.fetch(siteLink);
            try {
                responseArray = new JSONArray(result);
                // Cleared only once the reply parses, so a failed fetch keeps the old VOD table.
                channelDb.clearVod();
                channelDb.saveVodStreams(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Canceled");
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Completed");
            new VodCategoriesTask().execute();
        }
    }

    /**
     * Second step: saves live categories from the account's own server, with no override URL, then
     * starts VodListTask.
     */
    public class TvCategoriesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... voids) {

            streamList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            //api site content
            String siteLink = Encrypt.decrypt(account.getServerUrl()) + "/player_api.php?username=" +
                    Encrypt.decrypt(account.getUsername()) + "&password=" + Encrypt.decrypt(account.getPassword()) + "&action=get_live_categories";
            // log without the credentials in the query
            Log.d("XCIPTV_TAG", siteLink.substring(0, siteLink.indexOf('?')));

            HttpFetcher http = new HttpFetcher();
            String result = http.fetch(siteLink);
            try {
                responseArray = new JSONArray(result);
                // No clear call before saving, unlike the channel step.
                channelDb.saveLiveCategories(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Completed");
            new VodListTask().execute();
        }
    }

    /**
     * First step, started by runScheduledDownload: replaces the stored live channels with the
     * get_live_streams reply, then starts TvCategoriesTask.
     */
    public class TvChannelsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            Log.d("XCIPTV_TAG", "=-=-=-=-=-=Scuedule Job Started=-=-=-=-=-=");
            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Started");
            // The only reset of failed, so each chain starts clean and an earlier chain's error
            // does not carry over.
            failed = false;
        }

        @Override
        protected String doInBackground(Void... voids) {

            streamList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();

            //api site content
            String siteLink = Encrypt.decrypt(account.getServerUrl()) + "/player_api.php?username=" +
                    Encrypt.decrypt(account.getUsername()) + "&password=" + Encrypt.decrypt(account.getPassword()) + "&action=get_live_streams";
            // log without the credentials in the query
            Log.d("XCIPTV_TAG", siteLink.substring(0, siteLink.indexOf('?')));

            HttpFetcher http = new HttpFetcher();
            String result = http.fetch(siteLink);
            try {
                responseArray = new JSONArray(result);
                // Cleared only once the reply parses, so a failed fetch keeps the old channels.
                channelDb.clearLiveStreams();
                channelDb.saveLiveStreams(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Canceled");
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Started even when the fetch or parse failed; a failure only keeps the chain from
            // recording its download times.
            new TvCategoriesTask().execute();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Completed");
        }
    }
}
