/*
 * Binds VOD rows, which are string maps keyed by ChannelListActivity's TAG_ constants, to poster
 * cells sized from the screen width. A favourite marker appears when the row's stream id is found
 * in Config.favoriteList. A long press writes the toggled favourite to CategoryStore and then
 * starts FavoritesLoadTask, which rebuilds Config.favoriteList and calls invalidateViews, so
 * getView runs again and reads the new list. A click builds a stream URL from the Config
 * credentials and opens MovieInfoActivity with the row's name, id and position.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.boxiptv.model.StreamItem;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.database.ChannelLockDb;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.ScreenMetrics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * VOD poster rows. Each getView also installs the click and long-press listeners on
 * ChannelListActivity.channelListView, replacing earlier ones.
 */
public class VodAdapter extends BaseAdapter {

    LayoutInflater inflater;
    HashMap<String, String> currentItem = new HashMap<>();
    /**
     * This list is replaced on each FavoritesLoadTask run with the store's VOD favourites.
     */
    ArrayList<StreamItem> favoriteItems = new ArrayList<>();
    Context context;
    /**
     * Recreated on every getView call. The long-press listener and FavoritesLoadTask use whichever
     * instance was created last.
     */
    CategoryStore favoritesDatabase;
    ArrayList<HashMap<String, String>> items;
    private String categoryId = "default";
    SharedPreferences preferences;
    /**
     * Rebuilt by FavoritesLoadTask as string maps and then wrapped into Config.favoriteList.
     */
    ArrayList<HashMap<String, String>> favorites;


    public VodAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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
        favoritesDatabase = new CategoryStore(context);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_vod_item, parent, false);

        currentItem = items.get(position);

        TextView txtName = (TextView) itemView.findViewById(R.id.txt_channel_name_list);
        ImageView img_ch = (ImageView) itemView.findViewById(R.id.img_ch);
        txtName.setText(currentItem.get(ChannelListActivity.TAG_NAME));
        ImageView img_fav = (ImageView) itemView.findViewById(R.id.img_fav);


        ScreenMetrics screenMetrics = new ScreenMetrics((Activity) context);
        double dpHeight = screenMetrics.getHeight();
        int dpWidth = (int) screenMetrics.getWidth();
        float scale = screenMetrics.getDensity();

        // Posters share three quarters of the screen width across 6.1 columns, are 1.5 times as
        // tall as they are wide, and are then scaled by density. For example, a width of 1280 at
        // density 1.0 gives 960 / 6.1 ≈ 157.4, so the poster is 157 wide and 236 high.
        int width = (int) (dpWidth * 0.75);
        double columnWidth = width / 6.1;

        int finalDpWidth = (int) columnWidth;
        int finalDpHeight = (int) (columnWidth * 1.5);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) img_ch.getLayoutParams();
        layoutParams.width = (int) (finalDpWidth * scale);
        layoutParams.height = (int) (finalDpHeight * scale);
        layoutParams.setMargins(0, 0, 0, 0);
        img_ch.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParamsText = (FrameLayout.LayoutParams) txtName.getLayoutParams();
        // The title gets the same pixel width as the poster, so long names stay within the cell.
        layoutParamsText.width = layoutParams.width;
        txtName.setLayoutParams(layoutParamsText);

        // This replaces the text set above with an upper-cased copy. A missing name key would
        // throw here.
        txtName.setText(currentItem.get(ChannelListActivity.TAG_NAME).toUpperCase());
        // An empty icon string loads the bundled xciptv_vod drawable. Otherwise the URL is loaded,
        // with the same drawable as placeholder and error image.
        if(currentItem.get(ChannelListActivity.TAG_STREAM_ICON).equals("")){
            Picasso.get().load(R.drawable.xciptv_vod).fit().centerCrop().into(img_ch);
        }else{
            String iconUrl=currentItem.get(ChannelListActivity.TAG_STREAM_ICON);
            Picasso.get().load(iconUrl).placeholder(R.drawable.xciptv_vod).error(R.drawable.xciptv_vod).fit().centerCrop().into(img_ch);
        }




        // Membership is a substring test on the JSON text for "stream_id":"<id>" including the
        // closing quote. So for {"stream_id":"42"}, id 42 matches but id 4 does not. This depends
        // on the ids being stored as strings.
        if (Config.favoriteList.toString().contains("\"stream_id\":" +"\"" +currentItem.get(ChannelListActivity.TAG_STREAM_ID)+"\"" )) {
            img_fav.setVisibility(View.VISIBLE);
        } else {
            img_fav.setVisibility(View.GONE);
        }
        ChannelListActivity.channelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is chosen by the position passed to the listener, not by getView's
                // position.
                currentItem = items.get(position);
                Log.d("XCIPTV_TAG", "---------------Long Press-----");

                // Toggles the favorite for Config.userId, using the same substring test.
                if (Config.favoriteList.toString().contains("\"stream_id\":" +"\""+ currentItem.get(ChannelListActivity.TAG_STREAM_ID)+"\"" )) {
                    favoritesDatabase.removeFavorite(currentItem.get(ChannelListActivity.TAG_STREAM_ID), Config.userId);
                } else {
                    favoritesDatabase.addFavorite(currentItem.get(ChannelListActivity.TAG_STREAM_ID), Config.userId);
                }
                // The reload starts after the store write, so the marker and the next toggle test
                // see the updated list.
                new FavoritesLoadTask().execute();
                return true;
            }
        });

        ChannelListActivity.channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                preferences = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
                // A Config.vodServerUrl of "no" means the decrypted Config.serverUrl is used as
                // the server. Any other value is used as given.
                String server=Config.vodServerUrl.equals("no")?Encrypt.decrypt(Config.serverUrl):Config.vodServerUrl;
                // Built URL shape is <server>/movie/<user>/<password>/; the stream id and extension
                // are appended below, e.g. ".../42.mkv".
                String url=server+"/movie/"+  Encrypt.decrypt (Config.userName)+"/"+Encrypt.decrypt(Config.password)+"/";
                Config.section="VOD";
                currentItem = items.get(i);
                Intent intent=new Intent(VodAdapter.this.context,MovieInfoActivity.class);
                intent.putExtra("name",currentItem.get(ChannelListActivity.TAG_NAME));
                intent.putExtra("stream_id", currentItem.get(ChannelListActivity.TAG_STREAM_ID));
            // Rows with a non-empty direct_source skip the built URL, and that value is passed to
            // MovieInfoActivity unchanged.
            if(currentItem.get(ChannelListActivity.TAG_DIRECT_SOURCE).equals("")){
                intent.putExtra("streamurl", url+currentItem.get(ChannelListActivity.TAG_STREAM_ID)+"."+currentItem.get(ChannelListActivity.TAG_CONTAINER_EXTENSION));
            }
            else{
                intent.putExtra("streamurl", currentItem.get(ChannelListActivity.TAG_DIRECT_SOURCE));
            }
                // The list position is passed as a string extra rather than an int.
                intent.putExtra("position", String.valueOf(i));
                VodAdapter.this.context.startActivity(intent);
            }
        });


        return itemView;
    }

    public String itemAt(int position) {
        return null;
    }

    /**
     * Rebuilds Config.favoriteList in the background from favorites stored under categoryId
     * "default" for Config.userId.
     */
    private class FavoritesLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("XCIPTV_TAG", "---------------Loading GetTVFavoritesList from Adapter ---");
        }

        @Override
        protected Void doInBackground(Void... voids) {

            new ChannelLockDb(context);
            favorites = new ArrayList<>();
            favoriteItems.clear();
            // The store is read for category "default" and Config.userId. The previous list is
            // cleared and then replaced by the result.
            favoriteItems = favoritesDatabase.getVodFavorites(categoryId, Config.userId);
            for (int i = 0; i < favoriteItems.size(); i++) {
                // These keys match the ones the adapter reads, so the "stream_id" strings written
                // here are what the substring test in getView searches for.
                HashMap<String, String> map = new HashMap<>();
                map.put("num", favoriteItems.get(i).getNum());
                map.put("name", favoriteItems.get(i).getName());
                map.put("stream_type", favoriteItems.get(i).getStreamType());
                map.put("stream_id", favoriteItems.get(i).getStreamId());
                map.put("stream_icon", favoriteItems.get(i).getStreamIcon());
                map.put("rating", favoriteItems.get(i).getRating());
                map.put("rating_5based", favoriteItems.get(i).getRating5Based());
                map.put("added", favoriteItems.get(i).getAdded());
                map.put("category_id", favoriteItems.get(i).getCategoryId());
                map.put("container_extension", favoriteItems.get(i).getContainerExtension());
                map.put("custom_sid", favoriteItems.get(i).getCustomSid());
                map.put("direct_source", favoriteItems.get(i).getDirectSource());
                favorites.add(map);
            }
           // The whole array is replaced, so a removed favourite no longer matches on the next
           // getView.
           Config.favoriteList = new JSONArray(favorites);

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            // Runs on the main thread after the rebuild. invalidateViews makes the list call
            // getView again for its visible rows, which checks each marker against the new list.
            ChannelListActivity.channelListView.invalidateViews();

        }

    }
}
