package com.nordelor.coolsms.ui.store.host;

/**
 * Host and port of the store server, which serves the sticker details, the sticker images
 * ("/D?f=") and the packages. The system property "coolsms.store.host" overrides the default,
 * for example "127.0.0.1:8080" for the local store server of the tests.
 */
public class StoreHost {

    public static final String DEFAULT_HOST = "theme-server.example:8080";

    public static final String HOST_PROPERTY = "coolsms.store.host";

    public static String getHost() {
        return System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
    }
}
