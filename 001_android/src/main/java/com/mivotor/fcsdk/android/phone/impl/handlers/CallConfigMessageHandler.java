package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.acbrtc.PeerConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallConfigMessageHandler extends CallServerMessageHandler {
    private final String TAG = "CallConfigMessageHandler";

    public CallConfigMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        String callID = serverMessage.getString("callId");
        JSONArray iceServers = serverMessage.getJSONArray("iceServers");

        List<PeerConnection.IceServer> servers = new Vector<>();
        for ( int i = 0; i < iceServers.length(); i++ ) {
            // Every array element must be a JSON object; anything else throws ClassCastException.
            JSONObject is = (JSONObject)iceServers.get(i);
            String username = is.getString("username");
            String credential = is.getString("credential");
            JSONArray urls = is.getJSONArray("urls");

            for ( int j = 0; j < urls.length(); j++ ) {
                String url = urls.getString(j);
                Log.d(TAG, "handleServerMessage adding IceServer " + username + " " + url);

                if ( url != null ) {
                    // Each urls entry may hold several URIs joined by ';', and each becomes its
                    // own IceServer with the same username and credential. For example,
                    // "turn:a;turn:b" adds two servers.
                    if ( username == null ) {
                        username = "";
                    }
                    if ( credential == null ) {
                        credential = "";
                    }
                    // A URL entry may hold several server URIs separated by ';'
                    StringTokenizer st = new StringTokenizer(url, ";");

                    // StringTokenizer skips empty tokens, so "a;;b" or a trailing ';' adds no
                    // blank URI.
                    while ( st.hasMoreTokens() ) {
                        String uri = st.nextToken();
                        Log.i(TAG, "TURN server added " + uri + " - " + username);
                        PeerConnection.IceServer server = new PeerConnection.IceServer(uri, username, credential);
                        servers.add(server);
                    }
                }
            }
        }
        // This counts IceServer objects, one per URI, not one per iceServers entry.
        Log.i(TAG, "TURN servers specified in CALL_CONFIG " + servers.size());
        // An empty iceServers array still reaches handleCallConfig, with an empty list.
        getCallManager().handleCallConfig(callID, servers);
    }
}
