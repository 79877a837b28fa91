// Stand-in for the WebRTC library (org.webrtc): what audio and video tracks share (id, enabled
// flag, disposal). A disabled or disposed track sends no media packets and renders no frames.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    final String kind;
    private volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always returns true here, while the library returns the result of its native call.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    @Override
    public String toString() {
        return kind + ":" + id;
    }
}
