/*
 * Plays one radio stream taken from the launching intent's extras and shows its name and icon.
 * onCreate builds an ExoPlayer and starts playback at once. The single button's listener switches
 * between pause and play and swaps its image to match, and onDestroy releases the player.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.squareup.picasso.Picasso;

/**
 * Plays a radio station (ChannelAdapter hands stream, radioname and stream_icon) with ExoPlayer,
 * with one play/pause button.
 */
public class RadioPlayerActivity extends Activity {

    SimpleExoPlayer player;
    ImageButton playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_player);

        Bundle bundle = getIntent().getExtras();
        ImageView iconView = (ImageView) findViewById(R.id.img_radio_icon);
        ((TextView) findViewById(R.id.txt_radio_name)).setText(bundle.getString("radioname"));
        playButton = (ImageButton) findViewById(R.id.btn_radio_play);

        // An empty icon shows the logo, as in ChannelAdapter.
        if (bundle.getString("stream_icon").equals("")) {
            Picasso.get().load(R.drawable.logo).into(iconView);
        } else {
            // Placeholder and error both fall back to the logo, so a slow or failing icon URL
            // still shows the logo.
            Picasso.get().load(bundle.getString("stream_icon")).placeholder(R.drawable.logo).error(R.drawable.logo).into(iconView);
        }

        player = new SimpleExoPlayer.Builder(this).build();
        player.setMediaItem(MediaItem.fromUri(bundle.getString("stream")));
        player.prepare();
        player.play();
        // Playback has already been requested above, so the button starts on the pause image.
        playButton.setBackgroundResource(R.drawable.btn_player_pause);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPlayWhenReady reflects the last play or pause request, not whether audio is
                // already sounding, so a stream that is still buffering counts as playing and the
                // first press pauses it.
                if (player.getPlayWhenReady()) {
                    player.pause();
                    playButton.setBackgroundResource(R.drawable.btn_player_play);
                } else {
                    player.play();
                    playButton.setBackgroundResource(R.drawable.btn_player_pause);
                }
            }
        });
        // Focus goes to the button so a key press reaches it without navigating first.
        playButton.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's resources; the player must not be used after this.
        player.release();
    }
}
