// Stand-in for MediaPipe's CameraHelper.
package com.google.mediapipe.components;

import android.graphics.SurfaceTexture;

import androidx.annotation.Nullable;

public abstract class CameraHelper {
    protected OnCameraStartedListener onCameraStartedListener;

    public void setOnCameraStartedListener(@Nullable OnCameraStartedListener listener) {
        this.onCameraStartedListener = listener;
    }

    public enum CameraFacing {
        FRONT,
        BACK
    }

    public interface OnCameraStartedListener {
        void onCameraStarted(@Nullable SurfaceTexture surfaceTexture);
    }
}
