/*
 * Stand-in for the ICVSS cloud server (a server that commands other machines, which can't be had
 * here), on 127.0.0.1 only, with the self-signed localhost key that the build makes (system
 * property stub.keystore, password "changeit").
 *   HTTPS GET /distribute/icvss/thirdparty -> {"ip":"127.0.0.1:<wss port>"}
 *   WSS /brivaro/icvss/thirdparty:
 *     login   -> code 4000 with a new uid and 127.0.0.1 stun/turn fields; the role is "device"
 *                when the Sec-WebSocket-Protocol header says so, else the app's ("user")
 *     getok   -> a new token
 *     bdylist -> every logged-in client of the other role (bdylist and onlines)
 *     a login or logout sends devst to the clients of the other role
 *     a message with "to" goes to that uid unchanged
 *     any other request comes back as itself with "code":4000
 * Pings are answered by the WebSocket library unless answerPings is false. The WebSocket server
 * speaks plain TCP on another loopback port; each TLS link on the wss port is relayed to it byte
 * for byte, since the library's own TLS channel can leave received bytes unread.
 */
package stubserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    /** One logged-in link. */
    static class Client {
        String uid, bid, name, nid;
        boolean device;
    }

    private static final String DEVICE_PROTOCOL = "device";

    private final AtomicInteger counter = new AtomicInteger();
    private final Map<WebSocket, Client> clients = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    /** Every request a client sent, in arrival order, for a caller to look at. */
    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /** When false, pings get no pong. */
    public volatile boolean answerPings = true;

    private HttpsServer https;
    private WebSocketServer wss;
    private SSLServerSocket tls;

    public void start() throws Exception {
        SSLContext ssl = sslContext(System.getProperty("stub.keystore"));
        wss = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                Client c = new Client();
                c.device = DEVICE_PROTOCOL.equals(handshake.getFieldValue("Sec-WebSocket-Protocol"));
                conn.setAttachment(c);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    handle(conn, new JSONObject(message));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                Client c = clients.remove(conn);
                if (c != null) {
                    notifyStatus(c, 0);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                if (answerPings) {
                    super.onWebsocketPing(conn, f);
                }
            }
        };
        wss.setReuseAddr(true);
        wss.start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("wss did not start");
        }
        tls = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::relay);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/distribute/icvss/thirdparty", exchange -> {
            byte[] body = ("{\"ip\":\"127.0.0.1:" + wssPort() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.start();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int wssPort() {
        return tls.getLocalPort();
    }

    /** How many links are open. */
    public int links() {
        return wss.getConnections().size();
    }

    /** Closes every client's link, as a server going away would. */
    public void closeLinks() {
        for (WebSocket conn : wss.getConnections()) {
            conn.close(1001, "server closing");
        }
    }

    public void stop() throws Exception {
        tls.close();
        https.stop(0);
        wss.stop(1000);
    }

    /** Takes each TLS link and relays its bytes to the WebSocket server and back. */
    private void relay() {
        while (!tls.isClosed()) {
            try {
                Socket outer = tls.accept();
                Socket inner = new Socket("127.0.0.1", wss.getPort());
                pump(outer, inner);
                pump(inner, outer);
            } catch (IOException e) {
                // the listening socket was closed by stop()
            }
        }
    }

    /** Copies one direction until it ends, then closes both sockets. */
    private static void pump(Socket from, Socket to) {
        daemon(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other direction closed the sockets
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void handle(WebSocket conn, JSONObject msg) throws JSONException {
        received.add(new JSONObject(msg.toString()));
        String method = msg.optString("method");
        Client me = conn.getAttachment();
        if ("login".equals(method)) {
            int n = counter.incrementAndGet();
            me.uid = "U" + n;
            me.bid = "B" + n;
            me.name = msg.optString("username");
            JSONObject extra = msg.optJSONObject("extra");
            me.nid = extra == null ? me.name : extra.optString("nid", me.name);
            clients.put(conn, me);
            conn.send(new JSONObject().put("method", "login").put("code", 4000).put("uid", me.uid)
                    .put("stunip", "127.0.0.1").put("stunport", 3478)
                    .put("turnip", "127.0.0.1").put("turnport", 3478)
                    .put("turnusr", me.uid).put("turnpass", UUID.randomUUID().toString())
                    .put("srvflx", "127.0.0.1").put("curtime", System.currentTimeMillis() / 1000)
                    .toString());
            notifyStatus(me, 1);
            return;
        }
        if (!clients.containsKey(conn)) {
            conn.send(new JSONObject().put("method", method).put("code", 4100).toString());
            return;
        }
        String to = msg.optString("to", null);
        if (to != null) {
            for (Map.Entry<WebSocket, Client> e : clients.entrySet()) {
                if (to.equals(e.getValue().uid)) {
                    e.getKey().send(msg.toString());
                }
            }
        } else if ("getok".equals(method)) {
            conn.send(new JSONObject().put("method", "getok").put("code", 4000)
                    .put("token", UUID.randomUUID().toString()).put("life", 3600).toString());
        } else if ("bdylist".equals(method)) {
            JSONArray list = new JSONArray();
            JSONArray onlines = new JSONArray();
            for (Client c : others(me)) {
                list.put(new JSONObject().put("bid", c.bid).put("name", c.name).put("nick", c.name)
                        .put("role", role(c)));
                onlines.put(new JSONObject().put("bid", c.bid).put("uid", c.uid).put("nid", c.nid).put("status", 1));
            }
            conn.send(new JSONObject().put("method", "bdylist").put("code", 4000).put("bdylist", list)
                    .put("onlines", onlines).toString());
        } else {
            conn.send(msg.put("code", 4000).toString());
        }
    }

    private static int role(Client c) {
        return c.device ? 1 : 4;
    }

    private List<Client> others(Client me) {
        List<Client> list = new ArrayList<>();
        for (Client c : clients.values()) {
            if (c.device != me.device) {
                list.add(c);
            }
        }
        return list;
    }

    private void notifyStatus(Client who, int status) {
        String devst;
        try {
            devst = new JSONObject().put("method", "devst").put("bid", who.bid).put("uid", who.uid)
                    .put("nid", who.nid).put("name", who.name).put("nick", who.name).put("role", role(who))
                    .put("status", status).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<WebSocket, Client> e : clients.entrySet()) {
            if (e.getValue().device != who.device) {
                try {
                    e.getKey().send(devst);
                } catch (WebsocketNotConnectedException closing) {
                    // a link that is closing is not told; the others still are
                }
            }
        }
    }
}
