package com.mivotor.fcsdk.android.phone;

import android.content.Context;
import android.graphics.Point;

import com.mivotor.fcsdk.android.ListenerTarget;

import java.util.List;

/**
 * A Phone allows the creation/end of calls.
 */
public interface Phone extends ListenerTarget<PhoneListener> {
    /**
     * Return a list of calls the Phone is representing
     *
     * @return a list of calls the phone is representing
     */
    List<? extends Call> getCurrentCalls();

    /**
     * Creates a VideoSurface for the given Android context, sized by the given dimension and
     * reporting to the given listener. The returned surface is the type that setPreviewView takes
     * for the local preview and that Call.setVideoView takes for a call's remote video.
     */
    VideoSurface createVideoSurface(Context context, Point dimension, VideoSurfaceListener listener);

    /**
     * Sets the local VideoSurface Display.
     *
     * @param view VideoSurface containing preview display.
     */
    void setPreviewView(VideoSurface view);

    /**
     * The video orientation the phone has been rotated to.
     *
     * Determines how the outgoing video should be rotated.
     *
     * @param videoOrientation orientation the phone has been rotated to.
     */
    void setVideoOrientation(int videoOrientation);

    /**
     * Sets the camera to front or back.
     * Selects the camera by an int value. The meaning of that value is not defined in this
     * interface. getCamera returns the same kind of int, so a value read from getCamera can be
     * passed back here to restore the choice.
     *
     * @param facing the camera facing to use.
     */
    void setCamera(int facing);

    /**
     * Toggle whether the local audio capture device is enabled. When enabled, the
     * local microphone will be open and recording audio; when muted audio
     * capture from the microphone will be excluded.
     *
     * @param enable true to enable the audio capture device, false to
     *                  disable the device (mute).
     */
    void enableLocalAudio(boolean enable);

    /**
     * Toggle whether the local video capture device is enabled. When enabled,
     * the local video camera will be open and recording video; when disabled video
     * capture will be excluded.
     *
     * @param enable true to enable the video capture device, false to disable.
     */
    void enableLocalVideo(boolean enable);

    /**
     * Create an outbound call to the destination number.
     *
     * @param address The destination to contact, either username or extension.
     * @return The call to the remote party.
     * @param audio Indicate whether this call is audio-enabled.
     * @param video Indicate whether this call is video-enabled.
     * @param listener The listener for the call.
     * @throws CallCreationWithErrorException If the call could not be created.
     */
    Call createCall(String address, boolean audio, boolean video, CallListener listener) throws CallCreationWithErrorException;

    /**
     * Set our preferred resolution we would like to capture our videos at
     *
     * @param preferredResolution
     *          Resolution the capture should use
     */
    void setPreferredCaptureResolution(PhoneVideoCaptureResolution preferredResolution);

    /**
     * Set our preferred frame rate we would like to capture our videos at
     *
     * @param preferredFrameRate
     *          The frame rate the capture should use
     */
    void setPreferredCaptureFrameRate(int preferredFrameRate);

    /**
     * The recommended capture settings for the device. Returns a list
     * of PhoneVideoCaptureSettings containing the supported resolution and
     * frame rate combinations.
     *
     * @return Returns a list of supported resolution and frame rate combinations.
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
     * Retrieve our preferred capture resolution.
     *
     * @return
     *  PhoneVideoCaptureResolution containing the resolution the user wishes to capture at.
     */
    PhoneVideoCaptureResolution getPreferredCaptureResolution();

    /**
     * Retrieve our preferred capture frame rate.
     * @return
     *  Int containing the frame rate the user wishes to capture at.
     */
    int getPreferredCaptureFrameRate();

    /**
     * Get the current camera Facing (may not be same as that set)
     *
     * @return CameraFacing of the camera being used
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
