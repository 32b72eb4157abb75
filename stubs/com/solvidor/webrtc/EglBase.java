// Stand-in for WebRTC's EglBase.
package com.solvidor.webrtc;

import android.opengl.EGL14;

public interface EglBase {
    int[] CONFIG_PLAIN = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};

    static EglBase14 createEgl14(int[] configAttributes) {
        return new EglBase14(configAttributes);
    }

    Context getEglBaseContext();

    void release();

    interface Context {
    }
}
