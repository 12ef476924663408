/*
 * Turns each listener callback into an entry on one of three unbounded public queues, so tests can
 * wait on core events with timeouts. next polls the message queue in 100 ms steps for up to ten
 * seconds, discarding messages of any other method, and fails the test with an AssertionError when
 * none arrives in time.
 */
package com.brivaro.icvss;

import com.brivaro.icvss.api.ICVSSListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Records what a core hands its listener, for the tests to wait on. */
public class Listener implements ICVSSListener {
    public final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
    public final BlockingQueue<Integer> pingPongs = new LinkedBlockingQueue<>();
    public final BlockingQueue<Integer> disconnects = new LinkedBlockingQueue<>();

    @Override
    public void onDisconnect(int type) {
        disconnects.add(type);
    }

    @Override
    public void onPingPong(int type) {
        pingPongs.add(type);
    }

    @Override
    public void onMeaasgeResponse(JSONObject res) {
        messages.add(res);
    }

    /** The next message whose method is the given one; others before it are dropped. */
    public JSONObject next(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JSONObject m = messages.poll(100, TimeUnit.MILLISECONDS);
            // optString gives an empty string when the key is absent, so a message without a
            // method never matches and is discarded.
            if (m != null && method.equals(m.optString("method"))) {
                return m;
            }
        }
        throw new AssertionError("no " + method + " message");
    }
}
