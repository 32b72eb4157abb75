// Stand-in for WebRTC's ContextUtils.
package com.solvidor.webrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        // Accepts null here; WebRTC's version throws.
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
