// Stand-in for WebRTC's YuvConverter: allocates the I420 planes; this host's GL has no pixels to read.
package com.solvidor.webrtc;

public class YuvConverter {
    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
        return new VideoFrame.I420Buffer(textureBuffer.getWidth(), textureBuffer.getHeight());
    }
}
