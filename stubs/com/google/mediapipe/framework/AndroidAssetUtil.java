// Stand-in for MediaPipe's AndroidAssetUtil: there is no native asset manager.
package com.google.mediapipe.framework;

import android.content.Context;

public class AndroidAssetUtil {
    /**
     * Empty here; MediaPipe's version passes the context's assets to native code.
     */
    public static void initializeNativeAssetManager(Context context) {
    }
}
