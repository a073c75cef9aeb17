/*
 * Loads saved accounts from AccountStore into string maps and shows them through the inner
 * UserAdapter. Tapping a row that is not the active profile copies its fields into this activity
 * and opens a dialog with remove, login and cancel. Remove deletes the account and its rows in the
 * category, channel-lock and playback stores, then reloads the list. Login runs SwitchProfileTask,
 * which saves the profile name and restarts at SplashActivity. The add dialog checks that all four
 * fields are filled and stores the username, password and server encrypted. The row click
 * therefore has to run before the dialog and the task, which read the fields it fills.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.database.ChannelLockDb;
import com.synolix.boxiptv.database.PlaybackDb;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.util.AppUtils;
import com.synolix.boxiptv.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Lists the saved accounts and lets the user add one, remove one, or switch the active profile to
 * one. The profile in use is the one whose name equals Config.profileName.
 */
public class UsersHistoryActivity extends Activity {
    Button addButton;
    /**
     * Holds the open remove/login dialog so that SwitchProfileTask can dismiss it after the
     * profile is saved.
     */
    AlertDialog dialog;
   CategoryStore categoryDatabase;
    ChannelLockDb channelDatabase;
    PlaybackDb playbackDatabase;
    /**
     * Set only by the remove button. The lookup by name happens before the account is deleted, so
     * its id is still available for the follow-up deletions.
     */
    Account selectedUser;
   AccountStore userDatabase;
    Context context = this;
    JSONArray userJsonArray;
    ArrayList<HashMap<String, String>> userMaps;
    ProgressBar progressBar;
    ArrayList<Account> users = new ArrayList<>();
    SharedPreferences preferences;
    /** UserAdapter attaches its item click listener to it. */
    ListView listView;
    private String username;
    private String password;
    private String server;
    private String accountId;
    /**
     * These fields are filled from the tapped row by UserAdapter's item listener.
     * SwitchProfileTask writes profileName, so the task uses whichever row was tapped last.
     */
    private String profileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usermanager);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // This is the same preferences file that SwitchProfileTask writes the "xciptv_profile" key
        // into.
        preferences = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);

       userDatabase = new AccountStore(this);
        categoryDatabase = new CategoryStore(context);
        channelDatabase = new ChannelLockDb(context);
        playbackDatabase = new PlaybackDb(context);
        listView = (ListView) findViewById(R.id.listView);
        addButton = (Button) findViewById(R.id.btn_add);
        // listView must be assigned before this call, because loadUsers sets the adapter on it.
        loadUsers();
addButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        showAddUserDialog();
    }
});
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The flags are applied again each time the window regains focus, such as after one of
            // this screen's dialogs closes.
            hideSystemUi();
        }
    }

    /**
     * The LAYOUT flags let content extend under the system bars, and the FULLSCREEN and
     * HIDE_NAVIGATION flags hide them. IMMERSIVE_STICKY lets the bars show briefly on a swipe and
     * then hide again.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void loadUsers(){
        userJsonArray = new JSONArray();
        users.clear();
        // Replaces the list with the store's result. Each call builds fresh maps from it, so the
        // list always mirrors the store.
        users = userDatabase.getAccounts();
        userMaps = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            // The name is stored as typed. The username, password and server hold the encrypted
            // values written by the add dialog, and UserAdapter decrypts only the username for
            // display.
            map.put("id", users.get(i).getId());
            map.put("name", users.get(i).getName());
            map.put("username", users.get(i).getUsername());
            map.put("password", users.get(i).getPassword());
            map.put("server", users.get(i).getServerUrl());

            userMaps.add(map);
            Log.d("XCIPTV_TAG","ID       -"+ Encrypt.decrypt( users.get(i).getId()));
            Log.d("XCIPTV_TAG","name     -"+ Encrypt.decrypt( users.get(i).getName()));
            Log.d("XCIPTV_TAG","uname    -"+ users.get(i).getUsername());
            Log.d("XCIPTV_TAG","server   -"+ users.get(i).getServerUrl());
        }
        userJsonArray = new JSONArray(userMaps);
        // A new adapter is created on every load, so after an add or a remove its getView installs
        // a new item listener bound to the new maps.
        UserAdapter userAdapter = new UserAdapter(context, userMaps);
        listView.setAdapter(userAdapter);
        listView.setSelection(0);
}

/**
 * The dialog has its own layout, and its add button is a local variable separate from the
 * activity's addButton field.
 */
private void showAddUserDialog(){
    View view = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_usermanagement, null);

    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
    alertDialog.setView(view);

    final EditText edName = (EditText) view.findViewById(R.id.ed_name);
    final EditText edUsername = (EditText) view.findViewById(R.id.ed_username);
    final EditText edPassword = (EditText) view.findViewById(R.id.ed_password);
    final EditText edServer = (EditText) view.findViewById(R.id.ed_server);

    Button addButton=(Button) view.findViewById(R.id.btn_add);
    Button cancel=(Button) view.findViewById(R.id.btn_cancel);

    cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.dismiss();
        }
    });

    addButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fields are checked in order and only the first empty one is flagged. For
            // example, with both name and server empty, only the name shows an error. Text made
            // only of spaces passes, since isEmpty checks length alone.
            if(TextUtils.isEmpty(edName.getText().toString())){
                edName.setError("Name is Empty");
            }
            else if(TextUtils.isEmpty(edUsername.getText().toString())){
                edUsername.setError("Username is Empty");
            }
            else if(TextUtils.isEmpty(edPassword.getText().toString())){
                edPassword.setError("Password is Empty");
            }
            else if(TextUtils.isEmpty(edServer.getText().toString())){
                edServer.setError("Server name is Empty");
            }
            else {
                // The name is saved unencrypted, and UserAdapter compares it unchanged with
                // Config.profileName to mark the active row. The other three values go through
                // Encrypt.encrypt first.
                userDatabase.addAccount(edName.getText().toString(),Encrypt.encrypt(edUsername.getText().toString()),Encrypt.encrypt(edPassword.getText().toString()), Encrypt.encrypt(edServer.getText().toString()));
                alertDialog.dismiss();
                // Reloads the list so the new account appears at once.
                refresh();
            }


        }
    });
    alertDialog.show();

}
    /**
     * The name argument keys both the account lookup and the playback deletion. The dialog goes
     * into the field so SwitchProfileTask can close it later.
     */
    private void showRemoveDialog(final String name) {
       View view = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_user_remove, null);

        dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        dialog.setView(view);

        Button removeButton = (Button) view.findViewById(R.id.btn_remove);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        Button loginButton = (Button) view.findViewById(R.id.btn_login);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup must come before deleteAccount, because the id of selectedUser drives
                // the favorites and channel-lock deletions. Playback rows are removed by name
                // instead.
                selectedUser = userDatabase.getAccount(name);
               userDatabase.deleteAccount(name);
               categoryDatabase.deleteFavorites("0",selectedUser.getId());
               channelDatabase.deleteForUser(selectedUser.getId());
                playbackDatabase.deleteForProfile(name);
                // Reloads before dismissing, so the removed row is already gone when the dialog
                // closes.
                refresh();
                dialog.dismiss();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open while the task runs; onPostExecute dismisses it.
                new SwitchProfileTask().execute();


            }
        });
        dialog.show();
    }


    /**
     * Switches the active profile: writes the selected name into preferences and Config.profileName,
     * then restarts the app from SplashActivity.
     */
    private class SwitchProfileTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the main thread before doInBackground, so AppUtils.clearSavedData finishes
         * before the new profile name is written.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppUtils.clearSavedData(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            preferences = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // profileName was set by the row click that opened this dialog.
            editor.putString("xciptv_profile", profileName);

            editor.apply();
            editor.commit();


            // Config.profileName is also updated, so code in this process sees the new profile
            // without rereading preferences.
            Config.profileName=profileName;

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            dialog.dismiss();
            // Sends the "finish_alert_login" broadcast, then starts SplashActivity and finishes
            // this activity so it does not stay on the back stack.
            Intent intentStopAlert = new Intent("finish_alert_login");
            sendBroadcast(intentStopAlert);
            Intent intent = new Intent(UsersHistoryActivity.this,SplashActivity.class);
            startActivity(intent);
            finish();


        }

    }


/**
 * Called after both add and remove, so each change rebuilds the maps and the adapter from the
 * store.
 */
private void refresh() {
    loadUsers();
}






    /**
     * Declared as an inner class so it can reach listView, the activity's profile fields,
     * showRemoveDialog and showMessageDialog.
     */
    public class UserAdapter extends BaseAdapter {
        LayoutInflater inflater;
        HashMap<String, String> currentItem = new HashMap<>();
        Context context;
        ArrayList<HashMap<String, String>> items;

        public UserAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return itemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.activity_usermanager_item, parent, false);

            currentItem = items.get(position);
            TextView txtName = (TextView) itemView.findViewById(R.id.txt_name);
            TextView txtUrl = (TextView) itemView.findViewById(R.id.txt_url);
            // Config.profileName must be non-null here. The matching row gets a suffix and green
            // text.
            if(Config.profileName.equals(currentItem.get("name"))){
                txtName.setText(currentItem.get("name") +" (In Use)");
                txtName.setTextColor(Color.GREEN);

            }else{
                txtName.setText(currentItem.get("name"));
            }

          // The second line shows only the decrypted username in upper case, after the xc_username
          // label. The server and password are not displayed.
          txtUrl.setText(context.getString(R.string.xc_username) + ": " + Encrypt.decrypt(currentItem.get("username")).toUpperCase());
            // This listener is set on every getView call and replaces the previous one. Each
            // version reads the same items list, so whichever was set last gives the same result.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    currentItem = items.get(position);
                    // Tapping the active profile only shows a message, so that row never offers
                    // remove or login.
                    if(Config.profileName.equals(currentItem.get("name"))){
                        showMessageDialog(context.getString(R.string.xc_profile_in_use));
                    }
                    else {
                        // The fields are copied into the activity before showRemoveDialog runs,
                        // because the login path later reads profileName from them.
                        accountId = currentItem.get("id");
                        profileName = currentItem.get("name");
                        username = currentItem.get("username");
                        password = currentItem.get("password");
                        server = currentItem.get("server");
                        showRemoveDialog(currentItem.get("name"));
                    }

                }
            });
            return itemView;
        }

        public String itemAt(int position) {
            return null;
        }
    }

    /**
     * Shows a single-button dialog whose OK button only closes it.
     */
    private void showMessageDialog(String message) {
        View view = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_single_btn, null);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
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
