/*
 * Runs frames pushed from native code through a MediaPipe graph and hands the transformed frames
 * back. init builds an EGL 1.4 context and shares it with MediaPipe's EglManager. It creates a
 * FrameProcessor for the given graph, fed by a BitmapConverter, and points the processor's video
 * output at a Surface backed by a SurfaceTextureHelper. processFrameBuffer copies ARGB bytes into
 * a Bitmap and pushes it to the converter. The helper's sink converts each rendered texture to
 * I420 and passes it to the callback. A volatile busy flag drops input while a frame is in the
 * graph, a one-permit semaphore serializes delivery, and init must come before any other call.
 */
package com.solvidor.mltransformers;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.mediapipe.components.FrameProcessor;
import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.glutil.EglManager;
import com.solvidor.webrtc.CalledByNative;
import com.solvidor.webrtc.ContextUtils;
import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.EglBase14;
import com.solvidor.webrtc.SurfaceTextureHelper;
import com.solvidor.webrtc.VideoFrame;
import com.solvidor.webrtc.VideoSink;
import com.solvidor.webrtc.YuvConverter;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class MediapipeVideoFrameProcessor {
    private static final String LOGTAG = MediapipeVideoFrameProcessor.class.getCanonicalName();

    /**
     * These names must match the input and output stream names declared in the graph passed to
     * init.
     */
    private static final String INPUT_STREAM = "input_video";
    private static final String OUTPUT_STREAM = "output_video";
    // Number of output frames allocated in the BitmapConverter.
    private static final int NUM_BUFFERS = 2;

    private boolean initialized = false;
    private Context context;
    @Nullable private EglBase14 eglBase;
    private EglManager eglManager;
    private FrameProcessor frameProcessor;
    private Callback callback;
    private BitmapConverter converter;

    @Nullable private Surface surface;
    @Nullable private SurfaceTextureHelper videoSurfaceOutputSurfaceTextureHelper;
    private int width = 0;
    private int height = 0;
    /**
     * Starts at -1 so the first frame, with any real rotation such as 0 or 90, triggers
     * setFrameRotation.
     */
    private int rotation = -1;
    private Bitmap inFlightBitmap;

    public MediapipeVideoFrameProcessor() {
        Log.d(LOGTAG, "MediapipeVideoFrameProcessor()");
    }

    @CalledByNative
    public void init(Callback cb, String validatedGraph) {
        Log.d(LOGTAG, "init()");
        // A second init is a no-op, and its callback and graph arguments are ignored.
        if (this.initialized) {
            Log.w(LOGTAG, "init(): Already initialized");
            return;
        }

        this.callback = cb;
        this.context = ContextUtils.getApplicationContext();

        AndroidAssetUtil.initializeNativeAssetManager(context);

        // The raw EGLContext of this plain context is handed to EglManager, so MediaPipe's GL work
        // and the output helper share one context.
        eglBase = EglBase.createEgl14(EglBase.CONFIG_PLAIN);
        EglBase14.Context eglContext = (EglBase14.Context) eglBase.getEglBaseContext();
        EGLContext nativeContext = eglContext.getRawContext();
        eglManager = new EglManager(nativeContext);

        frameProcessor = new FrameProcessor(validatedGraph, context,
                eglManager.getNativeContext(),
                INPUT_STREAM, OUTPUT_STREAM);
        Log.d(LOGTAG, "FrameProcessor created for graph:");
        Log.d(LOGTAG, validatedGraph);

        frameProcessor.setAsynchronousErrorListener(
                new FrameProcessor.ErrorListener() {
                    @Override
                    public void onError(RuntimeException error) {
                        Log.e(LOGTAG, "FrameProcessor.AsynchronousErrorListener.onError(): " + error.toString());
                        // Clears the busy flag, so input frames are accepted again after an
                        // asynchronous graph error instead of being dropped indefinitely.
                        frameProcessorBusy = false;
                    }
                });
        Log.d(LOGTAG, "FrameProcessor error listener set");

        converter = new BitmapConverter(eglManager.getContext(), NUM_BUFFERS);
        Log.d(LOGTAG, "TextureFrameProducer created");

        converter.setConsumer(frameProcessor);
        Log.d(LOGTAG, "TextureFrameProducer sets FrameProcessor as its consumer");

        // The output helper uses the eglBase context, and its monitor acts only when a buffer is
        // destroyed, by requesting a GC.
        videoSurfaceOutputSurfaceTextureHelper = SurfaceTextureHelper.create(
                "SurfaceTextureHelper",
                eglBase.getEglBaseContext(),
                false,
                new YuvConverter(),
                new SurfaceTextureHelper.FrameRefMonitor() {
                    @Override public void onNewBuffer(VideoFrame.TextureBuffer textureBuffer) {
                    }
                    @Override public void onRetainBuffer(VideoFrame.TextureBuffer textureBuffer) {
                    }
                    @Override public void onReleaseBuffer(VideoFrame.TextureBuffer textureBuffer) {
                    }
                    @Override public void onDestroyBuffer(VideoFrame.TextureBuffer textureBuffer) {
                        System.gc();
                    }
                });

        // The graph renders into this Surface, and each render yields a VideoFrame for the sink
        // registered below.
        surface = new Surface(videoSurfaceOutputSurfaceTextureHelper.getSurfaceTexture());

        videoSurfaceOutputSurfaceTextureHelper.startListening(
                new VideoSink() {
                    @Override
                    public void onFrame(VideoFrame videoFrame) {
                        // Blocks until the single permit is free, so only one transformed frame is
                        // delivered at a time.
                        AcquireTransformedFrame();

                        if (callback == null)
                            return;

                        // Converts the texture frame to a CPU I420 buffer; the outgoing frame
                        // carries the last rotation stored by processFrameBuffer and the source
                        // timestamp.
                        VideoFrame.I420Buffer buffer = videoFrame.getBuffer().toI420();
                        // toI420 hands over the one reference, released after the callback.

                        callback.onVideoFrameTransformed(
                                new VideoFrame(buffer, rotation, videoFrame.getTimestampNs()));

                        buffer.release();
                        buffer = null;
                        // Force a GC
                        System.gc();
                        // In normal flow, this is where a frame counts as finished, so the next
                        // processFrameBuffer call is accepted.
                        frameProcessorBusy = false;
                        ReleaseTransformedFrame();
                    }
                }
        );
        frameProcessor.getVideoSurfaceOutput().setFlipY(FLIP_FRAMES_VERTICALLY);
        frameProcessor.getVideoSurfaceOutput().setSurface(surface);

        // One permit, matching NUM_PERMITS.
        inFlightVideoFrameSemaphore = new Semaphore(NUM_PERMITS);

        this.initialized = true;
    }

    @CalledByNative
    void processFrameBuffer(byte[] data, int capacity, int width, int height, int rotation) {
        if (!this.initialized) {
            Log.w(LOGTAG, "processFrameBuffer(): Not initialized");
            return;
        }

        if (data == null) {
            Log.w(LOGTAG, "processFrameBuffer(): videoFrame is null");
            return;
        }

        // For example, if frames arrive at 30 fps and the graph needs longer than about 33 ms per
        // frame, the frames that arrive meanwhile are discarded, not queued.
        if (frameProcessorBusy) {
            // Drop the frame while the previous one is still being processed
            return;
        }

        // A size change resizes the output texture before the bitmap for this frame is built, for
        // example from 640x480 to 1280x720.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            videoSurfaceOutputSurfaceTextureHelper.setTextureSize(this.width, this.height);
            Log.d(LOGTAG, "processFrameBuffer(): texture is " + this.width + "x" + this.height);
        }

        if (this.rotation != rotation) {
            this.rotation = rotation;
            videoSurfaceOutputSurfaceTextureHelper.setFrameRotation(this.rotation);

            Log.d(LOGTAG, "processFrameBuffer(): rotation is " + this.rotation);
        }

        // Each call recycles the previous frame's bitmap and allocates a fresh one, so only one
        // input bitmap is held at a time.
        if(inFlightBitmap != null) {
            inFlightBitmap.recycle();
            inFlightBitmap = null;
            System.gc();
        }

        // ARGB_8888 uses 4 bytes per pixel, so data must hold width*height*4 bytes from offset 0,
        // for example 1,228,800 for 640x480; copyPixelsFromBuffer throws if fewer remain.
        inFlightBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, capacity);
        byteBuffer.rewind();
        inFlightBitmap.copyPixelsFromBuffer(byteBuffer);
        converter.onFrame(inFlightBitmap);
        // Set after the hand-off and cleared by the output sink or the error listener.
        frameProcessorBusy = true;
    }

    private Semaphore inFlightVideoFrameSemaphore;

    /**
     * Set on the native caller's thread and cleared on the output helper's or the error's thread.
     */
    private volatile boolean frameProcessorBusy = false;
    private static final boolean FLIP_FRAMES_VERTICALLY = true;

    private static final int NUM_PERMITS = 1;

    @CalledByNative
    public void AcquireTransformedFrame() {
        try {
            // On interruption the stack trace is printed and the method returns without holding a
            // permit.
            inFlightVideoFrameSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @CalledByNative
    public void ReleaseTransformedFrame() {
        // Returns the permit taken by AcquireTransformedFrame, so calls must be paired.
        inFlightVideoFrameSemaphore.release();
    }

    @CalledByNative
    public void close() {
        Log.d(LOGTAG, "close()");
        if (!this.initialized) {
            Log.w(LOGTAG, "close(): Not initialized");
            return;
        }

        // Listening stops first, so no frame reaches the sink while the converter, graph and EGL
        // objects are torn down; eglBase, whose context the others were built on, is released
        // after them.
        videoSurfaceOutputSurfaceTextureHelper.stopListening();
        videoSurfaceOutputSurfaceTextureHelper.dispose();
        converter.close();
        frameProcessor.close();
        eglManager.release();
        surface.release();
        surface = null;
        eglBase.release();
        videoSurfaceOutputSurfaceTextureHelper = null;
        eglBase = null;
    }


    @CalledByNative
    public static Callback createMediapipeVideoFrameProcessorCallback(final long nativeMediapipeVideoFrameProcessor) {
        Log.d(LOGTAG, "MediapipeVideoFrameProcessor.createMediapipeVideoFrameProcessorCallback()");

        // The native handle is captured in the lambda, so every transformed frame is sent to
        // native code together with that handle.
        return videoFrame -> nativeOnVideoFrameTransformed(nativeMediapipeVideoFrameProcessor, videoFrame);
    }

    public interface Callback {
        void onVideoFrameTransformed(VideoFrame videoFrame);
    }

    private static native void nativeOnVideoFrameTransformed(long nativeMediapipeVideoFrameProcessor, VideoFrame videoFrame);
}
