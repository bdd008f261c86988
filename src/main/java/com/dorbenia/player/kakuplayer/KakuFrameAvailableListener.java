/*
 * Passes SurfaceTexture frame-available callbacks on to native code, together with the id fixed
 * when the listener is constructed.
 */
package com.dorbenia.player.kakuplayer;

import android.graphics.SurfaceTexture;

public class KakuFrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    private final long m_id;

    
    public KakuFrameAvailableListener(long id) {
        super();
        this.m_id = id;
    }

    
    /**
     * synchronized on this listener, so two forwarding calls for the same listener never run at
     * the same time, even if callbacks arrive on different threads.
     */
    private synchronized void signalNewFrame(SurfaceTexture texture) {
        _onFrameAvailable(texture, m_id);
    }

    
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        signalNewFrame(texture);
    }

    native void _onFrameAvailable(SurfaceTexture texture, long p1);
}
