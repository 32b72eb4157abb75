// Stand-in for MediaPipe's TextureFrameProducer.
package com.google.mediapipe.components;

public interface TextureFrameProducer {
    void setConsumer(TextureFrameConsumer consumer);
}
