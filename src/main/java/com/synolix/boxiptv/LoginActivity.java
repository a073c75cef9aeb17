/*
 * Sign-in form. A click checks the four fields in order and starts LoginTask, which disables the
 * button and queries the panel's player_api off the main thread. On an auth value of 1, it saves
 * the account details and profile name to preferences and the account to AccountStore.
 * onPostExecute re-enables the button and then either restarts at SplashActivity and finishes, or
 * shows the returned message in a one-button dialog. A "finish_alert_login" broadcast also closes
 * the screen.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in on the panel, stores the account (encrypted, as UsersHistoryActivity does) and the
 * account details, saves the profile and restarts at SplashActivity.
 */
public class LoginActivity extends Activity {
    Context context = this;
    SharedPreferences prefs;
    EditText edName, edUsername, edPassword, edServer;
    Button loginButton;
    ProgressBar progressBar;

    /** UsersHistoryActivity sends "finish_alert_login" when it switches the profile. */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        edName = findViewById(R.id.ed_name);
        edUsername = findViewById(R.id.ed_username);
        edPassword = findViewById(R.id.ed_password);
        edServer = findViewById(R.id.ed_server);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first empty field gets an error; later fields are not checked until it
                // is filled. Values are not trimmed, so a field of spaces counts as filled.
                if (TextUtils.isEmpty(edName.getText().toString())) {
                    edName.setError("Name is Empty");
                } else if (TextUtils.isEmpty(edUsername.getText().toString())) {
                    edUsername.setError("Username is Empty");
                } else if (TextUtils.isEmpty(edPassword.getText().toString())) {
                    edPassword.setError("Password is Empty");
                } else if (TextUtils.isEmpty(edServer.getText().toString())) {
                    edServer.setError("Server name is Empty");
                } else {
                    new LoginTask(edName.getText().toString(), edUsername.getText().toString(),
                            edPassword.getText().toString(), edServer.getText().toString()).execute();
                }
            }
        });

        IntentFilter filter = new IntentFilter("finish_alert_login");
        // On Android 13 and later the receiver is not exported, so other apps cannot close this
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    /**
     * Asks the panel for the account; returns null when signed in, else the message to show.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {
        /**
         * The field values are taken at click time, so later edits do not change the request.
         */
        String name, username, password, server;

        LoginTask(String name, String username, String password, String server) {
            this.name = name;
            this.username = username;
            this.password = password;
            this.server = server;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // The button stays disabled while a request runs, so repeated clicks do not start
            // parallel sign-ins; onPostExecute re-enables it on both outcomes.
            loginButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The server field becomes the URL prefix exactly as typed, with no scheme or slash
            // added.
            String result = new HttpFetcher().fetch(server + "/player_api.php?username=" + username + "&password=" + password);
            try {
                JSONObject answer = new JSONObject(result);
                JSONObject userInfo = answer.getJSONObject("user_info");
                // Any auth value other than 1 returns before anything is saved.
                if (!userInfo.getString("auth").equals("1")) {
                    return context.getString(R.string.login_wrong_credentials);
                }
                // Every value is read before commit, so a missing key throws JSONException and
                // nothing in this batch is saved.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("message", userInfo.getString("message"));
                editor.putString("is_trial", userInfo.getString("is_trial"));
                editor.putString("max_connections", userInfo.getString("max_connections"));
                editor.putString("exp_date", userInfo.getString("exp_date"));
                editor.putString("status_acc", userInfo.getString("status"));
                editor.putString("timezone", answer.getJSONObject("server_info").getString("timezone"));
                // HomeActivity loads the account stored under this name.
                editor.putString("xciptv_profile", name);
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
                // Also reached when the answer is not JSON or lacks user_info, server_info or any
                // key read above.
                return context.getString(R.string.login_no_answer);
            }
            AccountStore accountStore = new AccountStore(context);
            // A name that already exists keeps its stored credentials, even if this sign-in used
            // different ones.
            if (accountStore.getAccount(name) == null) {
                accountStore.addAccount(name, Encrypt.encrypt(username), Encrypt.encrypt(password), Encrypt.encrypt(server));
            }
            Config.saveTimeShift(context, "no");
            // A null result tells onPostExecute the sign-in succeeded.
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            progressBar.setVisibility(View.INVISIBLE);
            loginButton.setEnabled(true);
            if (message == null) {
                startActivity(new Intent(LoginActivity.this, SplashActivity.class));
                // Finishing keeps Back from returning to the form.
                finish();
            } else {
                showMessageDialog(message);
            }
        }
    }

    /**
     * The message goes in the layout's title view, and the single OK button only dismisses the
     * dialog.
     */
    private void showMessageDialog(String message) {
        View view = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_single_btn, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Replaces the dialog window's default background with this colour.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertDialog.setView(view);

        TextView title = (TextView) view.findViewById(R.id.txt_title_xd);
        title.setText(message);

        Button okButton = (Button) view.findViewById(R.id.button_yes);
        okButton.setText(context.getString(R.string.xc_ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }
}
