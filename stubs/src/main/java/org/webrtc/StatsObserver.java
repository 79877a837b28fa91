// Stand-in for the WebRTC library (org.webrtc): receives the reports asked for with
// PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
