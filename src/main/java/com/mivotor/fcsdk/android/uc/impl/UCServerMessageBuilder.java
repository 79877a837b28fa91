/*
 * Builds the JSON messages the UC session sends and names the message types and fields the session
 * handlers use. The initialisation message goes out at session start and the capabilities message
 * after each successful initialisation. The user-agent and version strings are computed once, at
 * class load, from device build data and the SDK version.
 */
package com.mivotor.fcsdk.android.uc.impl;

import android.os.Build;

import com.mivotor.fcsdk.android.SdkVersion;
import com.mivotor.fcsdk.android.impl.ServerMessageBuilder;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UCServerMessageBuilder extends ServerMessageBuilder {

    //------------------- message fields --------------------
    public static final String MESSAGE_TYPE_INITIALISE = "INITIALISE";
    /**
     * UCImpl registers its handlers under literal strings equal to these incoming types, so
     * renaming one means changing both places.
     */
    public static final String MESSAGE_TYPE_INITIALISATION_SUCCESS = "INITIALISATION_SUCCESS";
    public static final String MESSAGE_TYPE_INITIALISATION_ERROR = "INITIALISATION_ERROR";
    public static final String MESSAGE_TYPE_ENDPOINT_CAPABILITIES = "CAPABILITIES";
    public static final String MESSAGE_TYPE_SYSTEM_FAILURE = "SYSTEM_FAILURE";
    public static final String MESSAGE_TYPE_GENERIC_ERROR = "GENERIC_ERROR";

    /**
     * GenericErrorHandler reads both fields with getString, so a GENERIC_ERROR message must carry
     * each of them.
     */
    public static final String MESSAGE_FIELD_ERROR = "errorType";
    public static final String MESSAGE_FIELD_REASON = "reasonPhrase";

    public static final String MESSAGE_FIELD_CAPABILITIES = "capabilities";

    public static final String MESSAGE_FIELD_CAPABILITIES_REQUIRES_TRICKLE_ICE =
            "requires-trickle-ice";
    public static final String MESSAGE_FIELD_CAPABILITIES_SUPPORTS_BUNDLE =
            "supports-bundle";
    public static final String MESSAGE_FIELD_CAPABILITIES_SUPPORTS_RENEGOTIATION =
            "supports-renegotiation";
    public static final String MESSAGE_FIELD_CAPABILITIES_AVAILABLE_MEDIA_TRANSPORTS =
            "available-media-transports";
    public static final String MESSAGE_FIELD_CAPABILITIES_CLIENT_NAME = "client-name";
    public static final String MESSAGE_FIELD_CAPABILITIES_CLIENT_VERSION = "client-version";
    public static final String MESSAGE_FIELD_CAPABILITIES_USER_AGENT = "user-agent";

    private static final String USER_AGENT_STRING =
            "Android " + getOSVersion() + " " + getDeviceName();
    private static final String SDK_VERSION_STRING = getSdkVersionString();

    //------------------- message creators --------------------

    /**
     * Creates the session initialisation message
     */
    public static JSONObject createInitialisationMessage() {
        return createMessageWithType(MESSAGE_TYPE_INITIALISE);
    }

    public static JSONObject createCapabilitiesMessage() {
        try {
            JSONObject capabilityMap = new JSONObject();
            // The flags are fixed: trickle ICE is not required, bundling and renegotiation are
            // supported, and WEBRTC_UDP is the only transport offered.
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_REQUIRES_TRICKLE_ICE, false);
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_SUPPORTS_BUNDLE, true);
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_SUPPORTS_RENEGOTIATION, true);

            JSONArray mediaTransportArray =
                    new JSONArray(Arrays.asList("WEBRTC_UDP"));
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_AVAILABLE_MEDIA_TRANSPORTS,
                              mediaTransportArray);
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_CLIENT_NAME, "Android");
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_CLIENT_VERSION, SDK_VERSION_STRING);
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_USER_AGENT, USER_AGENT_STRING);

            // The user agent is sent twice, at the top level and inside the capabilities object.
            return createMessageWithType(MESSAGE_TYPE_ENDPOINT_CAPABILITIES,
                                         MESSAGE_FIELD_CAPABILITIES_USER_AGENT, USER_AGENT_STRING,
                                         MESSAGE_FIELD_CAPABILITIES, capabilityMap);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked and callers need no handler.
            throw new IllegalArgumentException("Failed to build CAPABILITIES SWIFT message.", e);
        }
   }

    private static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Avoids repeating the maker: with manufacturer Acme, model Acme X1 stays Acme X1, and
        // model X1 also becomes Acme X1. The match is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private static String getSdkVersionString() {
        final String sdkVersion = SdkVersion.SDK_VERSION_NUMBER;
        // The dot is escaped because split takes a regular expression.
        final String[] parts = sdkVersion.split("\\.");
        String updated = "";
        for (String part : parts) {
            // One-character parts are zero-padded, so 3.1.12 becomes 030112.
            if (part.length() == 1) {
                updated += "0" + part;
            } else {
                updated += part;
            }
        }
        // Right-pads to eight characters, so 030112 becomes 03011200; longer results are not cut.
        while (updated.length() < 8) {
            updated = updated + "0";
        }
        return updated;
    }
}
