package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;

/**
 * Process-wide holder: every PeerConnectionClient gets the same factory from this one instance
 * until disposeFactory drops it.
 */
public class PeerConnectionFactoryManager {

    private PeerConnectionFactory factory = null;
    private static PeerConnectionFactoryManager INSTANCE = null;

    /**
     * Android globals are initialised once, with the first context. Later contexts are ignored and
     * the same factory is returned, until disposeFactory.
     */
    public PeerConnectionFactory getFactory(Context context) {

        // Android globals must be initialized before the first factory is built; after
        // disposeFactory the next call does both again.
        if(factory == null) {
            PeerConnectionFactory.initializeAndroidGlobals(context);
            factory = new PeerConnectionFactory();
        }

        return factory;
    }

    /**
     * Lazily created process-wide instance shared by all peer connection clients.
     */
    public static PeerConnectionFactoryManager getInstance() {

        if(INSTANCE == null){
            INSTANCE = new PeerConnectionFactoryManager();
        }

        return INSTANCE;
    }

    public void disposeFactory(){
        if(factory!=null){
            factory.dispose();
        }
        factory = null; //wipe the handle now
    }
}
