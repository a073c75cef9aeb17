/*
 * Supplies the rows of a series' episode list and starts playback when one is tapped. getView
 * inflates a row for each episode map and shows its title, episode number and season. It shows the
 * watched flag when CategoryFilterStore holds "yes" under "<account id>-<episode id>". Each
 * getView call also registers the tap listener on the static SeriesActivity.episodeListView. That
 * listener builds a series stream URL from the last looked-up account, sets Config.section to
 * SERIES and starts PlayStreamActivity with the whole episode list as JSON.
 */
package com.synolix.boxiptv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synolix.boxiptv.model.Account;
import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryFilterStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class EpisodeAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * Row map of the last episode drawn or tapped. getView and the listener both overwrite it.
     */
    HashMap<String, String> currentEpisode = new HashMap<>();
    ArrayList<HashMap<String, String>> episodes;
    SharedPreferences prefs;
    AccountStore accountStore;
    CategoryFilterStore watchedStore;
    Account account;

    @Override
    public Object getItem(int position) {
        // Always null through getItemAt. The listener reads rows from episodes by position
        // instead.
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0. The listener uses the position argument instead.
        return 0;
    }

    public String getItemAt(int index) {

        return null;
    }

    public EpisodeAdapter(Context context, ArrayList<HashMap<String, String>> eps) {
        this.context = context;
        this.episodes = eps;
    }

    @Override
    public int getCount() {
        return episodes.size();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call. The recycled view argument is not reused.
        view = inflater.inflate(R.layout.activity_episodes_list_item, viewGroup, false);
        currentEpisode = episodes.get(position);
        TextView txt_ep_name = (TextView) view.findViewById(R.id.txt_ep_title);
        TextView txt_ep_no = (TextView) view.findViewById(R.id.txt_ep_no);
        TextView txt_ep_season = (TextView) view.findViewById(R.id.txt_ep_season);
        TextView txt_watchedFlag = (TextView) view.findViewById(R.id.txt_watched);
        txt_ep_name.setText(currentEpisode.get("title"));
        // Example: episode_num 3 renders as the xc_episode_no string followed by ": 3".
        txt_ep_no.setText(context.getString(R.string.xc_episode_no)+ ": "+currentEpisode.get("episode_num"));
        txt_ep_season.setText(context.getString(R.string.xc_season)+ ": "+currentEpisode.get("season"));
        // The account is looked up on every row by Config.profileName and kept in a field, so the
        // click listener uses the one from the last row drawn.
        accountStore = new AccountStore(context);
        watchedStore = new CategoryFilterStore(context);
        account = accountStore.getAccount(Config.profileName);
        // Example: account id 7 and episode id 1201 look up the key "7-1201". Any value other than
        // "yes" hides the flag.
        if(watchedStore.getValue(account.getId()+"-"+currentEpisode.get("id")).equals("yes")){
            txt_watchedFlag.setVisibility(View.VISIBLE);
        }else{
            txt_watchedFlag.setVisibility(View.GONE);
        }
        // Replaced on every getView call, so the listener always reads the account and episodes
        // held by this adapter.
        SeriesActivity.episodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                prefs = context.getSharedPreferences(
                        Config.bundleIdKey, Context.MODE_PRIVATE);
                String server = "";
                // Config.seriesServerUrl is used as the base URL unless it is "no", in which case the
                // account's decrypted server URL is used.
                if(!Config.seriesServerUrl.equals("no")){
                    server = Config.seriesServerUrl;
                }else{
                    server = Encrypt.decrypt(account.getServerUrl());
                }
                // Example: with user u and password p, the base is <server>/series/u/p/. Episode
                // id 1201 with container_extension mkv then plays <server>/series/u/p/1201.mkv.
                String STREAM_BASE_URL = server+"/series/" + Encrypt.decrypt(account.getUsername()) + "/" + Encrypt.decrypt(account.getPassword()) + "/";
                // ChannelAdapter reads this same global to choose what a tap launches.
                Config.section="SERIES";
                currentEpisode = episodes.get(i);
                Intent intent = new Intent(context, PlayStreamActivity.class);
                intent.putExtra("name", currentEpisode.get("title"));
                intent.putExtra("stream_id", currentEpisode.get("id"));
                // An empty direct_source selects the built URL. A row without the key throws
                // NullPointerException here.
                if(currentEpisode.get("direct_source").equals("")){
                    intent.putExtra("streamurl", STREAM_BASE_URL + currentEpisode.get("id") + "." + currentEpisode.get("container_extension"));
                }else{
                    intent.putExtra("streamurl", currentEpisode.get("direct_source"));
                }
                // The tapped index travels as a string, together with c_array holding every
                // episode, so the player can index into the same list.
                intent.putExtra("position", String.valueOf(i));
                intent.putExtra("program_desc",
                        context.getString(R.string.xc_season)+": "+currentEpisode.get("season") +" " +
                        context.getString(R.string.xc_episode_no)+": "+currentEpisode.get("episode_num")
                        );
                intent.putExtra("id", currentEpisode.get("id"));
                intent.putExtra("c_array", new JSONArray(episodes).toString());
                context.startActivity(intent);
            }
        });
        return view;
    }
}
