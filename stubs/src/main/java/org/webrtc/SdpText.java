// Stand-in for the WebRTC library (org.webrtc): reads the SDP text of session descriptions (the
// m-sections with their direction, mid, ice-ufrag, candidates and msid), and puts a gathered host
// candidate into a description's text.
package org.webrtc;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class SdpText {
    static final String CRLF = "\r\n";
    static final String LOOPBACK = "127.0.0.1";
    private static final Pattern LINE = Pattern.compile("[a-z]=.*");
    private static final List<String> DIRECTIONS =
            List.of("sendrecv", "sendonly", "recvonly", "inactive");

    private SdpText() {
    }

    /** One m-section. */
    static final class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        String ufrag;
        int ssrc;
        String msidStream;
        String msidTrack;
        final List<String> candidates = new ArrayList<String>();

        Section(String kind, String mid) {
            this.kind = kind;
            this.mid = mid;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    /** The m-sections of text (CRLF or LF lines); IllegalArgumentException if it is not SDP. */
    static List<Section> parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("no SDP text");
        }
        String[] lines = text.split("\r?\n");
        if (!lines[0].equals("v=0")) {
            throw new IllegalArgumentException("not SDP (no v=0 line first): " + lines[0]);
        }
        List<Section> sections = new ArrayList<Section>();
        Section s = null;
        for (String line : lines) {
            if (line.isEmpty()) {
                continue;
            }
            if (!LINE.matcher(line).matches()) {
                throw new IllegalArgumentException("not an SDP line: " + line);
            }
            String value = line.substring(line.indexOf(':') + 1);
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).split(" ", 3);
                if (fields.length < 3) {
                    throw new IllegalArgumentException("bad m= line: " + line);
                }
                s = new Section(fields[0], null);
                sections.add(s);
            } else if (s == null) {
                continue;
            } else if (line.startsWith("a=ice-ufrag:")) {
                s.ufrag = value;
            } else if (line.startsWith("a=mid:")) {
                s.mid = value;
            } else if (DIRECTIONS.contains(line.substring(2))) {
                s.direction = line.substring(2);
            } else if (line.startsWith("a=candidate:")) {
                s.candidates.add(line.substring(2));
            } else if (line.matches("a=ssrc:\\d+ msid:.*")) {
                String[] fields = value.split(" ");
                s.ssrc = (int) Long.parseLong(fields[0]);
                s.msidStream = fields[1].substring("msid:".length());
                s.msidTrack = fields.length > 2 ? fields[2] : null;
            }
        }
        for (Section section : sections) {
            if (section.mid == null) {
                section.mid = section.kind;
            }
        }
        return sections;
    }

    /** The address of a "candidate:..." value if it is a UDP candidate on 127.0.0.1, else null. */
    static InetSocketAddress address(String candidate) {
        String[] f = candidate.split(" ");
        if (f.length < 6 || !f[2].equalsIgnoreCase("udp") || !f[4].equals(LOOPBACK)) {
            return null;
        }
        return new InetSocketAddress(LOOPBACK, Integer.parseInt(f[5]));
    }

    /** text with the candidate added to each m-section, and its port and address. */
    static String addCandidate(String text, String candidate, int port) {
        StringBuilder b = new StringBuilder();
        boolean inSection = false;
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("m=")) {
                if (inSection) {
                    b.append("a=").append(candidate).append(CRLF);
                }
                String[] fields = line.split(" ", 3);
                inSection = true;
                line = fields[0] + " " + port + " " + fields[2];
            } else if (inSection && line.startsWith("c=")) {
                line = "c=IN IP4 " + LOOPBACK;
            }
            b.append(line).append(CRLF);
        }
        if (inSection) {
            b.append("a=").append(candidate).append(CRLF);
        }
        return b.toString();
    }
}
