// Stand-in for MediaPipe's FrameProcessor and its graph: passes each frame through to the output Surface.
package com.google.mediapipe.components;

import android.content.Context;
import android.view.Surface;

import com.google.mediapipe.framework.SurfaceOutput;
import com.google.mediapipe.framework.TextureFrame;

public class FrameProcessor implements TextureFrameConsumer {
    private final SurfaceOutput videoSurfaceOutput = new SurfaceOutput();

    /**
     * This stub ignores all its arguments and loads no graph; MediaPipe's FrameProcessor builds
     * and runs the configured graph.
     */
    public FrameProcessor(String graphConfig, Context context, long parentNativeContext, String inputStream, String outputStream) {
    }

    public void setAsynchronousErrorListener(ErrorListener listener) {
    }

    public SurfaceOutput getVideoSurfaceOutput() {
        return this.videoSurfaceOutput;
    }

    @Override
    public void onNewFrame(TextureFrame frame) {
        Surface surface = (Surface) this.videoSurfaceOutput.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        frame.release();
    }

    public void close() {
    }

    public interface ErrorListener {
        void onError(RuntimeException error);
    }
}
