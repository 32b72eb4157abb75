// Stand-in for WebRTC's CalledByNative.
package com.solvidor.webrtc;

public @interface CalledByNative {
}
