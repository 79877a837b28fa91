// Stand-in for the WebRTC library (org.webrtc): a camera named "Camera <i>, Facing <front|back>,
// Orientation <deg>" ("" is the default camera). It captures nothing itself: the VideoSource made
// from it produces synthetic frames at the size and rate of its constraints.
package org.webrtc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCapturer {
    private static final Pattern DEVICE_NAME =
            Pattern.compile("Camera \\d+, Facing (front|back), Orientation (\\d+)");

    private final boolean front;
    private final int orientation;
    private volatile int rotation;
    volatile VideoSource source;

    private VideoCapturer(boolean front, int orientation) {
        this.front = front;
        this.orientation = orientation;
    }

    /**
     * The named camera, the default camera for "", or null for a name that names no camera or on
     * a device without a camera.
     */
    public static VideoCapturer create(String deviceName) {
        if (android.hardware.Camera.getNumberOfCameras() == 0) {
            return null;
        }
        if (deviceName.isEmpty()) {
            return new VideoCapturer(false, 0);
        }
        Matcher m = DEVICE_NAME.matcher(deviceName);
        if (!m.matches()) {
            return null;
        }
        return new VideoCapturer(m.group(1).equals("front"), Integer.parseInt(m.group(2)));
    }

    /** The device orientation in degrees; frames are rotated by it and the sensor orientation. */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** "I420 <width>x<height>x<frame rate>" of the source made from this capturer. */
    public String getCaptureFormat() {
        VideoSource s = source;
        return "I420 " + s.width + "x" + s.height + "x" + s.frameRate;
    }

    public void dispose() {
        VideoSource s = source;
        if (s != null) {
            s.dispose();
        }
    }

    int frameRotation() {
        return Math.floorMod(front ? orientation + rotation : orientation - rotation, 360);
    }
}
