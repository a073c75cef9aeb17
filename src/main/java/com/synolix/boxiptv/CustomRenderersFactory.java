package com.synolix.boxiptv;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

/**
 * Rebuilds the default video renderers and then replaces the first one.
 */
class CustomRenderersFactory extends DefaultRenderersFactory {

    public CustomRenderersFactory(Context context) {
        super(context);
    }

    @Override
    protected void buildVideoRenderers(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, long allowedVideoJoiningTimeMs,
                                       Handler eventHandler, VideoRendererEventListener eventListener, int extensionRendererMode, ArrayList<Renderer> renderersList) {
        super.buildVideoRenderers(context, drmSessionManager, allowedVideoJoiningTimeMs, eventHandler, eventListener, extensionRendererMode, renderersList);
        // Remove existing video renderer then add preferable
        renderersList.remove(0);

        // add a MediaCodec video renderer
        renderersList.add(new MediaCodecVideoRenderer(context, MediaCodecSelector.b, allowedVideoJoiningTimeMs, drmSessionManager, false, eventHandler, eventListener, 50));
    }
}
