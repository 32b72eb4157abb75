// Stand-in for WebRTC's SurfaceTextureHelper: its SurfaceTexture's frames as VideoFrames.
package com.solvidor.webrtc;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private final YuvConverter yuvConverter;
    private final FrameRefMonitor frameRefMonitor;
    private final SurfaceTexture surfaceTexture;
    private VideoSink listener;
    private int width;
    private int height;
    private int rotation;

    private SurfaceTextureHelper(String threadName, YuvConverter yuvConverter, FrameRefMonitor frameRefMonitor) {
        this.thread = new HandlerThread(threadName);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.yuvConverter = yuvConverter;
        this.frameRefMonitor = frameRefMonitor;
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        this.surfaceTexture = new SurfaceTexture(texture[0]);
        this.surfaceTexture.setOnFrameAvailableListener(st -> onFrameAvailable(), this.handler);
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return create(threadName, sharedContext, false, new YuvConverter(), new FrameRefMonitor() {});
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext,
            boolean alignTimestamps, YuvConverter yuvConverter, FrameRefMonitor frameRefMonitor) {
        // This stub ignores sharedContext and alignTimestamps; WebRTC's version makes an EGL
        // context that shares sharedContext on its thread.
        return new SurfaceTextureHelper(threadName, yuvConverter, frameRefMonitor);
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTexture;
    }

    public void setTextureSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void setFrameRotation(int rotation) {
        this.rotation = rotation;
    }

    public void startListening(VideoSink listener) {
        // A second listener is not refused here; WebRTC's version throws.
        this.handler.post(() -> this.listener = listener);
    }

    public void stopListening() {
        this.handler.runWithScissors(() -> this.listener = null, 0);
    }

    public void dispose() {
        stopListening();
        this.surfaceTexture.release();
        this.thread.quitSafely();
    }

    private void onFrameAvailable() {
        this.surfaceTexture.updateTexImage();
        // Here every frame is delivered, even while the last one is still held; WebRTC's version
        // waits for that frame's release.
        if (this.listener == null)
            return;
        VideoFrame frame = new VideoFrame(new VideoFrame.TextureBuffer(this.width, this.height,
                this.yuvConverter, this.frameRefMonitor), this.rotation, this.surfaceTexture.getTimestamp());
        this.listener.onFrame(frame);
        frame.release();
    }

    public interface FrameRefMonitor {
        default void onNewBuffer(VideoFrame.TextureBuffer textureBuffer) {}
        default void onRetainBuffer(VideoFrame.TextureBuffer textureBuffer) {}
        default void onReleaseBuffer(VideoFrame.TextureBuffer textureBuffer) {}
        default void onDestroyBuffer(VideoFrame.TextureBuffer textureBuffer) {}
    }
}
