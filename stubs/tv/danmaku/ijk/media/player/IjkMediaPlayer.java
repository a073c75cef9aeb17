// Stand-in for ijkplayer's IjkMediaPlayer (its native FFmpeg player). It decodes and renders
// nothing: prepareAsync opens the URL over HTTP on a background thread and reports prepared on the
// main looper when the server answers 2xx, an error otherwise. start, pause and seekTo only keep
// the state and position they are given; the duration is unknown (0), and completion, info and
// video size are never reported.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private boolean released;
    private boolean playing;
    private long position;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;

    /**
     * Declares no exceptions and checks nothing, while ijkplayer's setDataSource declares
     * IOException among others.
     */
    public void setDataSource(String path) {
        dataSource = path;
    }

    public void prepareAsync() {
        final String url = dataSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    code = connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    // no answer: reported as an error below
                }
                final int responseCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            return;
                        }
                        if (responseCode >= 200 && responseCode < 300) {
                            if (onPreparedListener != null)
                                onPreparedListener.onPrepared(IjkMediaPlayer.this);
                        } else {
                            playing = false;
                            // what 1 is MEDIA_ERROR_UNKNOWN; extra is the HTTP status, -1 for none
                            if (onErrorListener != null)
                                onErrorListener.onError(IjkMediaPlayer.this, 1, responseCode);
                        }
                    }
                });
            }
        }).start();
    }

    public void start() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void seekTo(long msec) {
        position = msec;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getDuration() {
        return 0;
    }

    /**
     * Frees nothing, unlike ijkplayer's native release; it only keeps a pending prepare from
     * calling back.
     */
    public void release() {
        released = true;
        playing = false;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }
}
