/*
 * Holds a video capture resolution and frame rate, set once in the constructor and returned
 * unchanged by the two getters.
 */
package com.mivotor.fcsdk.android.phone.impl;

import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;

public class PhoneVideoCaptureSettingImpl implements PhoneVideoCaptureSetting {
    private PhoneVideoCaptureResolution resolution;
    private int framerate;

    PhoneVideoCaptureSettingImpl(PhoneVideoCaptureResolution resolution, int framerate) {
        this.resolution = resolution;
        this.framerate = framerate;
    }

    @Override
    public PhoneVideoCaptureResolution getResolution() {
        return resolution;
    }

    @Override
    public int getFramerate() {
        return framerate;
    }

    @Override
    public String toString() {
        // The resolution's own text and the frame rate are joined by an x; a null resolution
        // throws NullPointerException here.
        return resolution.toString() + "x" + framerate;
    }
}
