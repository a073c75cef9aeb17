/*
 * Shows the support phone and email saved in preferences, and lets the user re-check the license
 * with a refresh button. Each press starts a background task that fetches JSON from the license
 * endpoint and stores the results in the activity's fields. Back on the UI thread, the task either
 * saves the returned portal and opens the splash screen, or shows a failure dialog. The task and
 * the activity share success, status and appInfo, which are read only after doInBackground has
 * finished. The system bars are hidden again whenever the window regains focus.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatus extends Activity {
	Context context = this;
	public String mac;
	SharedPreferences prefs;
	ProgressBar progressBar;
	ImageButton refreshButton;
	public String status;
	public String success;
	JSONObject appInfo;
	JSONObject licenseResponse;
	TextView emailText;
	TextView phoneText;
	
	 // Asks the server for the license state; an active license stores the portal and restarts at the splash screen.
	 private class LicenseCheckTask extends AsyncTask<Void, Void, Void> {
	        private LicenseCheckTask() { }
	        
	        protected Void doInBackground(Void... params) {
	            // The query carries the license key passed through Config.md5Hex; if parsing
	            // throws a JSONException, the remaining assignments are skipped and those fields
	            // keep whatever values they held before.
	            String apiOutput = new HttpFetcher().fetch(Config.apiOne +  "ApiIPTV.php?tag=lic&l=" + Config.md5Hex(Config.licenseKey));
	            try {
	                licenseResponse = new JSONObject(apiOutput);
	                success = licenseResponse.getString("success");
	                // The "app" value is itself a JSON string, so it is parsed a second time to
	                // reach status and portal.
	                appInfo = new JSONObject(licenseResponse.getString("app"));
	                status = appInfo.getString("status");
	            } catch (JSONException e) { e.printStackTrace(); }
	            return null;
	        }

	        protected void onPreExecute() {
	            super.onPreExecute();
	            progressBar.setVisibility(View.VISIBLE);
	        }
	  
	        protected void onPostExecute(Void result) {
	            super.onPostExecute(result);
	            progressBar.setVisibility(View.INVISIBLE);
	            // Calling equals on the literals means a null success or status falls into the
	            // dialog branch instead of throwing.
	            if ("1".equals(success) && "Active".equals(status)) {
	                Log.d("XCIPTV_TAG", "------Valid License-----");
	                prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
	                SharedPreferences.Editor editor = prefs.edit();
	                try {
	                    editor.putString("portal", appInfo.getString("portal"));
	                    // commit writes synchronously, so the portal is stored before
	                    // startActivity runs.
	                    editor.commit();
	                } catch (JSONException e) { e.printStackTrace(); }
					Log.d("XCIPTV_TAG", "------Invalid License-----");
					Intent i = new Intent(DeviceStatus.this, SplashActivity.class);
					startActivity(i);
					// Finishing removes this screen from the back stack.
					finish();
				} else {
					// The dialog only dismisses itself; a retry needs another press of the refresh
					// button.
					AlertDialog alertDialog = new AlertDialog.Builder(DeviceStatus.this).create();
					alertDialog.setTitle("Failed!");
					alertDialog.setMessage(context.getString(R.string.xc_tv_box_license_not_active));
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.xc_ok),
							new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }});
					alertDialog.show();
				}
			}
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_stats);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.INVISIBLE);
		// This is the same preferences file the task later writes the portal into; missing keys
		// yield null.
		prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
		mac = prefs.getString("MAC", null);
		phoneText = (TextView) findViewById(R.id.txt_phone_ds);
		emailText = (TextView) findViewById(R.id.txt_email_ds);
		phoneText.setText(prefs.getString("support_phone", null));
		emailText.setText(prefs.getString("support_email", null));
		refreshButton = (ImageButton) findViewById(R.id.btn_refresh_ds);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh task is created on each press because an AsyncTask instance can be
				// executed only once.
				new LicenseCheckTask().execute();
			}
		});
		refreshButton.requestFocus();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags are cleared when the bars are revealed, so they are set again each time
		// focus returns.
		if (hasFocus) {
			hideSystemUi();
		}
	}

	private void hideSystemUi() {
		View decorView = getWindow().getDecorView();
		// The LAYOUT flags let content extend under the bars, so the layout does not shift when
		// the bars hide or show.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
	}
}
