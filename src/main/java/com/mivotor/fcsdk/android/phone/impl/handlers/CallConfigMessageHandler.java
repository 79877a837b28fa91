package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Turns the iceServers array of a call configuration message into one PeerConnection.IceServer per
 * URI and hands the list to the call manager for the call named by callId.
 */
public class CallConfigMessageHandler extends CallServerMessageHandler {
	
	private final String TAG = "CallConfigMessageHandler";
	
	public CallConfigMessageHandler(PhoneImpl phone) {
		super(phone);
	}
	
	@Override
	public void handleServerMessage(JSONObject message) throws JSONException {
		String callId = message.getString("callId");
		
		JSONArray iceServers = message.getJSONArray("iceServers");
		
		//list of PeerConnection.IceServer to pass to the call manager
		List<PeerConnection.IceServer> servers = new Vector<PeerConnection.IceServer>();
		
		// Each entry must carry username, credential and urls; a missing key throws JSONException,
		// which aborts the whole message, so the call manager receives no servers at all.
		for(int i=0 ;i<iceServers.length(); i++){
            // Every array element must be a JSON object; anything else throws ClassCastException.
			JSONObject serv = (JSONObject)iceServers.get(i);
			
			String user = serv.getString("username");
			String pass = serv.getString("credential");
			JSONArray urls = serv.getJSONArray("urls");
			
			//currently this code loops each url
			for(int j=0; j< urls.length(); j++){
				String uri = urls.getString(j);
				Log.d(TAG, "handleServerMessage adding IceServer " + user + " " +  uri);
				
				if (null != uri) {  
					if (null == user) {
						user = "";
					}
					if (null == pass) {
						pass = "";
					}
					
					//a url may hold several uris separated by ';'
					//set up a separate PeerConnection.IceServer per uri
					StringTokenizer tokenizer = new StringTokenizer(uri, ";");
					// StringTokenizer skips empty segments, so "turn:a;turn:b;" yields two
					// servers, both with this entry's username and credential.
					while (tokenizer.hasMoreTokens()) {
						String t = tokenizer.nextToken();
						Log.i(TAG, "TURN server added " + t + " - " +  user);
						PeerConnection.IceServer server = new PeerConnection.IceServer(t, user, pass);
						servers.add(server);
					}
				}
			}
		}
        // This counts IceServer objects, one per URI, not one per iceServers entry.
		Log.w(TAG, "TURN servers specified in CALL_CONFIG " + servers.size());

		// The list can be empty, for example when every entry has an empty urls array;
		// handleCallConfig is still called.
        // An empty iceServers array still reaches handleCallConfig, with an empty list.
		getCallManager().handleCallConfig(callId,servers);
	}
	
}
