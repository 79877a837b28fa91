package com.mivotor.fcsdk.android.phone;

import java.util.Set;

/**
 * Registered on an AudioDeviceManager through its ListenerTarget. Each callback carries the whole
 * set of available devices together with the selected one, not just what changed.
 */
public interface AudioDeviceManagerListener {
    /**
     * Notifies a change in the list of available audio devices.<br>
     * Audio devices can include:
     * <ul>
     * <li>SPEAKER_PHONE</li>
     * <li>EARPIECE</li>
     * <li>WIRED_HEADSET</li>
     * <li>BLUETOOTH</li>
     * </ul>
     * Each list change also includes the current audio device selected.<br><br>
     * @param availableDevices The available audio devices currently connected or enabled.
     * @param selectedDevice The current audio device on use or intended to be used.
     */
    void onDeviceListChanged(Set<AudioDeviceManager.AudioDevice> availableDevices,
                             AudioDeviceManager.AudioDevice selectedDevice);
}
