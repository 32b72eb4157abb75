// Stand-in for WebRTC's EglBase14: a real EGL14 display, config and context.
package com.solvidor.webrtc;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

public class EglBase14 implements EglBase {
    private final EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    private final EGLContext context;

    EglBase14(int[] configAttributes) {
        int[] version = new int[2];
        EGL14.eglInitialize(this.display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(this.display, configAttributes, 0, configs, 0, 1, version, 0);
        // No EGL result is checked here; WebRTC's EglBase14 throws when display, config or context
        // creation fails.
        this.context = EGL14.eglCreateContext(this.display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    @Override
    public Context getEglBaseContext() {
        return () -> this.context;
    }

    @Override
    public void release() {
        EGL14.eglDestroyContext(this.display, this.context);
    }

    public interface Context extends EglBase.Context {
        EGLContext getRawContext();
    }
}
