// Stand-in for the WebRTC library (org.webrtc): an audio track. Local ones are sent by the peer
// connections they are attached to as one numbered packet every 20 ms.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
