// Stand-in for MediaPipe's TextureFrame.
package com.google.mediapipe.framework;

public interface TextureFrame {
    void release();
}
