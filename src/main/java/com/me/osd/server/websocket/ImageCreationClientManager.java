package com.me.osd.server.websocket;

public class ImageCreationClientManager {
    public static boolean isClientAvailable(Long osdResourceId) {
        throw new UnsupportedOperationException();
    }
}
