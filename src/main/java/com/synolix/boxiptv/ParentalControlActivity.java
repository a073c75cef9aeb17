/*
 * Lets the user switch the parental lock on or off, change the parental PIN, and lock or unlock
 * single Live, VOD and Series categories for the current account. onCreate starts a chain of
 * background tasks. A filter fetch for one section runs first, then that section's category load.
 * When the load finishes, it names the next section and starts another fetch, so the order is
 * Live, then VOD, then Series. The fetch and the load pass data through shared fields (the section
 * name, the filter status and the upper-cased filter names), so each load has to run right after
 * the fetch for its own section. Lock toggles go straight to the lock store, keyed by category id
 * and a section type string.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.boxiptv.util.AppUtils;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.HttpFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields below are written by doInBackground on a worker thread and read later on the UI
 * thread, in onPostExecute and in the list click listeners. AsyncTask makes the doInBackground
 * writes visible to onPostExecute.
 */
public class ParentalControlActivity extends Activity
{
    /**
     * The activity itself, used as the context for preferences, stores, inflaters and dialogs.
     */
    Context context = this;
    Button btn_parental_control, btn_reset_password;
    SharedPreferences prefs;
    TextView txt_lock_unlock;
    ListView tv_category_list, vod_category_list, series_category_list;
    /**
     * Account loaded by Config.profileName in onCreate; its id is stored with each new lock and
     * passed to every lock-status lookup.
     */
    com.synolix.boxiptv.model.Account sprofile;
    com.synolix.boxiptv.database.AccountStore sprofiledb;
    com.synolix.boxiptv.database.CategoryStore category_db;
    com.synolix.boxiptv.database.ChannelLockDb channel_lock_db;
    /**
     * Status string from the last filter response. Only the exact value "Yes" makes the category
     * tasks filter; null or any other value keeps every category.
     */
    private String cat_filter_status;
    /**
     * Each of these three arrays ends up with the same entries, in the same order, as the matching
     * Filtered list given to the adapter. The click handlers look up the category id by row
     * position in this array, so the two must stay aligned.
     */
    JSONArray liveCategoryJson;
    JSONArray vodCategoryJson;
    JSONArray seriesCategoryJson;
    ProgressBar loading;
    ArrayList<com.synolix.boxiptv.model.Category> tv_category_db = new ArrayList<com.synolix.boxiptv.model.Category>();
    ArrayList<com.synolix.boxiptv.model.Category> vod_category_db = new ArrayList<com.synolix.boxiptv.model.Category>();
    ArrayList<com.synolix.boxiptv.model.Category> series_category_db = new ArrayList<com.synolix.boxiptv.model.Category>();
    /**
     * Scratch list rebuilt by whichever category task is running; it holds the unfiltered rows
     * only during one doInBackground.
     */
    ArrayList<HashMap<String, String>> allCategoryList;
    ArrayList<HashMap<String, String>> FilteredTVCategoryList;
    ArrayList<HashMap<String, String>> FilteredVODCategoryList;
    ArrayList<HashMap<String, String>> FilteredSERIESCategoryList;
    /**
     * Raw filter array from the last response; filterCategories is built from it.
     */
    JSONArray channelfilter;
    /**
     * Filter names in upper case, so matching against category names ignores case. It is reset to
     * an empty array at the start of each fetch.
     */
    private String[] filterCategories;
    // Section being loaded; also sent as the filter type to the server
    private String current_section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parental_control);

        // These preferences hold the lock flag "pc_lock", the PIN under "parental_contorl", and
        // the "customerid" and "appid" sent with each filter request.
        prefs = context .getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        category_db = new com.synolix.boxiptv.database.CategoryStore(context);
        channel_lock_db = new com.synolix.boxiptv.database.ChannelLockDb(context);
        sprofiledb = new com.synolix.boxiptv.database.AccountStore(context);
        sprofile = sprofiledb.getAccount(Config.profileName);
        btn_parental_control = (Button) findViewById(R.id.btn_parental_control);
        btn_reset_password = (Button) findViewById(R.id.btn_reset_password);
        txt_lock_unlock = (TextView) findViewById(R.id.txt_lock_unlock);
        tv_category_list = (ListView) findViewById(R.id.listview_tv);
        vod_category_list = (ListView) findViewById(R.id.listview_vod);
        series_category_list = (ListView) findViewById(R.id.listview_series);
        loading = (ProgressBar) findViewById(R.id.progress_bar);

        // Only the exact stored value "no" shows the off label in green; any other value shows the
        // on label in orange-red.
        if (prefs.getString("pc_lock", null).equals("no"))
        {
            txt_lock_unlock.setText(context.getString(R.string.xc_parental_contorl_off));
            txt_lock_unlock.setTextColor(Color.parseColor("#70E089"));
        }
        else
        {
            txt_lock_unlock.setText(context.getString(R.string.xc_parental_control_on));
            txt_lock_unlock.setTextColor(Color.parseColor("#FF5733"));
        }

        btn_parental_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "yes" becomes "no" with Config.lockState "unlocked"; any other value becomes
                // "yes" with "locked". The label and color follow the same rule onCreate uses at
                // startup, so the screen matches the stored flag.
                if (prefs.getString("pc_lock", null).equals("yes")) {
                    // The edit is applied and then committed; commit returns only once the value
                    // has been written.
                    SharedPreferences.Editor edit_spref = prefs.edit();
                    edit_spref.putString("pc_lock", "no");
                    edit_spref.apply();
                    edit_spref.commit();
                    txt_lock_unlock.setText(context.getString(R.string.xc_parental_contorl_off));
                    txt_lock_unlock.setTextColor(Color.parseColor("#70E089"));
                    Config.lockState = "unlocked";
                }
                else
                {
                    SharedPreferences.Editor edit_spref = prefs.edit();
                    edit_spref.putString("pc_lock", "yes");
                    edit_spref.apply();
                    edit_spref.commit();
                    txt_lock_unlock.setText(context.getString(R.string.xc_parental_control_on));
                    txt_lock_unlock.setTextColor(Color.parseColor("#FF5733"));
                    Config.lockState = "locked";
                }
            }
        });

        btn_reset_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });

        // Starts the chain with the Live filter fetch. Each category task moves current_section on
        // to the next section, and the Series task ends it with "none".
        current_section = "Live";
        new filtertask().execute();

    }

    /**
     * Builds a dialog with old and new PIN fields. The change button first checks that both fields
     * are non-empty, then compares the old entry with the stored PIN, and saves the new PIN only
     * on a match. Cancel or a successful change closes the dialog. A wrong old PIN leaves it open
     * and shows a message on top.
     */
    private void showChangePasswordDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_parental_control, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertDialog.setView(view);
        TextView txt_dialog_title = (TextView) view.findViewById(R.id.txt_title);
        TextView txt_small = (TextView) view.findViewById(R.id.txt_small);
        TextView txt_old_password = (TextView) view.findViewById(R.id.txt_old_pass_label);
        TextView txt_new_password = (TextView) view.findViewById(R.id.txt_new_password_label);
        final EditText edit_old_pass = (EditText) view.findViewById(R.id.ed_old_password);
        final EditText edit_new_pass = (EditText) view.findViewById(R.id.ed_new_password);
        Button btn_change = (Button) view.findViewById(R.id.btn_change);
        btn_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(edit_old_pass.getText().toString())) {
                    edit_old_pass.setError("Old Password is Empty");
                } else if (TextUtils.isEmpty(edit_new_pass.getText().toString())) {
                    edit_new_pass.setError("New Password is Empty");
                } else {
                    // A PIN saved under "parental_contorl" replaces Config.pinCode before the
                    // comparison. With no saved PIN, whatever Config.pinCode already holds is
                    // used.
                    if (prefs.contains("parental_contorl")) {
                        Config.pinCode = prefs.getString("parental_contorl", null);
                    }
                    String old_pass = edit_old_pass.getText().toString();
                    // Exact, case-sensitive match. For example, a stored "1234" against a typed
                    // "1234 " with a trailing space fails and shows the incorrect-password
                    // message.
                    if (old_pass.equals(Config.pinCode)) {
                        SharedPreferences.Editor edit_spref = prefs.edit();
                        // The new PIN is stored exactly as typed; the only check is the non-empty
                        // one above.
                        edit_spref.putString("parental_contorl", edit_new_pass.getText().toString());
                        edit_spref.apply();
                        edit_spref.commit();
                        // The change dialog is dismissed before the success message opens, so only
                        // the message remains on screen.
                        alertDialog.dismiss();
                        showMessageDialog("Password has been changed successfully!");
                    } else {
                        showMessageDialog("Old password is incorrect!");
                    }
                }
            }
        });
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setText("Cancel");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows msg in a one-button dialog whose OK button only dismisses it; both PIN-change outcomes
     * are reported this way.
     */
    private void showMessageDialog(String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertDialog.setView(view);
        TextView dialog_title = (TextView) view.findViewById(R.id.txt_title_xd);
        dialog_title.setText(msg);

        Button btn_yes_m = (Button) view.findViewById(R.id.button_yes);
        btn_yes_m.setText("OK");
        btn_yes_m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Loads Live categories from the local store, keeps the ones the filter just fetched allows,
     * binds them to the TV list, and starts the VOD filter fetch.
     */
    private class TvCategoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Each stored Category becomes a map with category_id, category_name and parent_id.
            // The list of maps is then wrapped in a JSONArray, so both branches below read rows as
            // JSONObjects.
            liveCategoryJson = new JSONArray();
            tv_category_db.clear();
            tv_category_db = category_db.getLiveCategories();
            allCategoryList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < tv_category_db.size(); i++) {
                HashMap<String, String> allCategory = new HashMap<String, String>();
                allCategory.put("category_id", tv_category_db.get(i).getCategoryId());
                allCategory.put("category_name", tv_category_db.get(i).getCategoryName());
                allCategory.put("parent_id", tv_category_db.get(i).getParentId());
                allCategoryList.add(allCategory);
            }

            liveCategoryJson = new JSONArray(allCategoryList);

            try {
                // With status "Yes", a row is kept only if its upper-cased name is in
                // filterCategories. For example, a filter entry "Sports" is held as "SPORTS", so a
                // category named "sports" is kept and "News" is dropped. With "Yes" and an empty
                // filter, no row is kept.
                if ("Yes".equals(cat_filter_status)) {
                    FilteredTVCategoryList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < liveCategoryJson.length(); i++) {
                        JSONObject c = liveCategoryJson.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        if (Arrays.asList(filterCategories).contains(c.getString("category_name").toUpperCase())) {
                            map.put("category_id", c.getString("category_id"));
                            map.put("category_name", c.getString("category_name"));
                            map.put("parent_id", c.getString("parent_id"));
                            FilteredTVCategoryList.add(map);
                        }
                    }
                    // Replacing the array with the filtered rows keeps it index-aligned with
                    // FilteredTVCategoryList, which the adapter shows.
                    liveCategoryJson = new JSONArray(FilteredTVCategoryList);
                } else {
                    // Without a "Yes" status, every row is copied unchanged.
                    FilteredTVCategoryList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < liveCategoryJson.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject c = liveCategoryJson.getJSONObject(i);
                        map.put("category_id", c.getString("category_id"));
                        map.put("category_name", c.getString("category_name"));
                        map.put("parent_id", c.getString("parent_id"));
                        FilteredTVCategoryList.add(map);
                    }
                    liveCategoryJson = new JSONArray(FilteredTVCategoryList);
                }
            } catch (
                    JSONException e) {
                AppUtils.appendLog("ParentalControlActivity GetTVCategoryFilterList -" + e.toString());
            }

            return null;
        }

        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Set before the next fetch starts, because that fetch sends current_section as its
            // type and its onPostExecute uses it to choose the next task.
            current_section = "VOD";
            // The VOD fetch runs in the background while the TV list is bound below; it overwrites
            // the shared filter fields, which the TV task no longer reads.
            new filtertask().execute();
            TvCategoryAdapter adapter = new TvCategoryAdapter(context, FilteredTVCategoryList);
            tv_category_list.setAdapter(adapter);
            // Gives the TV list focus, so it is the first list selected when the screen opens.
            tv_category_list.requestFocus();
            tv_category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

                    ImageView locks_IV = ((ImageView) v.findViewById(R.id.img_lock));
                    try {

                        // The clicked row position indexes liveCategoryJson at the same entry the
                        // adapter shows.
                        String categoryid = liveCategoryJson.getJSONObject(position).getString("category_id");
                        // Lock status "yes" means this category is locked for type "TV" and this
                        // account. A click on a locked row unlocks it; any other status locks it.
                        String status = channel_lock_db.getLockStatus(categoryid, "TV", sprofile.getId());
                        if (status.equals("yes"))
                        {
                            // Removal passes only the category id and type, with no account id,
                            // unlike the add and lookup calls.
                            channel_lock_db.removeLock(categoryid, "TV");
                            locks_IV.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            channel_lock_db.addLock(categoryid, "TV", sprofile.getId());
                            locks_IV.setVisibility(View.VISIBLE);
                            // After a lock is added, the list rebuilds every visible row. The
                            // unlock branch only hides the clicked row's icon.
                            tv_category_list.invalidateViews();
                        }
                    } catch (JSONException e) {
                        AppUtils.appendLog("ParentalControlActivity GetTVCategoryFilterList -" + e.toString());
                    }

                }
            });

        }

    }

    /**
     * Does the same as the Live task for VOD categories: it uses lock type "VOD" and moves the
     * chain on to Series.
     */
    private class VodCategoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            vodCategoryJson = new JSONArray();
            vod_category_db.clear();
            vod_category_db = category_db.getVodCategories();
            allCategoryList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < vod_category_db.size(); i++) {
                HashMap<String, String> allCategory = new HashMap<String, String>();
                allCategory.put("category_id", vod_category_db.get(i).getCategoryId());
                allCategory.put("category_name", vod_category_db.get(i).getCategoryName());
                allCategory.put("parent_id", vod_category_db.get(i).getParentId());
                allCategoryList.add(allCategory);
            }

            vodCategoryJson = new JSONArray(allCategoryList);

            try {
                if ("Yes".equals(cat_filter_status)) {
                    FilteredVODCategoryList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < vodCategoryJson.length(); i++) {
                        JSONObject c = vodCategoryJson.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Same case-insensitive name match as the Live task, against the filter
                        // fetched for the VOD section.
                        if (Arrays.asList(filterCategories).contains(c.getString("category_name").toUpperCase())) {
                            map.put("category_id", c.getString("category_id"));
                            map.put("category_name", c.getString("category_name"));
                            map.put("parent_id", c.getString("parent_id"));
                            FilteredVODCategoryList.add(map);
                        }
                    }
                    // Kept aligned with FilteredVODCategoryList, because the click handler reads
                    // category ids from this array by row position.
                    vodCategoryJson = new JSONArray(FilteredVODCategoryList);
                } else {
                    FilteredVODCategoryList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < vodCategoryJson.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject c = vodCategoryJson.getJSONObject(i);
                        map.put("category_id", c.getString("category_id"));
                        map.put("category_name", c.getString("category_name"));
                        map.put("parent_id", c.getString("parent_id"));
                        FilteredVODCategoryList.add(map);
                    }
                    vodCategoryJson = new JSONArray(FilteredVODCategoryList);
                }
            } catch (JSONException e) {
                AppUtils.appendLog("ParentalControlActivity VodGetCategoriesList -" + e.toString());
            }

            return null;
        }

        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Sets Series as the next section before its filter fetch starts, for the same reason
            // as in the Live task.
            current_section = "Series";
            new filtertask().execute();
            VodCategoryAdapter adapter = new VodCategoryAdapter(context, FilteredVODCategoryList);
            vod_category_list.setAdapter(adapter);
            vod_category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

                    ImageView locks_IV1 = ((ImageView) v.findViewById(R.id.img_lock));
                    try {

                        // The row position maps to the same index in vodCategoryJson.
                        String categoryid = vodCategoryJson.getJSONObject(position).getString("category_id");
                        // The lookup is by category id, type "VOD" and account id; "yes" means
                        // locked, and the click toggles it.
                        String status = channel_lock_db.getLockStatus(categoryid, "VOD", sprofile.getId());
                        if (status.equals("yes"))
                        {
                            channel_lock_db.removeLock(categoryid, "VOD");
                            locks_IV1.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            channel_lock_db.addLock(categoryid, "VOD", sprofile.getId());
                            locks_IV1.setVisibility(View.VISIBLE);
                            // After a VOD lock is added, every visible row is rebuilt; unlocking
                            // only hides the clicked row's icon.
                            vod_category_list.invalidateViews();
                        }
                    } catch (JSONException e) {
                        AppUtils.appendLog("ParentalControlActivity VodGetCategoriesList -" + e.toString());
                    }

                }
            });

        }

    }

    /**
     * Last link in the chain: same steps for Series categories with lock type "SERIES", then it
     * hides the progress bar and starts no further fetch.
     */
    private class SeriesCategoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            seriesCategoryJson = new JSONArray();
            series_category_db.clear();
            series_category_db = category_db.getSeriesCategories();
            allCategoryList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < series_category_db.size(); i++) {
                HashMap<String, String> allCategory = new HashMap<String, String>();
                allCategory.put("category_id", series_category_db.get(i).getCategoryId());
                allCategory.put("category_name", series_category_db.get(i).getCategoryName());
                allCategory.put("parent_id", series_category_db.get(i).getParentId());
                allCategoryList.add(allCategory);
            }

            seriesCategoryJson = new JSONArray(allCategoryList);

            try {
                if ("Yes".equals(cat_filter_status)) {
                    FilteredSERIESCategoryList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < seriesCategoryJson.length(); i++) {
                        JSONObject c = seriesCategoryJson.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Matches upper-cased names against the filter fetched for the Series
                        // section.
                        if (Arrays.asList(filterCategories).contains(c.getString("category_name").toUpperCase())) {
                            map.put("category_id", c.getString("category_id"));
                            map.put("category_name", c.getString("category_name"));
                            map.put("parent_id", c.getString("parent_id"));
                            FilteredSERIESCategoryList.add(map);
                        }
                    }
                    // Stays aligned with FilteredSERIESCategoryList for lookups by row position.
                    seriesCategoryJson = new JSONArray(FilteredSERIESCategoryList);
                } else {
                    FilteredSERIESCategoryList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < seriesCategoryJson.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject c = seriesCategoryJson.getJSONObject(i);
                        map.put("category_id", c.getString("category_id"));
                        map.put("category_name", c.getString("category_name"));
                        map.put("parent_id", c.getString("parent_id"));
                        FilteredSERIESCategoryList.add(map);
                    }
                    seriesCategoryJson = new JSONArray(FilteredSERIESCategoryList);
                }
            } catch (JSONException e) {
                AppUtils.appendLog("ParentalControlActivity SeriesGetCategoriesList -" + e.toString());
            }

            return null;
        }

        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Hidden here because no further task in the chain will show it again.
            loading.setVisibility(View.INVISIBLE);
            // "none" ends the chain. It matches no branch in filtertask.onPostExecute, and this
            // method starts no new fetch.
            current_section = "none";
            SeriesCategoryAdapter adapter = new SeriesCategoryAdapter(context, FilteredSERIESCategoryList);
            series_category_list.setAdapter(adapter);
            series_category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

                    ImageView locks_IV2 = ((ImageView) v.findViewById(R.id.img_lock));
                    try {

                        // The row position maps to the same index in seriesCategoryJson.
                        String categoryid = seriesCategoryJson.getJSONObject(position).getString("category_id");
                        // "yes" for this category, type "SERIES" and account means locked, so the
                        // click unlocks; any other status locks.
                        String status = channel_lock_db.getLockStatus(categoryid, "SERIES", sprofile.getId());
                        if (status.equals("yes"))
                        {
                            channel_lock_db.removeLock(categoryid, "SERIES");
                            locks_IV2.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            channel_lock_db.addLock(categoryid, "SERIES", sprofile.getId());
                            locks_IV2.setVisibility(View.VISIBLE);
                            // After a Series lock is added, every visible row is rebuilt;
                            // unlocking only hides the clicked row's icon.
                            series_category_list.invalidateViews();
                        }
                    } catch (JSONException e) {
                        AppUtils.appendLog("ParentalControlActivity SeriesGetCategoriesList -" + e.toString());
                    }

                }
            });

        }

    }

    /**
     * Fetches the server filter for current_section, fills cat_filter_status and filterCategories,
     * and then starts the category task for that same section.
     */
    private class filtertask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These are reset before the request. If the request or parse fails before a status is
            // read, the status stays null and the next category task shows every category.
            channelfilter = new JSONArray();
            cat_filter_status = null;
            filterCategories = new String[0];
            // The query sends the stored customer id and app id, the license key after
            // Config.md5Hex, and current_section (Live, VOD or Series) as t.
            String FilterURL = Config.apiOne + "ApiIPTV.php?tag=gfilter&userid="
                    + prefs.getString("customerid", null) + "&aid=" + prefs.getString("appid", null)
                    + "&l=" + Config.md5Hex(Config.licenseKey) + "&t=" + current_section;

            HttpFetcher fetcher = new HttpFetcher();
            String output = fetcher.fetch(FilterURL);

            try {
                JSONObject catData = new JSONObject(output);
                // The status is set before the filter array is parsed. A response with a readable
                // status but an unreadable filter therefore keeps that status with an empty
                // filterCategories.
                cat_filter_status = catData.getString("status");
                channelfilter = null;
                // getString returns the filter value as text, whether the response holds a JSON
                // array or a string containing one. That text is then parsed as an array of
                // objects with a "category" field.
                channelfilter = new JSONArray(catData.getString("filter"));
                filterCategories = new String[channelfilter.length()];
                for (int i = 0; i < channelfilter.length(); i++) {
                    // An entry that fails to parse is logged and its slot stays null, so
                    // filterCategories keeps one slot per filter entry.
                    try {
                        JSONObject filterEntry = channelfilter.getJSONObject(i);
                        filterCategories[i] = filterEntry.getString("category")
                                .toUpperCase();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                AppUtils.appendLog("ParentalControlActivity GetTVCategoryFilterList -" + e.toString());
            }

            return null;
        }

        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // The progress bar is hidden here, and the category task started next shows it again
            // in its onPreExecute.
            loading.setVisibility(View.INVISIBLE);
            // Starts the category task for the section this fetch was made for. Any other value,
            // such as "none", starts nothing.
            if (current_section.equals("Live")) {
                new TvCategoryTask().execute();
            } else if (current_section.equals("VOD")) {
                new VodCategoryTask().execute();
            } else if (current_section.equals("Series")) {
                new SeriesCategoryTask().execute();
            }
        }

    }
}
