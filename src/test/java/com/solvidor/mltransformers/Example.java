/*
 * Drives the capturer for about three frame periods, then feeds the processor two zero-filled RGBA
 * frames, at full size and then at half size, and prints each result. Size, fps, facing and
 * rotation come from system properties, with defaults of 640, 480, 30, FRONT and 90.
 */
package com.solvidor.mltransformers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.solvidor.webrtc.ContextUtils;
import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Does the host's part for both classes and prints what comes back: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static String describe(VideoFrame frame) {
        return frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() + " rotation " + frame.getRotation();
    }

    @Test
    public void run() throws Exception {
        // For example, -Dwidth=320 replaces 640. Integer.getInteger returns the default when the
        // property is missing or is not a number.
        int width = Integer.getInteger("width", 640);
        int height = Integer.getInteger("height", 480);
        int fps = Integer.getInteger("fps", 30);
        CameraXVideoCapturer capturer = new CameraXVideoCapturer(EglBase.createEgl14(EglBase.CONFIG_PLAIN).getEglBaseContext());
        capturer.setVideoCapturerListener(new VideoCapturer.VideoCapturerListener() {
            @Override public void onCameraStarted() {
                System.out.println("camera started");
            }
            @Override public void onCameraStopped() {
                System.out.println("camera stopped");
            }
            @Override public void onFrameCaptured(VideoFrame frame) {
                System.out.println("captured " + describe(frame));
            }
        });
        capturer.startCamera(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                VideoCapturer.CameraFacing.valueOf(System.getProperty("facing", "FRONT")), width, height, fps);
        // 3 * 1000 / fps is three frame periods, which is 100 ms at 30 fps and covers ticks at 0,
        // 33, 66 and 99 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3 * 1000 / fps));
        Thread.sleep(500);
        capturer.stopCamera();
        capturer.dispose();

        ContextUtils.initialize(RuntimeEnvironment.getApplication());
        LinkedBlockingQueue<VideoFrame> transformed = new LinkedBlockingQueue<>();
        MediapipeVideoFrameProcessor processor = new MediapipeVideoFrameProcessor();
        // Each transformed frame goes into the queue through the sink. The second argument is the
        // graph config as text.
        processor.init(transformed::add, "input_stream: \"input_video\" output_stream: \"output_video\"");
        int rotation = Integer.getInteger("rotation", 90);
        for (int scale = 1; scale <= 2; scale++) {
            // Evaluated left to right: 640x480 gives 1,228,800 bytes and half size gives 307,200.
            // For odd sizes the result can exceed (width/scale)*(height/scale)*4; for example, 5x5
            // at scale 2 gives 20 bytes, not 16.
            byte[] rgba = new byte[width / scale * height / scale * 4];
            processor.processFrameBuffer(rgba, rgba.length, width / scale, height / scale, rotation);
            // poll returns null after five seconds with no frame, and the print on the next line
            // then throws a NullPointerException.
            VideoFrame frame = transformed.poll(5, TimeUnit.SECONDS);
            System.out.println("transformed " + describe(frame) + " timestamp " + frame.getTimestampNs());
            // Taking and returning the permit after the frame has been read is what lets the
            // processor accept the next frame, as MediapipeVideoFrameProcessorTest checks.
            processor.AcquireTransformedFrame();
            processor.ReleaseTransformedFrame();
        }
        // A null buffer of length 0 is the no-data case, which the processor tests expect to be
        // ignored.
        processor.processFrameBuffer(null, 0, width, height, rotation);
        processor.close();
    }
}
