/*
 * Declares the camera facing, the three listener callbacks and the start and stop calls that
 * concrete capturers implement. The base class only stores the listener in a protected field for
 * subclasses to call.
 */
package com.solvidor.mltransformers;

import android.app.Activity;

import com.solvidor.webrtc.VideoFrame;

/**
 * Base of the video capturers: tells a VideoCapturerListener of the camera's start, stop and frames.
 */
public abstract class VideoCapturer {
    protected VideoCapturerListener videoCapturerListener;

    public enum CameraFacing {
        FRONT,
        BACK
    }

    public interface VideoCapturerListener {
        void onCameraStarted();

        void onCameraStopped();

        void onFrameCaptured(VideoFrame videoFrame);
    }

    public void setVideoCapturerListener(VideoCapturerListener videoCapturerListener) {
        this.videoCapturerListener = videoCapturerListener;
    }

    public abstract void startCamera(Activity context, CameraFacing cameraFacing, int width, int height, int fps);

    public abstract void stopCamera();
}
