package com.mivotor.fcsdk.android.phone;

/**
 * Provides methods to listen to phone-related events.
 */
public interface PhoneListener {
    /**
     * Event indicating that new call from remote party arrived.
     *
     * @param call the Call object created for this incoming call.
     *
     * @see Call
     */
    void onIncomingCall(Call call);

    /**
     * Event indicating that usable platform capture settings have changed.
     *
     * @param settingsType the changed capture setting.
     * @param value the new setting value.
     */
    void onCaptureSettingChange(PhoneVideoCaptureSetting settingsType,
                                int value);

    /**
     * <p>
     * Indicates that the local media stream (microphone/camera) is ready.
     * This method should be used to indicate that a visual feedback of
     * the user's preview can be shown.
     * </p>
     */
    void onLocalMediaStream();
}
