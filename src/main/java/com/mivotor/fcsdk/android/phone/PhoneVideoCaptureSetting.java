package com.mivotor.fcsdk.android.phone;

import java.io.Serializable;

/**
 * Represents a capture setting for an image of the given capture resolution and frame rate.
 */
public interface PhoneVideoCaptureSetting extends Serializable {
    /**
     * One entry of the lists returned by Phone.getRecommendedCaptureSettings.
     */
    PhoneVideoCaptureResolution getResolution();

    int getFramerate();

}
