// Stand-in for WebRTC's VideoFrame, with reference-counted buffers.
package com.solvidor.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return this.buffer;
    }

    public int getRotation() {
        return this.rotation;
    }

    public long getTimestampNs() {
        return this.timestampNs;
    }

    public void release() {
        this.buffer.release();
    }

    public abstract static class Buffer {
        private final int width;
        private final int height;
        private int refCount = 1;

        Buffer(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public abstract I420Buffer toI420();

        public synchronized void retain() {
            // Retaining a buffer whose count is already zero is not refused here; WebRTC's version
            // throws.
            this.refCount++;
        }

        public synchronized void release() {
            if (this.refCount < 1)
                throw new IllegalStateException("released twice");
            if (--this.refCount == 0)
                free();
        }

        /**
         * Frees nothing here; WebRTC's buffers run their release callback when the count reaches
         * zero.
         */
        void free() {
        }
    }

    public static class I420Buffer extends Buffer {
        private final ByteBuffer planes;

        I420Buffer(int width, int height) {
            super(width, height);
            this.planes = ByteBuffer.allocateDirect(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2));
        }

        @Override
        public I420Buffer toI420() {
            retain();
            return this;
        }
    }

    public static class TextureBuffer extends Buffer {
        private final YuvConverter yuvConverter;
        private final SurfaceTextureHelper.FrameRefMonitor monitor;

        TextureBuffer(int width, int height, YuvConverter yuvConverter, SurfaceTextureHelper.FrameRefMonitor monitor) {
            super(width, height);
            this.yuvConverter = yuvConverter;
            this.monitor = monitor;
            monitor.onNewBuffer(this);
        }

        @Override
        public I420Buffer toI420() {
            return this.yuvConverter.convert(this);
        }

        @Override
        public void retain() {
            super.retain();
            this.monitor.onRetainBuffer(this);
        }

        @Override
        public void release() {
            this.monitor.onReleaseBuffer(this);
            super.release();
        }

        @Override
        void free() {
            this.monitor.onDestroyBuffer(this);
        }
    }
}
