package com.mivotor.fcsdk.android.phone;

import com.mivotor.fcsdk.android.ListenerTarget;

import java.util.Set;

/**
 * A base class for managing switching between audio devices.
 * Switching between audio devices is required to select between the earpiece,
 * the speaker phone, bluetooth headsets, etc whilst a call is active.
 */
public interface AudioDeviceManager
        extends ListenerTarget<AudioDeviceManagerListener> {
    /**
     * Devices a manager can list or select. NONE is its own value and is distinct from null, so
     * code that compares devices has to handle both.
     */
    enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }

    /**
     * Only two lifecycle states are defined. There is no separate stopped state, so a stopped
     * manager has no state value of its own here.
     */
    enum AudioManagerState {
       UNINITIALIZED, RUNNING
    }

    /**
     * Starts the audio manager.
     * @return true if the audiomanager was started
     */

    boolean start();

    /**
     * Stops the audio manager.
     *
     * @return true if the audiomanager was stopped
     */
    boolean stop();

    /**
     * Sets the default audio device used by SDK on the instant of start work
     * to the specified device.
     * @param device The default device used by SDK.
     */
    void setDefaultAudioDevice(AudioDevice device);

    /**
     * Sets the selected audio device.
     * @param device The audio device.
     */
    void setAudioDevice(AudioDevice device);

    /**
     * Gets the currently selected audio device.
     * @return The current audio device.
     */
    AudioDevice getSelectedAudioDevice();

    /**
     * Gets the list of available audio devices.
     * @return The list of available audio devices.
     */
    Set<AudioDevice> getAudioDevices();

     /**
     * Update the current list of available audio devices.
     *
     */
    void updateAudioDeviceState();
}
