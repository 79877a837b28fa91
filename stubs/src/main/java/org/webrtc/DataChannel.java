// Stand-in for the WebRTC library (org.webrtc): the data channel type named by
// PeerConnection.Observer.onDataChannel. This stand-in never negotiates data channels, so there are
// no instances.
package org.webrtc;

/**
 * Abstract and empty here, while the library's DataChannel is a concrete class with label, state,
 * send and close.
 */
public abstract class DataChannel {
}
