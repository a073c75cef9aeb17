// Stand-in for ijkplayer's IMediaPlayer (the interface of its native FFmpeg player): just the
// callback types xciptvPlayer and the activities use.
package tv.danmaku.ijk.media.player;

/**
 * Ijkplayer's interface also declares start, pause and seekTo; this one declares none.
 */
public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
}
