// Stand-in for the WebRTC library (org.webrtc): one statistics report (an id and named string
// values), as PeerConnection.getStats hands it out.
package org.webrtc;

/**
 * Only an id and values are kept in this stub, while the library's report also carries a type and
 * a timestamp.
 */
public class StatsReport {
    public final String id;
    public final Value[] values;

    StatsReport(String id, Value[] values) {
        this.id = id;
        this.values = values;
    }

    public static class Value {
        public final String name;
        public final String value;

        Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
