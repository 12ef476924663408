/*
 * Runs the user-role core against the stub server through a fresh Harness per test. The tests read
 * the listener's queues for the login, ping and disconnect codes the core reports, and the stub's
 * record of requests for what reached the server. Results that arrive on other threads are waited
 * for with Harness.waitFor or timed polls rather than read at once.
 */
package com.brivaro.icvss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivaro.icvss.websocket.ClientError;
import com.brivaro.icvss.websocket.ServerInfo;
import com.brivaro.icvss.websocket.WSCallback;
import com.brivaro.icvss.websocket.WSClient;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging in and out, and the keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void loginKeepsTheTokenAndLogoutEndsTheSession() throws Exception {
        // Port 1 on loopback serves as an address with no stub behind it: the login must fail
        // through the listener with code 4005 and leave the core logged out.
        h.app.brivaroLogin(RuntimeEnvironment.getApplication(), "127.0.0.1:1", "appkey1", "token1");
        assertEquals(4005, h.appListener.next("login").getInt("code"));
        assertFalse(h.app.brivaroIsLogin());

        JSONObject login = h.loginApp();
        assertEquals(4000, login.getInt("code"));
        // serverIp must carry the stub's WSS port, which is the address the stub's HTTPS
        // distribute endpoint returns, not the HTTPS port.
        assertEquals("127.0.0.1:" + h.server.wssPort(), login.getString("serverIp"));
        assertTrue(h.app.brivaroIsLogin());
        JSONObject hello = h.received("login");
        assertEquals("appkey1", hello.getString("username"));
        h.received("getok");
        // The token comes from a getok round trip on another thread, so this waits. The pattern
        // wants 36 hex digits and hyphens, the length of the UUID string the stub's getok returns
        // (32 digits plus 4 hyphens).
        Harness.waitFor(() -> h.app.brivaroGetAlarmfileUrl("f", "d").toString().matches(".*&token=[0-9a-f-]{36}&fid=f.*"));

        h.app.brivaroUserLogOut();
        assertFalse(h.app.brivaroIsLogin());
        // The stub drops a link from its count only when that link's serving thread ends, so the
        // count is waited on rather than asserted.
        Harness.waitFor(() -> h.server.links() == 0);
    }

    @Test
    public void pingPongAndLostLinks() throws Exception {
        h.loginApp();
        Harness.idleUntilPing();
        assertEquals(Integer.valueOf(4000), h.appListener.pingPongs.poll(10, TimeUnit.SECONDS));

        h.server.answerPings = false;
        Harness.idleUntilPing();
        // With pongs withheld, the same kind of ping must end in 4002 instead of 4000, and the
        // core must drop its login and its link.
        assertEquals(Integer.valueOf(4002), h.appListener.pingPongs.poll(10, TimeUnit.SECONDS));
        assertFalse(h.app.brivaroIsLogin());
        Harness.waitFor(() -> h.server.links() == 0);

        h.loginApp();
        Harness.idleUntilPing();
        // This marks when a 3 s wait for the ping just sent would end, and the sleep below runs
        // past it.
        long timeoutDue = System.currentTimeMillis() + 3000;
        h.server.closeLinks();
        // The stub sends a 1001 close frame on every link, and the core must report that to the
        // listener as disconnect 4003.
        assertEquals(Integer.valueOf(4003), h.appListener.disconnects.poll(10, TimeUnit.SECONDS));

        // The unanswered ping's timeout belonged to the lost link; the new login outlives it.
        h.loginApp();
        // Sleeps until half a second past timeoutDue, or not at all if the login took longer. A
        // bdylist round trip then shows the new session is still live.
        Thread.sleep(Math.max(0, timeoutDue + 500 - System.currentTimeMillis()));
        h.app.brivaroGetDeviceList();
        h.appListener.next("bdylist");
        assertTrue(h.app.brivaroIsLogin());
    }

    @Test
    public void aLoginTheServerNeverAnswersTimesOut() throws Exception {
        BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        // The listening socket is never accepted, so the client's connection gets no TLS or
        // WebSocket reply. Its login can only end by timeout, which is reported as error 4002.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            WSClient client = new WSClient(new WSCallback() {
                public void onPong() {}
                public void onLoginSuccess(ServerInfo serverInfo) {}
                public void onDisconnect(int code) {}
                public void onError(ClientError error) { errors.add(error.getCode()); }
                public void onText(String text) {}
                public void onBinary(byte[] data) {}
                public void onEvent(String ip, String lastIp) {}
            });
            client.login("wss://127.0.0.1:" + silent.getLocalPort() + "/brivaro/icvss/thirdparty", "device", "Door01",
                    new JSONObject(), 500);
            assertEquals(Integer.valueOf(4002), errors.poll(10, TimeUnit.SECONDS));
            assertFalse(client.isLogined());
        }
    }
}
