/*
 * Keeps the open websocket session of each connected imaging agent by client id in a concurrent
 * map shared by the endpoint's threads; the endpoint adds and removes sessions, and other code
 * checks availability and sends text.
 */
package com.me.osd.server.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

public class ImageCreationClientManager {
    private static final Map<Long, Session> CLIENTS = new ConcurrentHashMap<>();

    public static boolean isClientAvailable(Long osdResourceId) {
        Session session = osdResourceId == null ? null : CLIENTS.get(osdResourceId);
        return session != null && session.isOpen();
    }

    static void addClient(Long clientId, Session session) {
        // A new connection for the same id replaces and closes the older one, so one session per
        // client stays registered.
        Session old = CLIENTS.put(clientId, session);
        if (old != null && old != session) {
            try {
                old.close();
            } catch (IOException e) {
                // the replaced connection is gone already
            }
        }
    }

    static void removeClient(Long clientId, Session session) {
        // The two-argument remove only removes while this session is still mapped, so a late close
        // of a replaced session keeps its successor registered.
        CLIENTS.remove(clientId, session);
    }

    public static void sendData(Long clientId, String data) throws IOException {
        Session session = clientId == null ? null : CLIENTS.get(clientId);
        if (session == null || !session.isOpen()) {
            throw new IOException("The agent of client " + clientId + " is not connected");
        }
        // Locking on the session keeps two threads from writing on its basic remote at once.
        synchronized (session) {
            session.getBasicRemote().sendText(data);
        }
    }
}
