/*
 * Adapts Java-WebSocket's WebSocketClient to the smaller ConnectionListener. The constructor turns
 * the header pairs into a map, builds the client with Draft_6455 and the configured connect
 * timeout, and forwards each library callback to the listener. connect, disconnect, the sends and
 * ping all act on that one client. A send on a link that is not open reaches callers as a checked
 * IOException, not as the library's unchecked exception.
 */
package com.brivaro.icvss.websocket;

import com.brivaro.icvss.api.ICVSSConfig;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * One WebSocket link for WSClient, carried by Java-WebSocket; wss:// is trusted through the JVM's
 * default trust store. Callbacks come on the link's own thread.
 */
public class WebSocketConnection {

    public interface ConnectionListener {
        void onOpen();

        void onTextMessage(String text);

        void onBinaryMessage(byte[] data);

        void onClose(int code, String reason);

        void onError();

        /** A pong came back. */
        void onPong();
    }

    private final WebSocketClient client;

    public WebSocketConnection(URI uri, final ConnectionListener listener, List<NameValuePair> headers) {
        Map<String, String> httpHeaders = new HashMap<String, String>();
        for (NameValuePair header : headers) {
            // The headers go into a HashMap, so a later header with the same name replaces an
            // earlier one.
            httpHeaders.put(header.getName(), header.getValue());
        }
        client = new WebSocketClient(uri, new Draft_6455(), httpHeaders, ICVSSConfig.connectTimeoutMs) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
            }

            @Override
            public void onMessage(String message) {
                listener.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies only the bytes between position and limit and advances the buffer, so the
                // listener gets its own array.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onBinaryMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The remote flag is dropped, so the listener cannot tell which side closed.
                listener.onClose(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                // The listener gets no exception detail; only the printed stack trace carries it.
                listener.onError();
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                listener.onPong();
            }
        };
        // The SDK sends its own pings (UserManager), so the library sends none.
        client.setConnectionLostTimeout(0);
    }

    public void connect() {
        // Returns at once; the handshake runs on the client's own thread, and success shows up
        // later as onOpen.
        client.connect();
    }

    public void disconnect() {
        client.close();
    }

    public void sendText(String text) throws IOException {
        try {
            client.send(text);
        } catch (WebsocketNotConnectedException e) {
            // Wrapping the exception keeps callers on a checked IOException whether the link is
            // not open yet or is already closed.
            throw new IOException(e);
        }
    }

    public void sendBinary(byte[] data) throws IOException {
        try {
            client.send(data);
        } catch (WebsocketNotConnectedException e) {
            throw new IOException(e);
        }
    }

    public void ping() {
        client.sendPing();
    }
}
