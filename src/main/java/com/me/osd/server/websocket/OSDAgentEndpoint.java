/*
 * Websocket endpoint at /osdagent/{clientId} for imaging agents: opening registers the session
 * with ImageCreationClientManager and sets a per-client cache flag, each text message is handed to
 * OSDAgentUtil, and closing unregisters that same session.
 */
package com.me.osd.server.websocket;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDAgentUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/osdagent/{clientId}")
public class OSDAgentEndpoint {
    private static Logger logger = Logger.getLogger("OSDLogger");

    @OnOpen
    public void onOpen(Session session, @PathParam("clientId") Long clientId) {
        // A timeout of 0 disables idle closing, so an agent that sends nothing stays connected and
        // reachable through sendData.
        session.setMaxIdleTimeout(0);
        ImageCreationClientManager.addClient(clientId, session);
        // For client 42 the key is "42_OSD_AGENT_INSTALLATION_CACHE", set to true on each connect.
        ApiFactoryProvider.getCacheAccessAPI().putCache(clientId + "_OSD_AGENT_INSTALLATION_CACHE", true);
        logger.log(Level.INFO, "Imaging agent of client {0} connected", clientId);
    }

    @OnMessage
    public void onMessage(String message, @PathParam("clientId") Long clientId) {
        try {
            OSDAgentUtil.getInstance().processAgentMessage(clientId, message);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot process the message of client " + clientId + ": " + message, e);
        }
    }

    @OnClose
    public void onClose(Session session, @PathParam("clientId") Long clientId) {
        ImageCreationClientManager.removeClient(clientId, session);
        logger.log(Level.INFO, "Imaging agent of client {0} disconnected", clientId);
    }

    @OnError
    public void onError(Session session, Throwable error) {
        logger.log(Level.WARNING, "Imaging agent connection error", error);
    }
}
