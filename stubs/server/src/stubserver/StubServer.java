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
 * Pings get a pong unless answerPings is false. Each link is one blocking TLS socket on a thread
 * of its own that speaks WebSocket (RFC 6455) itself: text, close, ping and pong frames, each
 * message in one frame, as the SDK's client sends them.
 */
package stubserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    /** One link: its socket, and who logged in over it. */
    class Client {
        String uid, bid, name, nid;
        boolean device;
        private final Socket socket;
        private final DataInputStream in;
        private boolean closeSent;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
        }

        /** Reads the client's upgrade request and accepts it. */
        void handshake() throws Exception {
            String key = null;
            // The request line has no colon, so it passes with an empty field name. The method,
            // path, Upgrade, Connection and Sec-WebSocket-Version lines are never checked, whereas
            // RFC 6455 has a server answer a request lacking them with an HTTP error.
            for (String line = readLine(); !line.isEmpty(); line = readLine()) {
                int colon = line.indexOf(':');
                String field = colon < 0 ? "" : line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if ("Sec-WebSocket-Key".equalsIgnoreCase(field)) {
                    key = value;
                } else if ("Sec-WebSocket-Protocol".equalsIgnoreCase(field)) {
                    device = DEVICE_PROTOCOL.equals(value);
                }
            }
            byte[] hash = MessageDigest.getInstance("SHA-1")
                    .digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1));
            // The 101 reply never names a Sec-WebSocket-Protocol, even when the client offered
            // device. By RFC 6455 the link therefore runs with no subprotocol agreed, and the
            // offer only sets the role in this stub.
            String response = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(hash) + "\r\n\r\n";
            socket.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
        }

        private String readLine() throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new IOException("link closed during the handshake");
                }
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }

        /** The next text message, or null once the link is closing or gone. */
        String read() throws IOException {
            while (true) {
                int first = in.read();
                if (first < 0) {
                    return null;
                }
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                // Unmasked client frames are accepted and read as they are, whereas RFC 6455 has a
                // server close a link on which the client sends an unmasked frame.
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                // FIN and RSV bits are never checked, and continuation, binary and pong frames are
                // read and dropped. A message split over several frames is therefore lost, unlike
                // RFC 6455, which joins the fragments into one message.
                switch (first & 0x0f) {
                    case OP_TEXT:
                        return new String(payload, StandardCharsets.UTF_8);
                    case OP_CLOSE:
                        close(payload);
                        return null;
                    case OP_PING:
                        if (answerPings) {
                            send(OP_PONG, payload);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        synchronized void send(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(frame);
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 0x10000) {
                out.write(126);
                out.writeShort(payload.length);
            } else {
                out.write(127);
                out.writeLong(payload.length);
            }
            out.write(payload);
            socket.getOutputStream().write(frame.toByteArray());
        }

        /** Sends a text message; a link that is closing is not told. */
        void send(String text) {
            try {
                send(OP_TEXT, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException closing) {
                // the link is gone; its own thread cleans up
            }
        }

        /** Sends this side's close frame once: the answer to the client's, or the server's own. */
        synchronized void close(byte[] payload) throws IOException {
            if (!closeSent) {
                closeSent = true;
                send(OP_CLOSE, payload);
            }
        }
    }

    private static final String DEVICE_PROTOCOL = "device";
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int OP_TEXT = 1;
    private static final int OP_CLOSE = 8;
    private static final int OP_PING = 9;
    private static final int OP_PONG = 10;

    private final AtomicInteger counter = new AtomicInteger();
    /** Every open link. */
    private final Set<Client> links = ConcurrentHashMap.newKeySet();
    /** The links that have logged in. */
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    /** Every request a client sent, in arrival order, for a caller to look at. */
    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /** When false, pings get no pong. */
    public volatile boolean answerPings = true;

    private HttpsServer https;
    private SSLServerSocket wss;

    public void start() throws Exception {
        SSLContext ssl = sslContext(System.getProperty("stub.keystore"));
        wss = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::accept);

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
        return wss.getLocalPort();
    }

    /** How many links are open. */
    public int links() {
        return links.size();
    }

    /** Closes every client's link, as a server going away would. */
    public void closeLinks() throws IOException {
        for (Client c : links) {
            c.close(new byte[] {0x03, (byte) 0xe9}); // 1001, going away
        }
    }

    public void stop() throws Exception {
        wss.close();
        https.stop(0);
        for (Client c : links) {
            c.socket.close();
        }
    }

    private void accept() {
        while (!wss.isClosed()) {
            try {
                Client c = new Client(wss.accept());
                daemon(() -> serve(c));
            } catch (IOException e) {
                // the listening socket was closed by stop()
            }
        }
    }

    /** One link from its handshake to its close; a logged-in client's end is told to the others. */
    private void serve(Client c) {
        try (Socket socket = c.socket) {
            c.handshake();
            links.add(c);
            for (String text = c.read(); text != null; text = c.read()) {
                try {
                    handle(c, new JSONObject(text));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // the link dropped
        } finally {
            links.remove(c);
            if (clients.remove(c)) {
                notifyStatus(c, 0);
            }
        }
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

    private void handle(Client me, JSONObject msg) throws JSONException {
        received.add(new JSONObject(msg.toString()));
        String method = msg.optString("method");
        if ("login".equals(method)) {
            int n = counter.incrementAndGet();
            me.uid = "U" + n;
            me.bid = "B" + n;
            me.name = msg.optString("username");
            JSONObject extra = msg.optJSONObject("extra");
            me.nid = extra == null ? me.name : extra.optString("nid", me.name);
            clients.add(me);
            me.send(new JSONObject().put("method", "login").put("code", 4000).put("uid", me.uid)
                    .put("stunip", "127.0.0.1").put("stunport", 3478)
                    .put("turnip", "127.0.0.1").put("turnport", 3478)
                    .put("turnusr", me.uid).put("turnpass", UUID.randomUUID().toString())
                    .put("srvflx", "127.0.0.1").put("curtime", System.currentTimeMillis() / 1000)
                    .toString());
            notifyStatus(me, 1);
            return;
        }
        if (!clients.contains(me)) {
            me.send(new JSONObject().put("method", method).put("code", 4100).toString());
            return;
        }
        String to = msg.optString("to", null);
        if (to != null) {
            for (Client c : clients) {
                if (to.equals(c.uid)) {
                    c.send(msg.toString());
                }
            }
        } else if ("getok".equals(method)) {
            me.send(new JSONObject().put("method", "getok").put("code", 4000)
                    .put("token", UUID.randomUUID().toString()).put("life", 3600).toString());
        } else if ("bdylist".equals(method)) {
            JSONArray list = new JSONArray();
            JSONArray onlines = new JSONArray();
            for (Client c : others(me)) {
                list.put(new JSONObject().put("bid", c.bid).put("name", c.name).put("nick", c.name)
                        .put("role", role(c)));
                onlines.put(new JSONObject().put("bid", c.bid).put("uid", c.uid).put("nid", c.nid).put("status", 1));
            }
            me.send(new JSONObject().put("method", "bdylist").put("code", 4000).put("bdylist", list)
                    .put("onlines", onlines).toString());
        } else {
            me.send(msg.put("code", 4000).toString());
        }
    }

    private static int role(Client c) {
        return c.device ? 1 : 4;
    }

    private List<Client> others(Client me) {
        List<Client> list = new ArrayList<>();
        for (Client c : clients) {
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
        for (Client c : others(who)) {
            c.send(devst);
        }
    }
}
