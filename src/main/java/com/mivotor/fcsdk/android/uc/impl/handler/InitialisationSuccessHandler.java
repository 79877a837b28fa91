/*
 * Records the server's SWIFT version on the session, then reports the session as started.
 */
package com.mivotor.fcsdk.android.uc.impl.handler;

import android.util.Log;

import com.mivotor.fcsdk.android.uc.impl.UCImpl;

import org.json.JSONObject;

public class InitialisationSuccessHandler extends UCServerMessageHandler {

    private final String TAG = "InitialisationSuccessHandler";

    public InitialisationSuccessHandler(UCImpl uc) {
        super(uc);
    }

    public void handleServerMessage(JSONObject message) {
        int swiftVersion = 0;
        // A missing or non-numeric swift-version is caught and logged, leaving 0.
        try {
            String version = message.getString("swift-version");
            swiftVersion = Integer.valueOf(version);
            Log.d(TAG, "SWIFT version number " + version);
        } catch (Exception ex) {
            Log.e(TAG, "Could not determine SWIFT version number.");
        }

        // The version is set first so listeners calling getPhone in onSessionStarted get it.
        getUc().setSwiftVersion(swiftVersion);
        getUc().onSessionStarted();
    }
}
