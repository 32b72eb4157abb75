// Stand-in for MediaPipe's EglManager: an EGL14 context shared with a parent context.
package com.google.mediapipe.glutil;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class EglManager {
    private final EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    private final EGLConfig[] config = new EGLConfig[1];
    private final EGLContext context;

    public EglManager(Object parentContext) {
        int[] version = new int[2];
        EGL14.eglInitialize(this.display, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGL14.eglChooseConfig(this.display, attributes, 0, this.config, 0, 1, version, 0);
        // No EGL result is checked in this stub, so failures show up later; MediaPipe's EglManager
        // throws when EGL setup fails.
        this.context = EGL14.eglCreateContext(this.display, this.config[0], (EGLContext) parentContext,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    public EGLContext getContext() {
        return this.context;
    }

    public long getNativeContext() {
        return this.context.getNativeHandle();
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        return EGL14.eglCreatePbufferSurface(this.display, this.config[0],
                new int[] {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent(EGLSurface drawSurface, EGLSurface readSurface) {
        EGL14.eglMakeCurrent(this.display, drawSurface, readSurface, this.context);
    }

    public void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(this.display, surface);
    }

    public void release() {
        EGL14.eglDestroyContext(this.display, this.context);
    }
}
