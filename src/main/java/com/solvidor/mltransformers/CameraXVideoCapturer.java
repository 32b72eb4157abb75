/*
 * Captures camera frames through a CameraX preview helper and passes them on as VideoFrames. The
 * camera renders into the SurfaceTexture owned by a SurfaceTextureHelper, which delivers each
 * frame to onFrame, which forwards it to the listener inherited from VideoCapturer. A state enum
 * guards the lifecycle: startCamera runs from CREATED or STOPPED, stopCamera only from STARTED,
 * and dispose stops a started camera first and then releases resources once. A call made in the
 * wrong state logs an error and returns without doing anything.
 */
package com.solvidor.mltransformers;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;

import androidx.annotation.Nullable;

import com.google.mediapipe.components.CameraHelper;
import com.google.mediapipe.components.CameraXPreviewHelper;
import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.SurfaceTextureHelper;
import com.solvidor.webrtc.VideoFrame;
import com.solvidor.webrtc.VideoSink;

/**
 * CameraXPreviewHelper Video Capturer
 */
public class CameraXVideoCapturer extends VideoCapturer implements
        CameraHelper.OnCameraStartedListener,
        VideoSink {

    private static final String LOGTAG = CameraXVideoCapturer.class.getCanonicalName();

    /**
     * Checked by every lifecycle method before it touches the helpers; it becomes DISPOSED only in
     * dispose.
     */
    private State state;
    private SurfaceTexture surfaceTexture;
    private @Nullable CameraXPreviewHelper cameraXPreviewHelper;
    private @Nullable SurfaceTextureHelper surfaceTextureHelper;
    private EglBase.Context sharedContext;

    private enum State {
        CREATED,
        STARTED,
        STOPPED,
        DISPOSED
    }

    public CameraXVideoCapturer(EglBase.Context sharedContext) {
        Log.d(LOGTAG, "Ctor");

        this.sharedContext = sharedContext;
        this.cameraXPreviewHelper = new CameraXPreviewHelper();
        // The helper is built on the shared EGL context, so the texture frames it emits belong to
        // that context; its SurfaceTexture is what the camera renders into.
        this.surfaceTextureHelper = SurfaceTextureHelper.create(LOGTAG, this.sharedContext);
        this.surfaceTexture = this.surfaceTextureHelper.getSurfaceTexture();
        this.state = State.CREATED;
    }

    @Override
    public void startCamera(Activity context, CameraFacing cameraFacing, int width, int height, int fps) {
        Log.d(LOGTAG, "startCamera");

        if (this.state == State.STARTED || this.state == State.DISPOSED) {
            Log.e(LOGTAG, "Wrong current state (either started or disposed");
            return;
        }

        // The texture size is set before listening starts, so the buffers match the requested
        // resolution from the first frame.
        this.surfaceTextureHelper.setTextureSize(width, height);
        this.surfaceTextureHelper.startListening(this);

        // Any value other than FRONT maps to the back camera.
        CameraHelper.CameraFacing facing = cameraFacing == CameraFacing.FRONT ?
                CameraHelper.CameraFacing.FRONT : CameraHelper.CameraFacing.BACK;

        this.cameraXPreviewHelper.setOnCameraStartedListener(this);
        this.cameraXPreviewHelper.startCamera(context, facing, this.surfaceTexture, new Size(width, height), fps);

        this.state = State.STARTED;
    }

    @Override
    public void stopCamera() {
        Log.d(LOGTAG, "stopCamera");

        // Only STARTED gets past this check.
        if (this.state == State.CREATED || this.state == State.STOPPED|| this.state == State.DISPOSED) {
            Log.e(LOGTAG, "Wrong current state (either created or stopped or disposed");
            return;
        }

        // Listening stops before the listener is notified and the camera stops, so no frame
        // reaches onFrame after onCameraStopped.
        this.surfaceTextureHelper.stopListening();

        if (this.videoCapturerListener != null)
            this.videoCapturerListener.onCameraStopped();

        this.cameraXPreviewHelper.stopCamera();

        this.state = State.STOPPED;
    }

    // CameraHelper callback
    @Override
    public void onCameraStarted(@Nullable SurfaceTexture surfaceTexture) {
        Log.d(LOGTAG, "onCameraStarted");

        // Replaces the stored texture with the one the helper reports, which may be null; dispose
        // later releases whichever texture is stored here.
        this.surfaceTexture = surfaceTexture;

        if (this.videoCapturerListener == null)
            return;

        this.videoCapturerListener.onCameraStarted();
    }

    public void onFrame(VideoFrame videoFrame)
    {
        if (this.videoCapturerListener == null)
            return;

        this.videoCapturerListener.onFrameCaptured(videoFrame);
    }

    public void dispose() {
        Log.d(LOGTAG, "dispose");

        // Stopping moves the state to STOPPED, so the check below only rejects a second dispose.
        if (this.state == State.STARTED) {
            stopCamera();
        }

        if (this.state == State.DISPOSED) {
            Log.e(LOGTAG, "Wrong current state (disposed");
            return;
        }

        this.surfaceTexture.release();
        this.surfaceTextureHelper.dispose();

        this.surfaceTexture = null;
        this.surfaceTextureHelper = null;
        this.cameraXPreviewHelper = null;

        this.state = State.DISPOSED;
    }
}
