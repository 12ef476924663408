/*
 * Sets up one app and one device against a local server. The constructor starts the server and
 * takes the app from UserModule. loginBoth logs in the device first, then the app, then has each
 * side fetch its buddy list so both caches are filled. Listener and server queues are read with 10
 * s deadlines, and close releases the device, the module and the server, in that order.
 */
package com.brivaro.icvss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivaro.icvss.api.ApiConfig;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.module.UserModule;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The app (UserModule's instance) and a device (a second core in the DEVICE role), both logged in
 * to the server stand-in, as a new user would set them up.
 */
public class Harness {
    public final StubServer server = new StubServer();
    public final Listener appListener = new Listener();
    public final Listener deviceListener = new Listener();
    public UserModule module;
    public ICVSSUserInstance app;
    public CoreInstanceImpl device;

    public Harness() throws Exception {
        server.start();
        module = UserModule.getInstance(appListener);
        app = module.getUserInstance();
    }

    public JSONObject loginApp() throws Exception {
        // The app logs in over the HTTPS port, while the device uses the WSS port.
        app.brivaroLogin(RuntimeEnvironment.getApplication(), "127.0.0.1:" + server.httpsPort(), "appkey1", "token1");
        JSONObject login = appListener.next("login");
        runTokenRequest();
        return login;
    }

    /** Runs the token request that a login posts to the main looper just after the listener. */
    private static void runTokenRequest() throws Exception {
        // Waits until the login's task is really queued on the main looper, because idling an
        // empty looper would run nothing; only then is the task run.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens and logs in the device named "Door01"; waits until the server has told the app. */
    public CoreInstanceImpl loginDevice() throws Exception {
        device = new CoreInstanceImpl();
        ApiConfig config = new ApiConfig();
        config.roleType = ICVSSRoleType.DEVICE;
        device.open(config, deviceListener);
        // The device logs in through sendJsonMessage, and its answer comes as the login message on
        // deviceListener.
        device.sendJsonMessage("Door01", "device", "secret", "127.0.0.1:" + server.wssPort(), new JSONObject());
        assertEquals(4000, deviceListener.next("login").getInt("code"));
        runTokenRequest();
        return device;
    }

    /** Both logged in, and the app's buddy cache holds the device. */
    public void loginBoth() throws Exception {
        // The device goes first, so it is already online when the app fetches its list.
        loginDevice();
        loginApp();
        app.brivaroGetDeviceList();
        appListener.next("bdylist");
        // The device's own list is refreshed too, so each side knows the other before a test
        // starts.
        device.refreshBuddyList();
        deviceListener.next("bdylist");
    }

    public String appUid() throws Exception {
        return ((CoreInstanceImpl) app).getLocalUid();
    }

    /** The next request the server received with this method. */
    public JSONObject received(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Messages with any other method are taken from the queue and lost.
            JSONObject m = server.received.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && method.equals(m.optString("method"))) {
                return m;
            }
        }
        throw new AssertionError("server got no " + method);
    }

    /** Lets 120 s of main looper pass once the next ping has been posted to it. */
    public static void idleUntilPing() throws Exception {
        // Waits until a task is scheduled, then moves the looper clock on 120 s, so that task and
        // anything due before it run.
        waitFor(() -> !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms; an exception from the condition escapes at once instead of counting
        // as false.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met");
            }
            Thread.sleep(50);
        }
    }

    public void close() throws Exception {
        if (device != null) {
            // device is null if loginDevice never ran.
            device.release();
        }
        module.close();
        server.stop();
    }
}
