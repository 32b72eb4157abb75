// Stand-in for WebRTC's VideoSink.
package com.solvidor.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
