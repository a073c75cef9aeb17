/*
 * Entry screen that decides where the app starts. onCreate opens the shared preferences and runs
 * LicenseCheckTask. The task's background step asks the license API about the MD5 of
 * Config.licenseKey and keeps success, status and the app details in fields. onPostExecute then
 * reads those fields on the UI thread and routes to DeviceStatus, LoginActivity or HomeActivity,
 * finishing the splash each time so Back does not return to it.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Checks the license as DeviceStatus does; an inactive license goes to DeviceStatus.
 * With an active one the app's details are stored and the saved profile opens the home screen,
 * or LoginActivity when there is none.
 */
public class SplashActivity extends Activity {
    Context context = this;
    SharedPreferences prefs;
    /**
     * success, status and appInfo are written by doInBackground and read by onPostExecute; they
     * stay null when the fetch or the parse fails before them.
     */
    String success;
    String status;
    JSONObject appInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        new LicenseCheckTask().execute();
    }

    private class LicenseCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The license key is sent as its MD5 hex digest.
            String apiOutput = new HttpFetcher().fetch(Config.apiOne + "ApiIPTV.php?tag=lic&l=" + Config.md5Hex(Config.licenseKey));
            try {
                JSONObject licenseResponse = new JSONObject(apiOutput);
                success = licenseResponse.getString("success");
                // "app" holds a JSON object as a string, as in DeviceStatus.
                appInfo = new JSONObject(licenseResponse.getString("app"));
                status = appInfo.getString("status");
            } catch (JSONException e) { e.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Comparing from the literal side keeps a null field from throwing; a null then counts
            // as invalid. A success of "1" with any status other than "Active" is invalid too.
            if (!("1".equals(success) && "Active".equals(status))) {
                Log.d("XCIPTV_TAG", "------Invalid License-----");
                startActivity(new Intent(SplashActivity.this, DeviceStatus.class));
                finish();
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            // A missing key makes getString throw and stops the puts at that key. The commit below
            // still writes the values put before it.
            try {
                editor.putString("appname", appInfo.getString("appname"));
                editor.putString("appid", appInfo.getString("appid"));
                editor.putString("customerid", appInfo.getString("customerid"));
                editor.putString("expire", appInfo.getString("expire"));
                editor.putString("status_app", status);
                editor.putString("support_email", appInfo.getString("support_email"));
                editor.putString("support_phone", appInfo.getString("support_phone"));
                editor.putString("settings_app", appInfo.getString("settings_app"));
                editor.putString("settings_account", appInfo.getString("settings_account"));
                editor.putString("portal", appInfo.getString("portal"));
            } catch (JSONException e) { e.printStackTrace(); }
            editor.commit();

            // The stored profile name must still match an account in AccountStore, so a name whose
            // account has been deleted also leads to login.
            String profile = prefs.getString("xciptv_profile", null);
            Intent intent;
            if (profile == null || new AccountStore(context).getAccount(profile) == null) {
                intent = new Intent(SplashActivity.this, LoginActivity.class);
            } else {
                intent = new Intent(SplashActivity.this, HomeActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }
}
