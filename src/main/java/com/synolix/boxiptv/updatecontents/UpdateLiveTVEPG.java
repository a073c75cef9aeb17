/*
 * Refreshes an account's live-TV data and programme guide on a progress screen by running four
 * background steps in a row, each started from the previous step's onPostExecute on the UI thread.
 * The steps fetch the live stream list, the category filter list, the live categories and the
 * XMLTV guide, saving the first three through the store classes and the guide to epg.xml in the
 * app's data directory. They share the activity's fields: failed, set when the stream, category or
 * guide download fails, decides whether epg_dl_time is written at the end, and cancellable decides
 * whether Back may close the screen. Config.updateRunning is set to 1 before the chain starts and
 * reset to 0 by Back, Cancel or the end of the guide step.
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
import android.widget.Toast;

import com.synolix.boxiptv.R;
import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryFilterStore;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.epg.model.EpgProgramme;
import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.model.Category;
import com.synolix.boxiptv.model.ChannelItem;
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
 * Runs live streams, category filters, live categories and EPG as a chain of AsyncTasks;
 * Config.updateRunning acts as a shared flag so only one such update runs at a time.
 */
public class UpdateLiveTVEPG extends Activity {
	
	/**
	 * The activity itself, used as the context for the stores, preferences, strings and dialogs.
	 */
	Context context = this;
	TextView tvStatusText, epgStatusText, infoText;
	ProgressBar progressBar;
	Button cancelButton;
	/**
	 * cancellable holds the strings "yes" or "no"; it is "no" from the start of the stream step
	 * until the category step ends, and Back does nothing during that span.
	 */
	private String cancellable = "yes", lastUpdateTime, status;
	/** Set by a step whose download fails; the run then ends without recording its time. */
	private boolean failed = false;
	SharedPreferences prefs;
	ArrayList<HashMap<String, String>> liveStreams, filterCategories;

	public JSONArray liveStreamsJson, epgData, epgJson, filterJson;
	SimpleDateFormat dateFormat, compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Kept so onBackPressed can cancel the guide download; null until the category step starts it.
	 */
	EpgDownloadTask epgTask = null;
	List<EpgProgramme> epgEntries = new ArrayList<EpgProgramme>();
	List<EpgProgramme> programmes = new ArrayList<EpgProgramme>();
	Account account;
	AccountStore accountStore;
	CategoryStore contentStore;
	CategoryFilterStore filterDb;
	ArrayList<Category> categoryList = new ArrayList<Category>();
	ArrayList<ChannelItem> channelList = new ArrayList<ChannelItem>();
	String message = "";
	List<String> names = new ArrayList<String>();
	ArrayList<Object> items = new ArrayList<Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_livetv_epg);

		// Read and written by every step for the customer, app and timestamp keys.
		prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
		accountStore = new AccountStore(context);
		contentStore = new CategoryStore(context);
		filterDb = new CategoryFilterStore(context);
		account = accountStore.getAccount(Config.profileName);
		dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		lastUpdateTime = dateFormat.format(new Date());
		tvStatusText = findViewById(R.id.txt_tv_status);
		epgStatusText = findViewById(R.id.txt_epg_status);
		infoText = findViewById(R.id.txt_info);
		cancelButton = findViewById(R.id.btn_cancel);
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		// The button stays disabled until the guide step ends or is cancelled.
		cancelButton.setEnabled(false);
		cancelButton.setText(context.getString(R.string.xc_please_wait));
		
		// Only a screen that finds the flag at 0 starts the chain; any other shows the dialog and
		// leaves the flag to the running update.
		if (Config.updateRunning == 0) {
			Config.updateRunning = 1;
			SharedPreferences.Editor editor = prefs.edit();
			// Dropping epg_dl_time first means a run that fails or stops midway leaves no guide
			// time; only a successful guide step writes it again.
			if (prefs.contains("epg_dl_time")) {
				editor.remove("epg_dl_time").commit();
			}
			editor.apply();
			// Runs live streams, category filters, live categories and then the EPG download in sequence
			new LiveStreamsTask().execute();
		} else {
			showSingleButtonDialog(context.getString(R.string.xc_another_process_running));
		}
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reached only once the button is enabled, so clearing the flag here frees it for
				// the next update.
				Config.updateRunning = 0;
				finish();
			}
		});
	}
	
	private void showToast(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		// While "no", Back is ignored; otherwise it interrupts any running guide download, clears
		// the busy flag and closes the screen.
		if (cancellable.equals("yes")) {
			if (epgTask != null) {
				epgTask.cancel(true);
			}
			Config.updateRunning = 0;
			finish();
		}
	}

	private void showSingleButtonDialog(String title) {
		AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(context);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View frameView = layoutInflater.inflate(R.layout.xcip_dialog_single_btn, null);
		final AlertDialog dialog = alertDialog.create();
		// Semi-transparent black so the screen behind shows through.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
		dialog.setView(frameView);
		// Back cannot close it: the busy flag belongs to the update already running.
		dialog.setCancelable(false);
		TextView txtTitle = (TextView) frameView.findViewById(R.id.txt_title_xd);
		txtTitle.setText(title);
		Button btnPositive = (Button) frameView.findViewById(R.id.button_yes);
		btnPositive.setText(context.getString(R.string.xc_ok));
		btnPositive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}
	
	/**
	 * First step; whatever its outcome, onPostExecute hands on to the filter step.
	 */
	public class LiveStreamsTask extends AsyncTask<Void, Void, Long> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tvStatusText.setText(context.getString(R.string.xc_updating));
			progressBar.setVisibility(View.VISIBLE);
			infoText.setText(context.getString(R.string.xc_now_updating_live_tv));
			cancellable = "no";
		}

		@Override
		protected Long doInBackground(Void... params) {
			liveStreams = new ArrayList<>();
			liveStreamsJson = new JSONArray();
			// Credentials and server address are stored encrypted and decrypted only to build this
			// request.
			String urlString = Encrypt.decrypt(account.getServerUrl()) + "/player_api.php?username=" + Encrypt.decrypt(account.getUsername()) + 
					"&password=" + Encrypt.decrypt(account.getPassword()) + "&action=get_live_streams";
			HttpFetcher httpFetcher = new HttpFetcher();
			String response = httpFetcher.fetch(urlString);
			try {
				liveStreamsJson = new JSONArray(response);
				// Both tables are cleared once the response parses; a failed fetch keeps them
				// and marks the run failed. Categories are refilled by LiveCategoriesTask.
				contentStore.clearLiveStreams();
				contentStore.clearLiveCategories();
				contentStore.saveLiveStreams(liveStreamsJson);
			} catch (JSONException ex) {
				ex.printStackTrace();
				failed = true;
			}
			// The Long result is always null and is not read by onPostExecute.
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			new FilterCategoriesTask().execute();
		}
	}
	
	/**
	 * Second step; a parse error here is only logged and does not set failed, and onPostExecute
	 * stamps cat_filter_dl_time either way.
	 */
	private class FilterCategoriesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			filterCategories = new ArrayList<HashMap<String, String>>();
			filterJson = new JSONArray();
			// If customerid or appid is missing, string concatenation puts the text null into the
			// query.
			String urlString = Config.apiOne + "ApiIPTV.php?tag=gfilter_n&userid="
					+ prefs.getString("customerid", null) + "&aid=" + prefs.getString("appid", null)
					+ "&l=" + Config.md5Hex(Config.licenseKey);
			HttpFetcher httpFetcher = new HttpFetcher();
			String response = httpFetcher.fetch(urlString);
			try {
				JSONObject jsonObject = new JSONObject(response);
				// getString throws JSONException when status or filter is absent, so filters are
				// saved only when both keys exist.
				status = jsonObject.getString("status");

				filterJson = null;
				// The filter value arrives as a string holding a JSON array, so it is parsed a
				// second time.
				filterJson = new JSONArray(jsonObject.getString("filter"));
				filterDb.saveFilters(filterJson);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			lastUpdateTime = dateFormat.format(new Date());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("cat_filter_dl_time", lastUpdateTime);
			editor.apply();
			editor.commit();
			Log.d("XCIPTV_TAG", "-----Completed - Filter Category Download");
			new LiveCategoriesTask().execute();
		}
	}
	
	/**
	 * Third step; it reuses the liveStreamsJson field to hold the category array.
	 */
	private class LiveCategoriesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			infoText.setText(context.getString(R.string.xc_now_updating_live_tv));
		}

		@Override
		protected Void doInBackground(Void... voids) {
			liveStreams = new ArrayList<>();
			liveStreamsJson = new JSONArray();
			String urlString = Encrypt.decrypt(account.getServerUrl()) + "/player_api.php?username=" + Encrypt.decrypt(account.getUsername()) +
					"&password=" + Encrypt.decrypt(account.getPassword()) + "&action=get_live_categories";
			HttpFetcher httpFetcher = new HttpFetcher();
			String response = httpFetcher.fetch(urlString);
			try {
				// If the stream step cleared the tables but this parse fails, the live category
				// table stays empty until the next run.
				liveStreamsJson = new JSONArray(response);
				contentStore.saveLiveCategories(liveStreamsJson);
			} catch (JSONException ex) {
				ex.printStackTrace();
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			tvStatusText.setText(context.getString(R.string.xc_completed) + "!");
			showToast("Live TV Download Completed!");
			Log.d("XCIPTV_TAG", "-----Completed - All Live Streams added to Local Databse");
			// Back becomes allowed here, just before the guide download starts, so onBackPressed
			// can cancel epgTask.
			cancellable = "yes";
			epgTask = new EpgDownloadTask();
			epgTask.execute();
		}
	}

	/**
	 * Last step; it alone ends the chain, resets the busy flag and decides whether the run is
	 * recorded.
	 */
	private class EpgDownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			epgStatusText.setText(context.getString(R.string.xc_updating));
			infoText.setText(context.getString(R.string.xc_now_updating_tv_guide));
		}

		@Override
		protected Void doInBackground(Void... voids) {
			epgData = new JSONArray();
			epgJson = new JSONArray();
			String url = Encrypt.decrypt(account.getServerUrl()) + "/xmltv.php?username=" + Encrypt.decrypt(account.getUsername()) + "&password=" + Encrypt.decrypt(account.getPassword());
			try {
				URL connecturl = new URL(url);
				// connect() serves only to read Content-Length; the bytes come from openStream,
				// which opens a second connection to the same URL.
				URLConnection connection = connecturl.openConnection();
				connection.connect();
				int fileLength = connection.getContentLength();
				InputStream inputStream = connecturl.openStream();
				File Dir = new File("/data/data/" + Config.bundleIdKey);
				// mkdir creates only the final directory level.
				if (!Dir.exists()) Dir.mkdir();
				FileOutputStream fileOutputStream = new FileOutputStream(Dir + "/epg.xml");
				byte data[] = new byte[1024];
				long total = 0;
				int count, oldInt = 0;
				// isCancelled is checked before each read, so a cancel stops the copy after the
				// read in progress.
				while (!isCancelled() && (count = inputStream.read(data)) != -1) {
					total += count;
					// Percentage is tracked but not displayed
					int receivedInt = (int) total * 100 / fileLength;
					// oldInt keeps the last multiple of ten reached, so each ten-percent step is
					// counted once.
					if (receivedInt % 10 == 0 && oldInt != receivedInt) {
						oldInt = receivedInt;
					}
					fileOutputStream.write(data, 0, count);
				}
				inputStream.close();
				fileOutputStream.close();
				// Back stopped the download: the partial file goes.
				if (isCancelled()) AppUtils.deleteCorruptEpg();
			} catch (MalformedURLException | FileNotFoundException ex) {
				// Any I/O failure removes the partial file through AppUtils.deleteCorruptEpg and
				// marks the run failed, so onPostExecute records no epg_dl_time.
				AppUtils.deleteCorruptEpg();
				failed = true;
			} catch (IOException ex) {
				AppUtils.deleteCorruptEpg();
				failed = true;
			}
			return null;
		}

		/**
		 * Runs instead of onPostExecute after a cancel, so no time is written; onBackPressed has
		 * already cleared the flag and finished the screen.
		 */
		@Override
		protected void onCancelled() {
			Toast.makeText(getApplicationContext(), "asynctack cancelled.....", Toast.LENGTH_SHORT).show();
			cancelButton.setText(context.getString(R.string.xc_close));
			cancelButton.setEnabled(true);
			cancellable = "yes";
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			epgStatusText.setText(context.getString(R.string.xc_completed) + "!");
			progressBar.setVisibility(View.INVISIBLE);
			// failed may come from the stream, category or guide step, since the filter step never
			// sets it.
			if (failed) {
				// No time is recorded, and the screen stays open until Close.
				infoText.setText("Update failed. Please try again later.");
				cancelButton.setText(context.getString(R.string.xc_close));
				cancelButton.setEnabled(true);
				cancellable = "yes";
				Config.updateRunning = 0;
				return;
			}
			infoText.setText("Processing EPG Data.");
			dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			lastUpdateTime = dateFormat.format(new Date());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("epg_dl_time", lastUpdateTime);
			// Written only when absent, so it keeps the time of the first successful run.
			if (!prefs.contains("epg_manual_download")) {
				editor.putString("epg_manual_download", lastUpdateTime);
			}
			editor.apply();
			editor.commit();
			cancelButton.setText("Close");
			cancelButton.setEnabled(true);
			cancellable = "yes";
			// The flag is cleared before finish so a new update screen can start at once.
			Config.updateRunning = 0;
			finish();
			Log.d("XCIPTV_TAG", "processPorgrammeData Completed");
		}
	}
}
