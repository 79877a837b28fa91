package com.mivotor.fcsdk.android.uc.impl;

import com.mivotor.fcsdk.android.impl.ServerMessageBuilder;

import org.json.JSONObject;

/**
 * Abstract holder of the UC session wire strings and the builder for the session start message.
 */
public abstract class UCServerMessageBuilder extends ServerMessageBuilder {
    //------------------- message fields --------------------
    public static final String MESSAGE_TYPE_INITIALISE = "INITIALISE";
    public static final String MESSAGE_TYPE_INITIALISATION_SUCCESS = "INITIALISATION_SUCCESS";
    public static final String MESSAGE_TYPE_INITIALISATION_ERROR = "INITIALISATION_ERROR";
    public static final String MESSAGE_TYPE_SYSTEM_FAILURE = "SYSTEM_FAILURE";
    public static final String MESSAGE_TYPE_GENERIC_ERROR = "GENERIC_ERROR";

    /**
     * The constant names differ from the wire keys errorType and reasonPhrase, so search by value
     * as well when tracing them.
     */
    public static final String MESSAGE_FIELD_ERROR = "errorType";
    public static final String MESSAGE_FIELD_REASON = "reasonPhrase";

    //------------------- message creators --------------------

    /**
     * Creates the session initialisation message
     */
    public static JSONObject createInitialisationMessage()  {
        // The message consists of the INITIALISE type alone.
        return createMessageWithType(MESSAGE_TYPE_INITIALISE);
    }
}
