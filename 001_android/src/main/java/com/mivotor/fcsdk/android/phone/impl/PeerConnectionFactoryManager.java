package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;

import org.acbrtc.PeerConnectionFactory;

public class PeerConnectionFactoryManager {

    private PeerConnectionFactory factory = null;
    private static PeerConnectionFactoryManager INSTANCE = null;

    /**
     * Android globals are initialised once, with the first context. Later contexts are ignored and
     * the same factory is returned.
     */
    public PeerConnectionFactory getFactory(Context appContext) {
        if (factory == null) {
            PeerConnectionFactory.initializeAndroidGlobals(appContext);
            factory = new PeerConnectionFactory();
        }

        return factory;
    }


    /**
     * Lazily created process-wide instance shared by all peer connection clients.
     */
    public static PeerConnectionFactoryManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PeerConnectionFactoryManager();
        }

        return INSTANCE;
    }
}
