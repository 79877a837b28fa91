// Stand-in for the WebRTC library (org.webrtc): a session description (offer or answer) and its
// SDP text.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public static enum Type {
        /**
         * PRANSWER is left out of this stub, so "pranswer" makes valueOf throw
         * IllegalArgumentException, unlike the library, whose Type also has PRANSWER.
         */
        OFFER, ANSWER;

        /** Takes "offer"/"answer" in any case. */
        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.ROOT));
        }
    }
}
