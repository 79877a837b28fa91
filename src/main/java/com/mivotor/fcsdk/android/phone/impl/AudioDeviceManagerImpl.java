/*
 * Keeps the set of available audio outputs for calls and the one in use. start saves the current
 * mode and speaker setting, switches to communication mode, registers the receiver and computes
 * the device set. Each headset-plug or SCO broadcast recomputes it through updateAudioDeviceState,
 * which picks a device and calls setAudioDevice to route audio and notify listeners. stop undoes
 * start: receiver, SCO, speaker, then mode. Public methods synchronize on the instance, and the
 * receiver's update takes the same lock.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import com.mivotor.fcsdk.android.impl.ListenerTargetImpl;
import com.mivotor.fcsdk.android.phone.AudioDeviceManager;
import com.mivotor.fcsdk.android.phone.AudioDeviceManagerListener;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes call audio through android.media.AudioManager. While running it follows wired headset
 * plugs and the Bluetooth SCO link through their broadcasts. The SCO link is asked for on start
 * and kept up; choosing a device only switches the speaker phone and SCO routing on or off.
 */
public class AudioDeviceManagerImpl extends ListenerTargetImpl<AudioDeviceManagerListener>
        implements AudioDeviceManager {
    private static final String TAG = "AudioDeviceManagerImpl";

    private final Context mContext;
    private final AudioManager mAudioManager;
    // Only a device with telephony has an earpiece.
    private final boolean mHasEarpiece;

    /**
     * Only RUNNING and UNINITIALIZED are used here; start and stop each check it, so a second
     * start or stop without the other returns false and changes nothing.
     */
    private AudioManagerState mState = AudioManagerState.UNINITIALIZED;
    private AudioDevice mDefaultDevice;
    /**
     * NONE is never in mDevices, so the first update after start always selects a device and
     * notifies listeners.
     */
    private AudioDevice mSelectedDevice = AudioDevice.NONE;
    /**
     * Empty while stopped, so setAudioDevice then refuses every device.
     */
    private EnumSet<AudioDevice> mDevices = EnumSet.noneOf(AudioDevice.class);
    /**
     * Written by the receiver before it enters the synchronized updateAudioDeviceState, hence
     * volatile.
     */
    private volatile boolean mBluetoothScoConnected;

    // Audio settings saved by start and restored by stop.
    private int mSavedMode;
    private boolean mSavedSpeakerphoneOn;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A headset plug is read back from AudioManager; the SCO state comes with the intent.
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                mBluetoothScoConnected = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
                        == AudioManager.SCO_AUDIO_STATE_CONNECTED;
            }
            updateAudioDeviceState();
        }
    };

    public AudioDeviceManagerImpl(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mHasEarpiece = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // Same rule setDefaultAudioDevice applies to EARPIECE.
        mDefaultDevice = mHasEarpiece ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
    }

    @Override
    public synchronized boolean start() {
        Log.d(TAG, "start");
        if (mState == AudioManagerState.RUNNING) {
            Log.w(TAG, "Already running");
            return false;
        }
        // Saved before setMode changes them, so stop can restore the settings that were in force
        // beforehand.
        mSavedMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // The receiver is registered before the SCO state is read, so a change arriving right
        // after the read still reaches updateAudioDeviceState.
        mContext.registerReceiver(mReceiver, filter);
        mBluetoothScoConnected = mAudioManager.isBluetoothScoOn();
        if (mAudioManager.isBluetoothScoAvailableOffCall()) {
            // The link comes up only if a headset is connected; its broadcast then lists BLUETOOTH.
            mAudioManager.startBluetoothSco();
        }

        // Must be set before updateAudioDeviceState, which returns early unless the manager is
        // RUNNING.
        mState = AudioManagerState.RUNNING;
        updateAudioDeviceState();
        return true;
    }

    @Override
    public synchronized boolean stop() {
        Log.d(TAG, "stop");
        if (mState != AudioManagerState.RUNNING) {
            Log.w(TAG, "Not running");
            return false;
        }
        mContext.unregisterReceiver(mReceiver);
        // SCO routing is switched off only when Bluetooth was selected, since setAudioDevice turns
        // it on for that device alone.
        if (mSelectedDevice == AudioDevice.BLUETOOTH) {
            mAudioManager.setBluetoothScoOn(false);
        }
        if (mAudioManager.isBluetoothScoAvailableOffCall()) {
            mAudioManager.stopBluetoothSco();
        }
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMode(mSavedMode);

        // Clearing both makes the next start rebuild the set and notify listeners again.
        mDevices = EnumSet.noneOf(AudioDevice.class);
        mSelectedDevice = AudioDevice.NONE;
        mState = AudioManagerState.UNINITIALIZED;
        return true;
    }

    /**
     * Only the speaker phone and the earpiece can be the default; without an earpiece the speaker
     * phone is used instead.
     */
    @Override
    public synchronized void setDefaultAudioDevice(AudioDevice device) {
        // Audio is not rerouted here; the new default is used only when updateAudioDeviceState
        // next selects a device, which happens when the set changes or the selection has dropped
        // out of it.
        switch (device) {
            case EARPIECE:
                mDefaultDevice = mHasEarpiece ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
                break;
            case SPEAKER_PHONE:
                mDefaultDevice = device;
                break;
            default:
                Log.w(TAG, device + " cannot be the default audio device");
                break;
        }
    }

    /**
     * A device that is not available is ignored. Otherwise audio is routed to it and every
     * listener is told the available devices and the selected one.
     */
    @Override
    public synchronized void setAudioDevice(AudioDevice device) {
        // This also covers the stopped state, since mDevices is empty then.
        if (!mDevices.contains(device)) {
            Log.w(TAG, "Audio device " + device + " is not available");
            return;
        }
        Log.d(TAG, "setAudioDevice " + device);
        // Both flags are set on every switch, so choosing the earpiece or the wired headset turns
        // off SCO routing and the speaker; those two devices need no flag of their own.
        mAudioManager.setBluetoothScoOn(device == AudioDevice.BLUETOOTH);
        mAudioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        mSelectedDevice = device;

        // Listeners are called while this object's lock is held, so a listener that calls back
        // into the manager on the same thread re-enters the lock.
        for (AudioDeviceManagerListener listener : listeners()) {
            listener.onDeviceListChanged(getAudioDevices(), device);
        }
    }

    @Override
    public synchronized AudioDevice getSelectedAudioDevice() {
        return mSelectedDevice;
    }

    @Override
    public synchronized Set<AudioDevice> getAudioDevices() {
        // Returns a copy, so callers cannot change mDevices.
        return EnumSet.copyOf(mDevices);
    }

    /**
     * A wired headset replaces the earpiece. While the devices stay the same nothing changes and
     * no listener is told; when they change, Bluetooth, then a wired headset, then the default is
     * selected.
     */
    @Override
    public synchronized void updateAudioDeviceState() {
        if (mState != AudioManagerState.RUNNING) {
            Log.w(TAG, "updateAudioDeviceState: not running");
            return;
        }
        // The speaker is always listed. Example: earpiece present, no headset, SCO connected gives
        // {SPEAKER_PHONE, EARPIECE, BLUETOOTH} and Bluetooth is selected; when SCO drops the set
        // shrinks to {SPEAKER_PHONE, EARPIECE} and the default is selected.
        EnumSet<AudioDevice> devices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (mAudioManager.isWiredHeadsetOn()) {
            devices.add(AudioDevice.WIRED_HEADSET);
        } else if (mHasEarpiece) {
            devices.add(AudioDevice.EARPIECE);
        }
        if (mBluetoothScoConnected) {
            devices.add(AudioDevice.BLUETOOTH);
        }

        if (devices.equals(mDevices) && devices.contains(mSelectedDevice)) {
            return;
        }
        mDevices = devices;
        setAudioDevice(devices.contains(AudioDevice.BLUETOOTH) ? AudioDevice.BLUETOOTH
                : devices.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET
                : mDefaultDevice);
    }
}
