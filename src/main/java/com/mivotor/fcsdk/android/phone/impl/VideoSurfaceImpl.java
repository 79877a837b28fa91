/*
 * A GLSurfaceView that shows video delivered through the VideoRenderer callbacks made by
 * createCallbacks. Each callbacks object stores its frame in the shared mFrame slot under
 * mFrameLock and asks for a redraw. The renderer, on the GL thread, takes whatever frame is in the
 * slot, builds the program and texture on first use, uploads the Y plane and draws one quad.
 * Several callbacks objects may feed one surface, and the last frame stored wins. destroy on the
 * surface or on a callbacks object empties the slot, so the next draw is plain black.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;

import org.webrtc.VideoRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the newest frame of a local or remote video track with OpenGL ES 2.0, as a grey picture
 * made from the frame's luminance (Y) plane, stretched over the view and turned by the frame's
 * rotation. Frames arrive on WebRTC's thread and are handed to the GL thread through one slot.
 */
public class VideoSurfaceImpl extends VideoSurface {
    private static final String TAG = "VideoSurfaceImpl";

    /**
     * mat2 is filled column by column, so with uRot = (cos, sin) the matrix is [[cos, -sin], [sin,
     * cos]], which turns aPos anticlockwise; uScale shrinks only the s coordinate.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPos;\n" +
            "attribute vec2 aTex;\n" +
            "uniform vec2 uRot;\n" +
            "uniform float uScale;\n" +
            "varying vec2 vTex;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(mat2(uRot.x, uRot.y, -uRot.y, uRot.x) * aPos, 0.0, 1.0);\n" +
            "  vTex = vec2(aTex.x * uScale, aTex.y);\n" +
            "}\n";
    /**
     * Only the red channel is read, because a GL_LUMINANCE texture returns the luminance in r, g
     * and b alike.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTex;\n" +
            "uniform sampler2D sY;\n" +
            "void main() {\n" +
            "  float y = texture2D(sY, vTex).r;\n" +
            "  gl_FragColor = vec4(y, y, y, 1.0);\n" +
            "}\n";
    // x, y, s, t of a strip covering the view; t runs downwards, as the frame's rows do.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f};

    /**
     * May be null; renderFrame checks it before each call.
     */
    private final VideoSurfaceListener mListener;
    /**
     * A direct buffer in native byte order, as client-side vertex arrays need; each vertex is 4
     * floats, the 16-byte stride setAttribute passes.
     */
    private final FloatBuffer mQuad;
    /**
     * While null, onMeasure keeps the size the superclass measured.
     */
    private Point mMaxDimensions;

    // The newest frame, drawn again whenever the view is redrawn.
    private final Object mFrameLock = new Object();
    private VideoRenderer.I420Frame mFrame;

    // GL objects, used on the GL thread only; 0 until the first frame is drawn.
    private int mProgram;
    private int mTexture;

    public VideoSurfaceImpl(Context context, Point screenDimensions, VideoSurfaceListener listener) {
        super(context);
        mListener = listener;
        // A float takes 4 bytes, so the 16 values of QUAD need 64 bytes.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // put leaves the position at the end; setAttribute sets it again before each use.
        mQuad.put(QUAD);
        // GLSurfaceView needs the client version before setRenderer and the renderer before
        // setRenderMode, so these three lines keep this order.
        setEGLContextClientVersion(2);
        setRenderer(new FrameRenderer());
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setDimensions(screenDimensions);
    }

    /**
     * The view is never measured larger than these dimensions.
     */
    @Override
    public void setDimensions(Point maxScreenDimensions) {
        mMaxDimensions = maxScreenDimensions;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMaxDimensions != null) {
            // Each side is clamped on its own, e.g. 1080×1920 measured with a 720×1280 limit gives
            // 720×1280, and the aspect ratio is not preserved.
            setMeasuredDimension(Math.min(getMeasuredWidth(), mMaxDimensions.x),
                    Math.min(getMeasuredHeight(), mMaxDimensions.y));
        }
    }

    /**
     * New callbacks on every call, each reporting the frame size and the first frame of its own
     * renderer.
     */
    public VideoRendererCallbacks createCallbacks(VideoSurface.Endpoint endpoint) {
        return new VideoRendererCallbacks(endpoint);
    }

    /**
     * Drops the frame and releases the GL objects. The surface can still be given new callbacks,
     * as PeerConnectionClient destroys the remote view at the end of every call.
     */
    public void destroy() {
        Log.d(TAG, "destroy");
        synchronized (mFrameLock) {
            mFrame = null;
        }
        // The deletion is queued to the GL thread, where the objects were created; the fields go
        // back to 0, so the next frame drawn rebuilds them.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mTexture != 0) {
                    GLES20.glDeleteTextures(1, new int[] {mTexture}, 0);
                    mTexture = 0;
                }
                if (mProgram != 0) {
                    GLES20.glDeleteProgram(mProgram);
                    mProgram = 0;
                }
            }
        });
    }

    /**
     * One source of frames for this surface, tagged with its endpoint. renderFrame is synchronized
     * on this object, so its size and started bookkeeping sees one frame at a time.
     */
    public class VideoRendererCallbacks implements VideoRenderer.Callbacks {
        private final VideoSurface.Endpoint mEndpoint;
        /**
         * Volatile because destroy is not synchronized and may run on a thread other than the one
         * calling renderFrame.
         */
        private volatile boolean mDestroyed;
        private int mWidth;
        private int mHeight;
        private boolean mStarted;

        private VideoRendererCallbacks(VideoSurface.Endpoint endpoint) {
            mEndpoint = endpoint;
        }

        @Override
        public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
            if (mDestroyed) {
                return;
            }
            synchronized (mFrameLock) {
                mFrame = frame;
            }
            // The frame is stored before the redraw is requested, so the GL thread finds this
            // frame or a newer one.
            requestRender();

            // A frame turned by 90 or 270 degrees is shown with width and height swapped.
            boolean turned = frame.rotationDegree % 180 != 0;
            // Example: a 640×480 frame with rotationDegree 90 is reported as 480×640.
            int width = turned ? frame.height : frame.width;
            int height = turned ? frame.width : frame.height;
            // mWidth and mHeight start at 0, so the first frame reports its size unless it is 0×0.
            if (mListener != null && (width != mWidth || height != mHeight)) {
                mListener.onFrameSizeChanged(width, height, mEndpoint, VideoSurfaceImpl.this);
            }
            mWidth = width;
            mHeight = height;
            // Reported once per callbacks object; new callbacks from createCallbacks report it
            // again.
            if (mListener != null && !mStarted) {
                mListener.onSurfaceRenderingStarted(VideoSurfaceImpl.this);
            }
            mStarted = true;
        }

        /**
         * Frames arriving afterwards are ignored, and the frame last handed over is dropped.
         */
        public void destroy() {
            if (!mDestroyed) {
                mDestroyed = true;
                // The slot is shared, so this also drops a frame stored by another callbacks
                // object.
                synchronized (mFrameLock) {
                    mFrame = null;
                }
            }
        }
    }

    private class FrameRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // A new EGL context holds none of the objects made in an earlier one.
            mProgram = 0;
            mTexture = 0;
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            // The viewport covers the whole surface and QUAD spans -1 to 1, so the picture fills
            // the view whatever its aspect ratio.
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            VideoRenderer.I420Frame frame;
            synchronized (mFrameLock) {
                // Only the read is locked; drawing uses the local reference, so a frame stored
                // meanwhile waits for the next draw.
                frame = mFrame;
            }
            // Cleared on every draw, so the view is black while no frame is held.
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (frame == null) {
                return;
            }
            // Built lazily on the GL thread, where a context exists; mProgram is 0 again after
            // onSurfaceCreated or destroy, which triggers a rebuild.
            if (mProgram == 0) {
                createGlObjects();
            }
            GLES20.glUseProgram(mProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
            // The plane is uploaded a whole stride wide; uScale leaves out the padding.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // Rows are one byte per pixel and a stride need not be a multiple of 4, hence
            // alignment 1. Example: width 636 and stride 640 give uScale 636/640 = 0.99375, so s
            // runs from 0 to 0.99375 and the 4 padding columns are never sampled.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frame.yuvStrides[0],
                    frame.height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(frame.yuvPlanes[0]));
            // The sampler reads unit 0, the unit made active above.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sY"), 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uScale"),
                    (float) frame.width / frame.yuvStrides[0]);
            // rotationDegree is clockwise; the shader turns anticlockwise by the angle given.
            double angle = Math.toRadians(-frame.rotationDegree);
            // Example: rotationDegree 90 gives an angle of -90°, uRot = (0, -1), and the corner
            // (1, 0) moves to (0, -1), a clockwise quarter turn on screen.
            GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgram, "uRot"),
                    (float) Math.cos(angle), (float) Math.sin(angle));
            // The offset counts floats: aPos reads floats 0 to 1 of each vertex, aTex floats 2 to
            // 3.
            setAttribute("aPos", 0);
            setAttribute("aTex", 2);
            // Four vertices drawn as a strip form two triangles covering the view.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        private void setAttribute(String name, int offset) {
            int location = GLES20.glGetAttribLocation(mProgram, name);
            mQuad.position(offset);
            // Stride 16 bytes is one 4-float vertex of QUAD.
            GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, mQuad);
            GLES20.glEnableVertexAttribArray(location);
        }

        private void createGlObjects() {
            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vertexShader);
            GLES20.glAttachShader(mProgram, fragmentShader);
            GLES20.glLinkProgram(mProgram);
            // The shaders go when the program does.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTexture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
            // Sizes need not be powers of two, which needs clamping and no mipmaps.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }
    }
}
