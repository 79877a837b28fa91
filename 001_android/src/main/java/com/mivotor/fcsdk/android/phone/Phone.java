package com.mivotor.fcsdk.android.phone;

import android.content.Context;
import android.graphics.Point;

import com.mivotor.fcsdk.android.ListenerTarget;

import java.util.List;

/**
 * Base class for phone
 */
public interface Phone extends ListenerTarget<PhoneListener> {
    /**
     * Returns current calls
     * @return
     */
    List<? extends Call> getCurrentCalls();

    /**
     * Creates a new {@link VideoSurface} object.
     * @param context
     * @param maxScreenDimensions
     * @param videoSurfaceListener
     * @return
     */
    VideoSurface createVideoSurface(Context context, Point maxScreenDimensions, VideoSurfaceListener videoSurfaceListener);

    /**
     * Sets the view used to render the local video;
     * @param previewView
     */
    void setPreviewView(VideoSurface previewView);

    /**
     * Sets the video orientation.
     * @param orientation
     */
    void setVideoOrientation(int orientation);

    /**
     * Selects the camera by an int value. The meaning of that value is not defined in this
     * interface. getCamera returns the same kind of int, so a value read from getCamera can be
     * passed back here to restore the choice.
     */
    void setCamera(int camera);

    /**
     * Enables the local microphone.
     * @param onOff Indicates if the microphone needs to be enabled (true)  or disabled (false)
     */
    void enableLocalAudio(boolean onOff);

    /**
     * Enables the local camera.
     * @param onOff Indicates if the camera needs to be enabled (true)  or disabled (false)
     */
    void enableLocalVideo(boolean onOff);

    /**
     * Makes a phone call to provided address.
     * @param address the user or phone address to call.
     * @param audio include audio in the call.
     * @param video include video in the call.
     * @param listener the call related listener to be notified as the procedure progress.
     * @return a call related to the carried operation.
     */
    Call createCall(String address, boolean audio, boolean video, CallListener listener) throws CallCreationWithErrorException;

    /**
     * Gets the list of supported image resolutions for
     * video capture and rendering.
     * @return a list of {@link PhoneVideoCaptureSetting} object(s)
     * containing supported image resolutions for video capture and rendering.
     */
    List<PhoneVideoCaptureSetting> getRecommendedCaptureSettings();

    /**
     * Gets the list of supported image resolutions for
     * video capture and rendering.
     * This method allows to specify a minimum framerate
     * so resolutions that cannot satisfy the requirement are excluded.
     * @param minimumFramerateRequired
     * @return a list of {@link PhoneVideoCaptureSetting} object(s)
     * containing supported image resolutions for video capture and rendering
     * that support the provided framerate.
     */
    List<PhoneVideoCaptureSetting> getRecommendedCaptureSettings(int minimumFramerateRequired);

    /**
     * Sets the preferred resolution for video capture and encoding.
     *
     * @param requestedResolution a well-known image resolution object in the
     *                            domain definitions object {@link PhoneVideoCaptureResolution}
     */
    void setPreferredCaptureResolution(PhoneVideoCaptureResolution requestedResolution);

    /**
     * Sets the preferred framerate for video capture and encoding.
     *
     * @param fps frames per second
     */
    void setPreferredCaptureFrameRate(int fps);

    /**
     * Returns the current capture resolution used by the platform for
     * video capture and encoding.
     *
     * @return the current capture resolution used by the platform.
     */
    PhoneVideoCaptureResolution getPreferredCaptureResolution();

    /**
     * Returns the current frame rate used by the platform for
     * video capture and encoding.
     * @return the current frame rate used by the platform.
     */
    int getPreferredCaptureFrameRate();

    /**
     * Returns the camera used by the mobile device.
     *
     * @return camera type.
     */
    int getCamera();
    
    /**
     * Returns the Phone's audio device manager object, used for switching between audio devices.
     * Switching between audio devices is required to select between the earpiece,
     * the speaker phone, bluetooth headsets, etc whilst a call is active.
     *
     * @return audio device manager, used for switching between audio devices.
     */
    AudioDeviceManager getAudioDeviceManager();
}
