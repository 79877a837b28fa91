/*
 * Wraps the given cumulative counts as string values in one receive report with id ssrc_1_recv, so
 * tests can feed fixed statistics.
 */
package org.webrtc;

/** Builds the receive reports that PeerConnection.getStats hands out, for tests. */
public final class Reports {

    private Reports() { }

    public static StatsReport[] received(int packetsReceived, int packetsLost) {
        return new StatsReport[] {new StatsReport("ssrc_1_recv", new StatsReport.Value[] {
                new StatsReport.Value("packetsReceived", String.valueOf(packetsReceived)),
                new StatsReport.Value("packetsLost", String.valueOf(packetsLost))})};
    }
}
