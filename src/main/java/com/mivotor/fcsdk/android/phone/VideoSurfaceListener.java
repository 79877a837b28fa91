package com.mivotor.fcsdk.android.phone;

/**
 * Provides methods to listen to video surface events.
 */
public interface VideoSurfaceListener {

    /**
     * Notifies a frame size change on the VideoSurface
     * @param w The frame width.
     * @param h The frame height.
     * @param endPoint The indication for the sender of this callback
     * @param view The target video view.
     */
    public void onFrameSizeChanged(int w,
                                   int h,
                                   VideoSurface.Endpoint endPoint,
                                   VideoSurface view);

    /**
     * Notifies that the VideoSurface has rendering working.
     * @param view
     */
    void onSurfaceRenderingStarted(VideoSurface view);
}
