/*
 * Robolectric tests that feed zero-filled RGBA buffers to MediapipeVideoFrameProcessor and collect
 * the transformed frames, in a blocking queue, from the sink given to init. The instance
 * initializer gives ContextUtils the application before each test runs. tearDown closes the
 * processor after every test, including tests that never reach init.
 */
package com.solvidor.mltransformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.solvidor.webrtc.ContextUtils;
import com.solvidor.webrtc.VideoFrame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediapipeVideoFrameProcessorTest {
    private final BlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>();
    private final MediapipeVideoFrameProcessor processor = new MediapipeVideoFrameProcessor();

    {
        ContextUtils.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        this.processor.close();
    }

    private void send(int width, int height, int rotation) {
        // RGBA takes four bytes a pixel, so 64x48 sends 3,072 * 4 = 12,288 bytes.
        this.processor.processFrameBuffer(new byte[width * height * 4], width * height * 4, width, height, rotation);
    }

    private void assertNextFrame(int width, int height, int rotation) throws InterruptedException {
        // When no frame comes within five seconds, frame is null and the assertion throws a
        // NullPointerException.
        VideoFrame frame = this.frames.poll(5, TimeUnit.SECONDS);
        assertEquals(width + "x" + height + "@" + rotation,
                frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() + "@" + frame.getRotation());
        // The processor takes the next frame once the delivery has ended and let the permit go.
        this.processor.AcquireTransformedFrame();
        this.processor.ReleaseTransformedFrame();
        // The delivered buffer has been let go, so one more release is one too many.
        assertThrows(IllegalStateException.class, frame::release);
    }

    @Test
    public void framesComeBackWithTheirSizeAndRotation() throws Exception {
        // The FrameProcessor on the test classpath ignores the graph text, so any string works
        // here.
        this.processor.init(this.frames::add, "graph");
        send(64, 48, 90);
        // Width, height and rotation come back unchanged, for example 64x48@90.
        assertNextFrame(64, 48, 90);
        send(32, 16, 270);
        assertNextFrame(32, 16, 270);
    }

    @Test
    public void ignoresFramesBeforeInitWithoutDataAndWhileOneIsInTheGraph() throws Exception {
        // Sent before init, so it is dropped: no 8x8 frame ever reaches the queue.
        send(8, 8, 0);
        this.processor.init(this.frames::add, "graph");
        // Null data of length 0 is dropped as well.
        this.processor.processFrameBuffer(null, 0, 8, 8, 0);
        // Holding the permit keeps the delivery from ending. 16x8 is taken into the graph, and
        // 24x8, which arrives while 16x8 is still there, is dropped.
        this.processor.AcquireTransformedFrame();
        send(16, 8, 0);
        send(24, 8, 0);
        // Returning the permit lets 16x8 come out; 24x8 never does.
        this.processor.ReleaseTransformedFrame();
        assertNextFrame(16, 8, 0);
        send(32, 8, 0);
        assertNextFrame(32, 8, 0);
        // The 200 ms wait confirms that neither the 8x8 frames nor 24x8 were kept for later.
        assertNull(this.frames.poll(200, TimeUnit.MILLISECONDS));
    }
}
