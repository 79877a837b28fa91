package com.mivotor.fcsdk.android.impl;

import android.os.AsyncTask;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessageTransport implements WebSocketClient.Listener {

	private static final String TAG = "ServerMessageTransport";

	/**
	 * Text longer than 700 characters is split into 500-character chunks. For example, 1200
	 * characters go as parts of 500, 500 and 200, numbered 1 to 3 with total 3.
	 */
	private static final int MULTIPART_MESSAGE_MINIMUM_SIZE = 700;
	private static final int MULTIPART_MESSAGE_CHUNK_SIZE = 500;

	/**
	 * The number of miliseconds that the ServerMessageTransport will wait before attempting a reconnection after the
	 * connection is lost. The length of time chosen is determined by the number of reconnection attempts made where
	 * the nth element of this array specifies the length of time to wait before attempt n, starting at 0.
	 */
	private static final int[] RECONNECT_PERIODS = { 500, 1000, 2000, 4000, 4000, 4000, 4000 };

	/**
	 * CLOSE_CANNOT_CONNECT triggers a host lookup before retrying. Every other code retries the
	 * stored URL directly.
	 */
	private static final int CLOSE_CANNOT_CONNECT = 0;
	private static final int CLOSE_CONNECTION_LOST = -2;

	private ServerMessageTransportListener listener;

	private WebSocketClient webSocket;

	private String url;

    private boolean reachable = false;

    private boolean initialWebsocketOpened = false;

	private int lastMultipartId;

	private final StringBuilder multipartMessageBuilder = new StringBuilder();
	private final Queue<JSONObject> queuedMessages = new ArrayDeque<JSONObject>();

	private final ReentrantLock connectAttemptLock = new ReentrantLock();

	/**
	 * This indexes RECONNECT_PERIODS. It is reset on first open, when the network becomes
	 * reachable again, and on the first message after a reconnect. Once it reaches 7, onDisconnect
	 * reports failure instead of retrying.
	 */
	private int reconnectAttempt = 0;

	/**
	 * Set by a reconnection's onConnect and cleared by the next frame received. Only that frame
	 * reports the transport as reestablished.
	 */
	private boolean waitingForMessageAfterReconnect = false;

    /** The addresses that have been looked up where we will need to attempt to connect to */
    private InetAddress[] lookedUpAddresses;

    /** The hostname of the URL to connect to */
    private String host;

    // Web socket cert pinning / host name verification
    private TrustManager trustManager;
    private HostnameVerifier hostnameVerifier;
    
	// Convenience method for testing
	protected WebSocketClient createWebSocketInstance() {
		return new WebSocketClient(URI.create(url), this, null);
	}

	public ServerMessageTransportListener getListener() {
		return listener;
	}

	public void setListener(ServerMessageTransportListener listener) {
		this.listener = listener;
	}

	public void open(String url) {
	    Log.d(TAG, "open");
		this.url = url;
		System.out.println("ServerMessageTransport.open "+url);

		if (reachable) {
			// Shares the lock with reconnection threads, so creating and connecting a socket never
			// overlaps a scheduled reconnect.
			connectAttemptLock.lock();
			try {
				webSocket = createWebSocketInstance();

                // Apply hostname verification / cert pinning to the web socket client
                WebSocketClient.setTrustManager(trustManager);
                WebSocketClient.setHostnameVerifier(hostnameVerifier);

                webSocket.connect();
			} finally {
				connectAttemptLock.unlock();
			}
		} else {
			Log.i(TAG, "network is not reachable");
			// With reachable false, onDisconnect reports onTransportFailed at once instead of
			// retrying.
			onDisconnect(CLOSE_CANNOT_CONNECT, "Network unreachable");
		}
	}

	public void setNetworkReachable(boolean isReachable) {
		// Repeated calls with the same value do nothing, so only a change triggers a reopen or
		// disconnect.
		if (reachable == isReachable) {
			return;
		}

		reachable = isReachable;

		// url is non-null only between open and close, so a closed transport is not reopened.
		if (isReachable && url != null) {
			reconnectAttempt = 0;
			open(url);
		} else if (!isReachable) {
			if (webSocket != null) {
				webSocket.disconnect();
			}
			onDisconnect(CLOSE_CANNOT_CONNECT, "Network unreachable");
		}
	}

	public boolean sendServerMessage(JSONObject serverMessage) {
		Log.d(TAG, "sendServerMessage");
		Log.d(TAG, "Send: " + serverMessage.toString());

		if (webSocket != null) {
			if (webSocket.isConnected()) {
				String serverMessageString = serverMessage.toString();
				if (serverMessageString.length() > MULTIPART_MESSAGE_MINIMUM_SIZE) {
					sendMultipartServerMessage(serverMessageString);
				} else {
					Log.d(TAG, "sendTextMessage");
					webSocket.send(serverMessageString);
				}

				return true;
			} else {
				// The message is not sent or queued. The caller gets false while the reconnection
				// path starts.
				onDisconnect(CLOSE_CONNECTION_LOST, "Connection lost, reason unknown");
			}
		}

		return false;
	}

	public void close() {
		initialWebsocketOpened = false;

		// webSocket must be non-null here. Clearing url stops setNetworkReachable from reopening.
		webSocket.disconnect();
		url = null;
		webSocket = null;
	}

	private void sendMultipartServerMessage(String serverMessageString) {
		Log.d(TAG, "sendMultipartServerMessage");
		ArrayList<String> chunks = new ArrayList<String>();

		while (serverMessageString.length() > MULTIPART_MESSAGE_CHUNK_SIZE) {
			chunks.add(serverMessageString.substring(0, MULTIPART_MESSAGE_CHUNK_SIZE));
			serverMessageString = serverMessageString.substring(MULTIPART_MESSAGE_CHUNK_SIZE, serverMessageString.length());
		}

		chunks.add(serverMessageString);

		int total = chunks.size();
		int i = 1;

		for (String chunk: chunks) {
			JSONObject multipartMessage = ServerMessageBuilder.createMultipartMessage(i++, total, chunk);

			// Parts go out in order 1 to total, because the receiving side accepts only
			// consecutive ids.
			sendServerMessage(multipartMessage);
		}
	}

	/* WebSocket jar methods */
	@Override
	public void onConnect() {
		Log.d(TAG, "web socket open " + initialWebsocketOpened);

        // The first connect reports opened. Later connects wait for a received frame before
        // reporting reestablished.
        if (!initialWebsocketOpened) {
            reconnectAttempt = 0;
            initialWebsocketOpened = true;
            if (listener != null) {
                listener.onTransportOpened();
            }
        } else {
			waitingForMessageAfterReconnect = true;
		}
	}

	@Override
	public void onMessage(String message) {
		Log.d(TAG, "Received: " + message);

		JSONArray messages = getMessages(message);
		// Any frame counts as proof the reconnection works, even one that fails to parse.
		if (waitingForMessageAfterReconnect) {
			reconnectAttempt = 0;
			waitingForMessageAfterReconnect = false;

			if (listener != null) {
				listener.onTransportReestablished();
			}
		}

		if (messages != null) {
			for (int i = 0; i < messages.length(); i++) {
				try {
					JSONObject object = messages.getJSONObject(i);

					String messageType = object.getString("type");
					
					// A completed multipart body re-enters onMessage, so it may hold an array or a
					// single object.
					if (messageType.equals("MULTIPART")) {
						onMultipartMessage(object);
					} else if (listener != null) {
						listener.onServerMessage(object);
					}
				} catch (JSONException e) {
					// TODO - no message to pull out
				}
			}
		}
	}

	/**
	 * Accepts either an array of messages or one object. Anything else gives null and is ignored.
	 */
	private JSONArray getMessages(String message) {
		try {
			return new JSONArray(message);
		} catch (JSONException e) {
			JSONArray messages = new JSONArray();
			try {
				JSONObject json = new JSONObject(message);
				messages.put(json);
				return messages;
			} catch (JSONException dbg) {
				return null;
			}
		}
	}

	private void onMultipartMessage(JSONObject object) throws JSONException {
		int multipartId = object.getInt("multipartID");
		int finalMultipartId = object.getInt("finalMultipartID");
		String content = object.getString("content");

		// Id 1 always restarts assembly and discards any partial message. A part whose id is not
		// lastMultipartId + 1 is ignored.
		if (multipartId == 1) {
			multipartMessageBuilder.setLength(0);
			multipartMessageBuilder.append(content);
			lastMultipartId = multipartId;
		} else {
			if (multipartId == (lastMultipartId + 1)) {
				if (multipartId == finalMultipartId) {
					multipartMessageBuilder.append(content);
					// Reset to 0 so a stray id 2 without a new id 1 is dropped.
					lastMultipartId = 0;
					onMessage(multipartMessageBuilder.toString()); // process message
				} else {
					multipartMessageBuilder.append(content);
					lastMultipartId = multipartId;
				}
			}
			// TODO - ignore if the messages are out of order - should not happen anyway
		}
	}

	@Override
	public void onDisconnect(int code, String reason) {
		Log.e(TAG, "onDisconnect: " + code + " - " + reason);

		switch (code) {
			case CLOSE_CANNOT_CONNECT:
                // Make sure we aren't over running our maximum number of attempts
                if (reachable && reconnectAttempt < RECONNECT_PERIODS.length) {
                    new AsyncTask<String, String, Boolean>() {

                        @Override
                        protected Boolean doInBackground(String... params) {
                            try {
                                // Look up the host and work out which IP's we can connect to
                                synchronized (ServerMessageTransport.this) {
                                    // The lookup runs once. The cached addresses are reused for
                                    // every later retry and are never cleared in this class.
                                    if (ServerMessageTransport.this.lookedUpAddresses == null && url != null) {
                                        ServerMessageTransport.this.host = new URI(url).getHost();
                                        ServerMessageTransport.this.lookedUpAddresses = InetAddress.getAllByName(host);
                                    }
                                }
                            } catch (UnknownHostException e) {
                                Log.e(TAG, "Could not look up host " + host);

                                if (listener != null) {
                                    listener.onTransportFailed();

                                    return false;
                                }
                            } catch (URISyntaxException e) {
                                Log.e(TAG, "Could not parse hostname from URI " + url);

                                if (listener != null) {
                                    listener.onTransportFailed();

                                    return false;
                                }
                            }

                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean host) {
                            if (host && url != null) {
                                // Replaces the host with address number reconnectAttempt mod
                                // count. For example, with 2 addresses, attempt 3 uses index 1.
                                // replaceFirst treats the host as a regular expression.
                                scheduleReconnection(url.replaceFirst(ServerMessageTransport.this.host, lookedUpAddresses[reconnectAttempt % lookedUpAddresses.length].getHostAddress()));
                            }
                        }
                    }.execute("");
                } else {
                    // If we're not going to retry the connection then report the failure
                    if (listener != null) {
                        listener.onTransportFailed();
                    }
                }

                break;
			// A lost connection and any unknown code skip the lookup.
			case CLOSE_CONNECTION_LOST:
			default:
				// For other reasons assume we've already connected and just retry the same URL. Verify that we can
                // still reconnect and also check that we are not going over the maximum number of attempts
                if (reachable && reconnectAttempt < RECONNECT_PERIODS.length) {
                    scheduleReconnection(url);
                } else {
                    if (listener != null) {
                        listener.onTransportFailed();
                    }
                }
				break;
		}
	}

    /**
     * Schedule the reconnection attempt for this message transport
     *
     * @param url The URL being connected to
     */
    private void scheduleReconnection(final String url) {
        // Runs on its own thread because it sleeps. The lock is held across the sleep and connect,
        // so open waits for it.
        Thread reconnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAttemptLock.lock();
                try {
                    Log.d(TAG, "Connection failed, attempting reconnection after " + RECONNECT_PERIODS[reconnectAttempt] + "ms");

                    if (listener != null) {
                        listener.onTransportRetry(reconnectAttempt, RECONNECT_PERIODS[reconnectAttempt]);
                    }

                    // Post-increment: this wait uses the current attempt's period. Attempts 0 to 6
                    // wait 500, 1000, 2000, then 4000 ms four times, 19500 ms in all.
                    Thread.sleep(RECONNECT_PERIODS[reconnectAttempt++]);

                    // close sets webSocket to null, so a retry after close reports failure instead
                    // of connecting.
                    if (webSocket != null) {
                        webSocket.connect();
                    } else {
                        if (listener != null) {
                            listener.onTransportFailed();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "Interrupted while trying to reconnect");

                    if (listener != null) {
                        listener.onTransportFailed();
                    }
                } finally {
                    connectAttemptLock.unlock();
                }
            }
        }, "WebSocket reconnection attempt " + reconnectAttempt);

        reconnectThread.start();
    }

    @Override
	public void onMessage(byte[] data) {

	}

	@Override
	public void onError(Exception error) {
		Log.e(TAG, "onError "+error);
		Log.w(TAG, "Exception when attempting to connect");

		// Every socket error is treated as a failed connection, which goes through host lookup and
		// retry.
		onDisconnect(CLOSE_CANNOT_CONNECT, "Exception when attemping to connect");
	}

    public void setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }
}
