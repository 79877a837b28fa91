package com.mivotor.fcsdk.android.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages sending and receiving of messages from the FCS server.
 */
public class ServerMessageManager implements ServerMessageTransportListener {

	private final Map<String, ServerMessageHandler> handlers = new HashMap<String, ServerMessageHandler>();

	private TransportFailureHandler transportFailureHandler;

	private ServerMessageTransport transport;
	private String transportUrl;

	private JSONObject startMessage;
	
	/**
	 * transportUrl is decoded once here. If URL decoding fails it is null, and open later receives
	 * null.
	 */
	public ServerMessageManager(ServerMessageTransport transport, String transportUrl) {
		this.transport = transport;
		// The session passed in is encoded; decode it into the web socket URL
		String transportUrlRaw = decodeSessionId(transportUrl);
		this.transportUrl = transportUrlRaw;
	}

	/**
	 * A later call with the same message type replaces the earlier handler.
	 */
	public void addHandler(String messageType, ServerMessageHandler handler) {
		handlers.put(messageType, handler);
	}

	public void setNetworkReachable(boolean isReachable) {
		transport.setNetworkReachable(isReachable);
	}

	/**
	 * The start message is sent from onTransportOpened. The transport fires that only on its first
	 * successful connect, so it is not sent again after a reconnection.
	 */
	public void startWithServerMessage(TransportFailureHandler transportFailureHandler, JSONObject message) {
		this.transportFailureHandler = transportFailureHandler;
		this.startMessage = message;

		transport.open(transportUrl);
	}

	public void sendServerMessage(JSONObject message) {
		transport.sendServerMessage(message);
	}

	public void stop() {
		transport.close();
	}

	@Override
	public void onTransportOpened() {
		if(startMessage != null) {
			sendServerMessage(startMessage);
		}
	}

	@Override
	public void onServerMessage(JSONObject message) {
		try {
			String messageType = message.getString("type");
			ServerMessageHandler handler;

			// A type with no registered handler is dropped without notice.
			if ((handler = handlers.get(messageType)) != null) {
				handler.handleServerMessage(message);
			}
		} catch (JSONException e) {
			// Should never happen as message validity check is done in
			// transport layer.
			e.printStackTrace();
		}
	}

	@Override
	public void onTransportFailed() {
		if (transportFailureHandler != null) {
			transportFailureHandler.handleTransportFailure();
		}
	}
	
	/**
	 * URL decodes the session ID and then maps each of its characters from the
	 * substitution alphabet back to the plain alphabet.
	 * 
	 * @param sessionIdRaw the encoded session ID
	 * @return The decoded session ID, or null if URL decoding fails.
	 */
	private static String decodeSessionId(String sessionIdRaw) {
		
		// The two strings are aligned by index. A character found at position n of the second
		// string is replaced by the character at position n of the first, so both must keep the
		// same length and order. A character missing from the second string makes indexOf return
		// -1, and charAt then throws.
		String unicfg = "/:?#[]@%$&'()*+,;=._~- ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
		String inunicfg = "!:?#[]@%$&'()*+,;=._~- 0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";
			
		String unescsessionId =null;
		try {
			// URL decoding runs before substitution, so percent escapes and '+' are resolved
			// first, using the platform default charset.
			unescsessionId = URLDecoder.decode(sessionIdRaw, Charset.defaultCharset().displayName());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} 
		
		
		StringBuilder tOut = new StringBuilder();
	    
	    // Step through the whole thing
		int strLen = unescsessionId.length();
		  for (int i=0; i<strLen; i++){
			  tOut.append(unicfg.charAt(inunicfg.indexOf(unescsessionId.charAt(i))));
		}
		  
		String tmpstring = tOut.toString();
		
		return  tmpstring;
	}

	@Override
	public void onTransportRetry(int attemptNumber, long delay) {
		if (transportFailureHandler != null) {
			transportFailureHandler.handleTransportRetry(attemptNumber, delay);
		}
	}

	@Override
	public void onTransportReestablished() {
		if (transportFailureHandler != null) {
			transportFailureHandler.handleTransportReestablished();
		}
	}

    public void setTrustManager(TrustManager trustManager) {
        transport.setTrustManager(trustManager);
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        transport.setHostnameVerifier(hostnameVerifier);
    }
}
