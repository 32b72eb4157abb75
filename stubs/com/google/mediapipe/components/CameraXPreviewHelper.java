// Stand-in for MediaPipe's CameraXPreviewHelper and the camera: posts a blank frame every 1000/fps ms.
package com.google.mediapipe.components;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

public class CameraXPreviewHelper extends CameraHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Surface surface;
    private Runnable frameTask;

    public void startCamera(Activity activity, CameraFacing cameraFacing, SurfaceTexture surfaceTexture, Size targetSize, int fps) {
        surfaceTexture.setDefaultBufferSize(targetSize.getWidth(), targetSize.getHeight());
        this.surface = new Surface(surfaceTexture);
        this.handler.post(() -> this.onCameraStartedListener.onCameraStarted(surfaceTexture));
        this.frameTask = new Runnable() {
            @Override
            public void run() {
                // No camera opens in this stub: each tick posts an empty canvas, whereas
                // MediaPipe's helper streams CameraX preview frames.
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
                handler.postDelayed(this, 1000 / fps);
            }
        };
        this.handler.post(this.frameTask);
    }

    public void stopCamera() {
        this.handler.removeCallbacks(this.frameTask);
        this.surface.release();
    }
}
