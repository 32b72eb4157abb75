// Stand-in for MediaPipe's AppTextureFrame: waited on until released.
package com.google.mediapipe.framework;

public class AppTextureFrame implements TextureFrame {
    private boolean released;

    /**
     * This stub drops these values; MediaPipe's keeps the texture name and size.
     */
    public AppTextureFrame(int textureName, int width, int height) {
    }

    public void setTimestamp(long timestamp) {
    }

    @Override
    public synchronized void release() {
        this.released = true;
        notifyAll();
    }

    public synchronized void waitUntilReleased() throws InterruptedException {
        while (!this.released)
            wait();
    }
}
