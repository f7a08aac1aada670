// Stand-in: replaces the platform's removed android.net.http.AndroidHttpClient; Apache's DefaultHttpClient does the work.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * An HTTP client with a user agent and 20 s timeouts. close() releases its connections.
 */
public class AndroidHttpClient extends DefaultHttpClient {

    private static final int SOCKET_TIMEOUT = 20 * 1000;

    private AndroidHttpClient() {
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), SOCKET_TIMEOUT);
        HttpConnectionParams.setSoTimeout(client.getParams(), SOCKET_TIMEOUT);
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    @Override
    public void close() {
        getConnectionManager().shutdown();
    }
}
