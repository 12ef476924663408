/*
 * Runs one whole app-to-device session against a StubServer under Robolectric. A device core logs
 * in over the server's WebSocket port, then the user instance logs in over its HTTPS port, lists
 * devices, asks the device for its info, opens and closes a video call, and logs out. Each side's
 * Printer queues every message its core delivers, and await blocks the test thread on that queue,
 * so each step waits for its reply before the next call. The device's Printer also answers
 * deviceinfo requests and open calls itself, which is what lets the app's awaits succeed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.brivaro.icvss.api.ApiConfig;
import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.module.UserModule;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The host app's part, with Robolectric as the Android host: it logs in to the server stand-in,
 * lists the devices, asks a device for its info, calls it, and logs out. A second core plays the
 * device. main runs it through Robolectric's runner.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    /** Prints what a core hands its listener and keeps it for waiting on. */
    static class Printer implements ICVSSListener {
        final String who;
        /**
         * Filled on the core's callback thread and drained by await on the test thread;
         * LinkedBlockingQueue carries the hand-off between the two.
         */
        final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        CoreInstanceImpl device; // set for the device: it answers what the app asks

        Printer(String who) {
            this.who = who;
        }

        @Override
        public void onDisconnect(int type) {
            System.out.println(who + " disconnected: " + type);
        }

        @Override
        public void onPingPong(int type) {
            System.out.println(who + " ping-pong: " + type);
        }

        @Override
        public void onMeaasgeResponse(JSONObject res) {
            System.out.println(who + " <- " + res);
            messages.add(res);
            try {
                String method = res.optString("method");
                if (device != null && "deviceinfo".equals(method)) {
                    // Answers a deviceinfo request with from and to swapped, so the reply goes
                    // back to the asker, who awaits it as deviceinfo_result.
                    device.sendMessage(new JSONObject().put("method", "deviceinfo_result").put("from", res.get("to"))
                            .put("to", res.get("from")).put("version", "1.0.3").put("battery", 87).toString());
                } else if (device != null && "call".equals(method) && "open".equals(res.optString("state"))) {
                    // Accepts a call only in its open state, using its sid; call messages in any
                    // other state fall through untouched.
                    device.acceptCall(res.getString("sid"), null, true);
                }
            } catch (Exception e) {
                // A message missing a field such as to or sid is printed and ignored, so the
                // callback keeps running for later messages.
                e.printStackTrace();
            }
        }

        JSONObject await(String method) throws InterruptedException {
            // Each poll waits up to 15 seconds and the wait restarts after every message, so it
            // gives up only after 15 quiet seconds. Messages of other methods are consumed and
            // lost, so a later await cannot see them.
            for (JSONObject m; (m = messages.poll(15, TimeUnit.SECONDS)) != null; ) {
                if (method.equals(m.optString("method"))) {
                    return m;
                }
            }
            throw new IllegalStateException(who + " got no " + method);
        }
    }

    @Test
    public void app() throws Exception {
        StubServer server = new StubServer();
        server.start();

        Printer deviceListener = new Printer("device");
        CoreInstanceImpl device = new CoreInstanceImpl();
        ApiConfig config = new ApiConfig();
        config.roleType = ICVSSRoleType.DEVICE;
        device.open(config, deviceListener);
        deviceListener.device = device;
        // Logs the device in as Door01 with the role name device at the server's WebSocket port;
        // the test waits for its login reply before the app starts.
        device.sendJsonMessage("Door01", "device", "secret", "127.0.0.1:" + server.wssPort(), new JSONObject());
        deviceListener.await("login");

        Printer appListener = new Printer("app");
        UserModule module = UserModule.getInstance(appListener);
        ICVSSUserInstance app = module.getUserInstance();
        System.out.println("SDK " + app.getBrivaroSdkVersion());
        // The Robolectric application serves as the Context, and the HTTPS port is used here
        // rather than the WebSocket one.
        app.brivaroLogin(RuntimeEnvironment.getApplication(), "127.0.0.1:" + server.httpsPort(), "appkey1", "token1");
        appListener.await("login");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle(); // the token request the login posted

        app.brivaroGetDeviceList();
        JSONObject list = appListener.await("bdylist");
        // Takes the first online device's uid for the call; an empty onlines array makes
        // getJSONObject throw and fails the test.
        String deviceUid = list.getJSONArray("onlines").getJSONObject(0).getString("uid");
        // The device refreshes its own buddy list so it knows the app, since SessionFactory drops
        // transport messages from buddies it cannot find.
        device.refreshBuddyList();
        deviceListener.await("bdylist");

        // The reply comes from the device Printer's deviceinfo branch.
        app.brivaroGetDeviceInfo("door01");
        appListener.await("deviceinfo_result");

        // Robolectric supplies the Surface and SurfaceTexture classes off-device.
        String callId = app.brivaroOpenCall(deviceUid, new Surface(new SurfaceTexture(1)));
        System.out.println("app: call " + callId);
        // Both sides must report playing before the call is closed.
        appListener.await("videoplay_status_playing");
        deviceListener.await("videoplay_status_playing");
        app.brivaroCloseCall(callId);
        // Skips call messages whose state is not close; if close never comes, await throws after
        // 15 quiet seconds.
        while (!"close".equals(deviceListener.await("call").optString("state"))) {
            // the call's earlier messages
        }
        System.out.println("app: call " + callId + " closed");

        app.brivaroUserLogOut();
        System.out.println("app: logged in " + app.brivaroIsLogin());
        // Both cores are shut down before the server they talk to is stopped.
        module.close();
        device.release();
        server.stop();
    }

    public static void main(String[] args) {
        // Runs the class under its RobolectricTestRunner, prints each failure's stack trace, and
        // exits with 0 only if every test passed.
        Result result = new JUnitCore().run(AppExample.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
