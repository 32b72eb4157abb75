/*
 * Robolectric tests of CameraXVideoCapturer that record each listener callback as a string and
 * check the order of the strings. The camera helper on the test classpath posts a blank frame
 * every 1000/fps ms on the main looper. runCamera therefore advances that looper's clock, then
 * sleeps so that frames passed to other threads reach the listener. events is a list that accepts
 * writes from any thread.
 */
package com.solvidor.mltransformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraXVideoCapturerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CameraXVideoCapturer capturer =
            new CameraXVideoCapturer(EglBase.createEgl14(EglBase.CONFIG_PLAIN).getEglBaseContext());

    {
        this.capturer.setVideoCapturerListener(new VideoCapturer.VideoCapturerListener() {
            @Override public void onCameraStarted() {
                events.add("started");
            }
            @Override public void onCameraStopped() {
                events.add("stopped");
            }
            @Override public void onFrameCaptured(VideoFrame frame) {
                events.add(frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight());
            }
        });
    }

    private void runCamera(int millis) throws InterruptedException {
        // idleFor runs every main-looper task that falls due within the window, and none after it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The sleep gives frame work running off the main looper time to finish before the
        // assertions read events.
        Thread.sleep(200);
    }

    @Test
    public void startGivesFramesOfTheAskedSizeAndStopEndsThem() throws Exception {
        this.capturer.startCamera(this.activity, VideoCapturer.CameraFacing.BACK, 320, 240, 30);
        runCamera(100);
        // At 30 fps the helper ticks every 1000/30 = 33 ms, at 0, 33, 66 and 99 ms, so a 100 ms
        // window gives exactly four frames.
        assertEquals(List.of("started", "320x240", "320x240", "320x240", "320x240"), this.events);
        this.capturer.stopCamera();
        runCamera(100);
        assertEquals("stopped", this.events.get(5));
        // stopCamera removed the pending tick, so another 100 ms adds nothing after "stopped".
        assertEquals(6, this.events.size());
    }

    @Test
    public void callsInTheWrongStateChangeNothing() throws Exception {
        // A stop before any start and a second start in a row both change nothing, so only one
        // "started" follows.
        this.capturer.stopCamera();
        this.capturer.startCamera(this.activity, VideoCapturer.CameraFacing.FRONT, 64, 48, 10);
        this.capturer.startCamera(this.activity, VideoCapturer.CameraFacing.FRONT, 64, 48, 10);
        // idleFor(0) runs only tasks that are due now: the start callback and the first tick. At
        // 10 fps the next tick would be due at 100 ms.
        runCamera(0);
        assertEquals(List.of("started", "64x48"), this.events);
        // dispose stops the running camera, which gives "stopped". The start after it is ignored,
        // so 200 ms bring no more frames.
        this.capturer.dispose();
        this.capturer.startCamera(this.activity, VideoCapturer.CameraFacing.FRONT, 64, 48, 10);
        runCamera(200);
        assertEquals(List.of("started", "64x48", "stopped"), this.events);
    }
}
