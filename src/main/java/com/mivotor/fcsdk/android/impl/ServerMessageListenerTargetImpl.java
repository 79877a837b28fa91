/*
 * Gives listener targets access to one shared ServerMessageManager, so subclasses can register
 * handlers by message type and send messages through it.
 */
package com.mivotor.fcsdk.android.impl;

import org.json.JSONObject;

public abstract class ServerMessageListenerTargetImpl<ListenerType> extends ListenerTargetImpl<ListenerType>
{
    private final ServerMessageManager serverMessageManager;

    public ServerMessageListenerTargetImpl(ServerMessageManager serverMessageManager)
    {
        this.serverMessageManager = serverMessageManager;
    }

    protected ServerMessageManager getServerMessageManager()
    {
        return serverMessageManager;
    }

    /**
     * The manager keeps one handler per type, so registering a type again replaces the earlier
     * handler.
     */
    protected void addHandler(String aMsgType, ServerMessageHandler aHandler) {
        serverMessageManager.addHandler(aMsgType, aHandler);
    }

    /**
     * The transport's success flag is lost on the way, so a dropped send is not reported here.
     */
    protected void sendServerMessage(JSONObject msg) {
        serverMessageManager.sendServerMessage(msg);
    }

}
