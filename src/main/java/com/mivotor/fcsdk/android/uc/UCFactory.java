package com.mivotor.fcsdk.android.uc;

import android.content.Context;

import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.impl.ServerMessageTransport;
import com.mivotor.fcsdk.android.uc.impl.UCImpl;

import java.util.List;

/**
 * Builds UC instances; it has only static methods.
 */
public final class UCFactory {

    private UCFactory() { }

    /**
     * Creates an instance of UC without a list of STUN servers.
     *
     * @param context The context to run in
     * @param session The session to use
     * @param listener A callback for UC
     *
     * @return A UC interface to call methods on
     */
    public static UC createUc(Context context, String session, UCListener listener) {
        // Passing null for stunServerUrls leaves the STUN servers to the call configuration.
        return createUc(context, session, null, listener);
    }

    /**
     * Creates an instance of UC.
     *
     * @param context The context to run in
     * @param session The session to use
     * @param stunServerUrls A list of STUN servers to use
     * @param listener A callback for UC
     *
     * @return A UC interface to call methods on
     */
    public static UC createUc(Context context, String session, List<String> stunServerUrls, UCListener listener) {
        ServerMessageTransport serverMessageTransport = new ServerMessageTransport();
        ServerMessageManager serverMessageManager = new ServerMessageManager(serverMessageTransport, session);
        // The manager needs the transport at construction, so the transport's listener can only be
        // set afterwards; this closes the loop.
        serverMessageTransport.setListener(serverMessageManager);

        return new UCImpl(serverMessageManager, context, stunServerUrls, listener);
    }

}
