/*
 * Every GL call runs as a task posted to one HandlerThread, so the context setup queued by the
 * constructor finishes before any upload, and the teardown in close runs after uploads already
 * queued. Uploads take the texture slots in turn. Each upload first blocks that thread until the
 * frame last handed out from its slot has been released, so a consumer that keeps frames stalls
 * all later uploads. setConsumer has to run before the first queued upload, since the upload task
 * calls the consumer without a null check.
 */
package com.solvidor.mltransformers;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.mediapipe.components.TextureFrameConsumer;
import com.google.mediapipe.components.TextureFrameProducer;
import com.google.mediapipe.framework.AppTextureFrame;
import com.google.mediapipe.glutil.EglManager;

/**
 * Uploads each bitmap into the next of numBuffers textures, on a thread with a GL context shared
 * with parentContext, and hands it to the consumer as a TextureFrame.
 */
public class BitmapConverter implements TextureFrameProducer {
    private static final String LOGTAG = BitmapConverter.class.getCanonicalName();

    private final HandlerThread thread = new HandlerThread(LOGTAG);
    private final Handler handler;
    private final int[] textures;
    private final AppTextureFrame[] frames;
    private EglManager eglManager;
    private EGLSurface eglSurface;
    private TextureFrameConsumer consumer;
    /**
     * Read and written only inside posted tasks, so every access is on the handler thread and
     * needs no lock.
     */
    private int nextBuffer = 0;

    public BitmapConverter(EGLContext parentContext, int numBuffers) {
        Log.d(LOGTAG, "BitmapConverter()");
        this.textures = new int[numBuffers];
        this.frames = new AppTextureFrame[numBuffers];
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.handler.post(() -> {
            this.eglManager = new EglManager(parentContext);
            // The 1x1 pbuffer only gives the context a surface to be current on; the pixels go
            // into the textures, not this surface.
            this.eglSurface = this.eglManager.createOffscreenSurface(1, 1);
            this.eglManager.makeCurrent(this.eglSurface, this.eglSurface);
            GLES20.glGenTextures(numBuffers, this.textures, 0);
        });
    }

    @Override
    public void setConsumer(TextureFrameConsumer consumer) {
        Log.d(LOGTAG, "setConsumer()");
        this.consumer = consumer;
    }

    public void onFrame(Bitmap bitmap) {
        this.handler.post(() -> {
            int index = this.nextBuffer;
            // With three buffers, for example, the slots run 0, 1, 2, 0, and the fourth bitmap
            // waits until the first frame is released.
            this.nextBuffer = (index + 1) % this.textures.length;
            try {
                if (this.frames[index] != null)
                    this.frames[index].waitUntilReleased();
            } catch (InterruptedException e) {
                // On interrupt the bitmap is dropped and the slot keeps its old frame, which the
                // next pass over that slot waits on again.
                return;
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[index]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            this.frames[index] = new AppTextureFrame(this.textures[index], bitmap.getWidth(), bitmap.getHeight());
            // Dividing System.nanoTime by 1000 gives microseconds on a monotonic clock, so
            // 5,000,000 ns becomes 5,000.
            this.frames[index].setTimestamp(System.nanoTime() / 1000);
            this.consumer.onNewFrame(this.frames[index]);
        });
    }

    public void close() {
        Log.d(LOGTAG, "close()");
        this.handler.post(() -> {
            GLES20.glDeleteTextures(this.textures.length, this.textures, 0);
            this.eglManager.releaseSurface(this.eglSurface);
            this.eglManager.release();
        });
        // quitSafely still runs the teardown posted just above, because it was queued first;
        // anything posted after this call is not run.
        this.thread.quitSafely();
    }
}
