package com.mivotor.fcsdk.android.phone;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;

/**
 * View which draws frames from local or remote camera.
 */
public class VideoSurface extends GLSurfaceView {
    /**
     * Indicates what stream this view is used to draw: local (outgoing) or remote
     * (incoming).
     */
    public enum Endpoint {
        /**
         * When local view is expected, this surface can be used to preview local
         * stream.
         */
        LOCAL,

        /**
         * When remote view is expected, this surface can be used to draw frames
         * coming from remote party.
         */
        REMOTE
    }


    /**
     * Protected, so code outside this package gets instances from Phone.createVideoSurface or from
     * a subclass, not by direct construction.
     */
    protected VideoSurface(Context context) {
        super(context);
    }

    /**
     * Sets the dimensions for this view.
     * @param maxScreenDimensions
     */
    public void setDimensions(Point maxScreenDimensions) {
        // Default implementation does nothing.
    }
}
