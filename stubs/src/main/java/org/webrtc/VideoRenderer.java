// Stand-in for the WebRTC library (org.webrtc): hands I420 video frames (synthetic camera frames
// or frames of the size a peer sends) to its Callbacks.
package org.webrtc;

import java.util.Arrays;

public class VideoRenderer {
    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public static interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;
        public final int[] yuvStrides;
        public final byte[][] yuvPlanes;

        public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides,
                         byte[][] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }
    }

    /** Frame number n: grey luma with a white bar that moves one step per frame, neutral chroma. */
    static I420Frame syntheticFrame(int width, int height, int rotation, int n) {
        int chromaWidth = (width + 1) / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[chromaWidth * ((height + 1) / 2)];
        byte[] v = new byte[u.length];
        Arrays.fill(y, (byte) 96);
        Arrays.fill(u, (byte) 128);
        Arrays.fill(v, (byte) 128);
        int bar = (n * 4) % Math.max(1, width);
        for (int row = 0; row < height; row++) {
            Arrays.fill(y, row * width + bar, row * width + Math.min(width, bar + 8), (byte) 235);
        }
        return new I420Frame(width, height, rotation, new int[] {width, chromaWidth, chromaWidth},
                new byte[][] {y, u, v});
    }
}
