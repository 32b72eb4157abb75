// Stand-in for MediaPipe's SurfaceOutput.
package com.google.mediapipe.framework;

public class SurfaceOutput {
    private Object surface;

    /**
     * Ignored here, unlike MediaPipe's.
     */
    public void setFlipY(boolean flipY) {
    }

    public void setSurface(Object surface) {
        this.surface = surface;
    }

    public Object getSurface() {
        return this.surface;
    }
}
