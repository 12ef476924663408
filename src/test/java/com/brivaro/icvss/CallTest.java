/*
 * Runs video calls end to end between the app and the device that Harness logs in, then checks
 * what reached the server, both listeners and the native layer. The native layer writes one line
 * per native call to the temp file named by the icvss.stub.log property, and nativeLines counts
 * those lines by prefix. callRuns is the shared path: the device sees the open, both sides punch,
 * the device accepts, and both sides report playing. The tests then cover closing, the TURN
 * fallback, refusals and release.
 */
package com.brivaro.icvss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.view.Surface;
import android.view.SurfaceView;

import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.core.module.call.CallPolicy;
import com.brivaro.icvss.jni.VideoCall;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A video call from the app to a device over the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private File nativeLog;
    private Harness h;
    private String deviceUid;

    @Before
    public void setUp() throws Exception {
        nativeLog = File.createTempFile("icvss", ".log");
        // Set before Harness is built, so the native layer writes to this file from the very first
        // native call.
        System.setProperty("icvss.stub.log", nativeLog.getPath());
        h = new Harness();
        h.loginBoth();
        deviceUid = h.device.getLocalUid();
    }

    @After
    public void tearDown() throws Exception {
        // failP2p is cleared first so a TURN test cannot carry it into the next test; the log
        // property stays set until after close, so teardown still has a file to write to.
        System.clearProperty("icvss.stub.failP2p");
        h.close();
        System.clearProperty("icvss.stub.log");
        nativeLog.delete();
    }

    /**
     * Reads the whole file on every call, so counts add up over the whole test; a prefix such as
     * "VideoCall.nativeCapture(" + id matches only calls whose arguments begin that way.
     */
    private List<String> nativeLines(String prefix) throws Exception {
        return Files.readAllLines(nativeLog.toPath()).stream()
                .filter(l -> l.startsWith("icvss: " + prefix)).collect(Collectors.toList());
    }

    /** The next call message with this state and sid. */
    private static JSONObject nextCall(Listener l, String state, String sid) throws Exception {
        // Any other message polled while waiting is discarded, so a later wait on the same
        // listener cannot see it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JSONObject m = l.messages.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && "call".equals(m.optString("method")) && state.equals(m.optString("state"))
                    && sid.equals(m.optString("sid"))) {
                return m;
            }
        }
        throw new AssertionError("no call " + state + " " + sid);
    }

    /**
     * Has no deadline of its own; it relies on Harness.received throwing after 10 s, and it drops
     * call messages in any other state.
     */
    private JSONObject serverGot(String state) throws Exception {
        while (true) {
            JSONObject m = h.received("call");
            if (state.equals(m.optString("state"))) {
                return m;
            }
        }
    }

    /** The device accepts the app's call; both sides play. Returns the call id. */
    private String callRuns(String callId) throws Exception {
        assertNotNull(callId);
        nextCall(h.deviceListener, "open", callId);
        // the device accepts once both sides have punched, so the app has its p2p result before the accept
        Harness.waitFor(() -> nativeLines("TransportP2P.nativePunch").size() == 2);
        h.device.acceptCall(callId, null, true);
        h.appListener.next("videoplay_status_playing");
        h.deviceListener.next("videoplay_status_playing");
        List<String> channels = nativeLines("VideoCall.nativeSetChannel");
        // Each side sets its channel once, and neither may pass 0 as the last argument.
        assertEquals(2, channels.size());
        for (String line : channels) {
            assertTrue(line, !line.endsWith(", 0)"));
        }
        return callId;
    }

    @Test
    public void callOverP2pWithAudioSnapAndClose() throws Exception {
        String id = callRuns(h.app.brivaroOpenCall(deviceUid, new Surface(new SurfaceTexture(1))));
        // When P2P works, the server's update names the route "punch".
        assertEquals("punch", serverGot("update").getString("type"));

        h.app.brivaroAudioPlayEnable(false, id);
        h.app.brivaroAudioPlayEnable(true, id);
        h.app.brivaroAudioRecordEnable(false, id);
        h.app.brivaroAudioRecordEnable(true, id);
        h.app.brivaroSnapCapture(9, id);
        // The capture is checked by waiting, not at once: exactly one capture line for this call
        // with 640 by 360 must appear.
        Harness.waitFor(() -> nativeLines("VideoCall.nativeCapture(" + id + ", 640, 360,").size() == 1);
        // Each pause or resume logs one native call, so each toggle pair gives one line of each
        // kind.
        assertEquals(1, nativeLines("VideoCall.nativePauseAudioPlay").size());
        assertEquals(1, nativeLines("VideoCall.nativeResumeAudioPlay").size());
        // the client's policy starts the call with its audio record paused (defaultPauseAudioRecord)
        assertEquals(2, nativeLines("VideoCall.nativePauseAudioRecord").size());
        assertEquals(1, nativeLines("VideoCall.nativeResumeAudioRecord").size());

        h.app.brivaroCloseCall(id);
        assertEquals(id, serverGot("close").getString("sid"));
        nextCall(h.deviceListener, "close", id);
        // Both sides destroy their VideoCall and their P2P transport, hence two lines of each.
        Harness.waitFor(() -> nativeLines("VideoCall.nativeDestroy").size() == 2);
        Harness.waitFor(() -> nativeLines("TransportP2P.nativeDestroy").size() == 2);
    }

    @Test
    public void callOverTurnWhenP2pFails() throws Exception {
        // Makes the native punch fail, so the call has to fall back to TURN.
        System.setProperty("icvss.stub.failP2p", "true");
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        ColorDrawable background = new ColorDrawable(0xff336699);
        String id = callRuns(h.app.brivaroOpenCall(deviceUid, view, background));
        // The same drawable instance passed to brivaroOpenCall ends up as the view's background.
        assertSame(background, view.getBackground());
        assertEquals("turn", serverGot("update").getString("type"));
        // Across both sides, only one TURN client start and one TURN peer create are logged.
        assertEquals(1, nativeLines("TransportTurnClient.nativeStart").size());
        assertEquals(1, nativeLines("TransportTurnPeer.nativeCreate").size());

        h.device.hangUpCall(id);
        nextCall(h.appListener, "close", id);
        Harness.waitFor(() -> nativeLines("VideoCall.nativeDestroy").size() == 2);
        Harness.waitFor(() -> nativeLines("TransportTurnClient.nativeDestroy").size() == 1);
    }

    @Test
    public void refusals() throws Exception {
        // An unknown uid gives null instead of a call id.
        assertNull(h.app.brivaroOpenCall("U999", new Surface(new SurfaceTexture(1))));

        String id = callRuns(h.app.brivaroOpenCall(deviceUid, new Surface(new SurfaceTexture(1))));
        // The device calls the app while a call is already running; it still gets an id, but the
        // server sees a close with code 5002.
        String refusedId = h.device.sendToBuddy(h.appUid(), null);
        assertNotNull(refusedId);
        JSONObject refused = serverGot("close");
        assertEquals(5002, refused.getInt("code"));

        // Sends a second open with the sid already in use, straight through sendMessage, which
        // draws a close with code 5001 for that sid.
        JSONObject repeat = new JSONObject().put("method", "call").put("from", h.appUid()).put("to", deviceUid)
                .put("state", "open").put("sid", id);
        ((CoreInstanceImpl) h.app).sendMessage(repeat.toString());
        JSONObject conflict = serverGot("close");
        assertEquals(5001, conflict.getInt("code"));
        assertEquals(id, conflict.getString("sid"));

        // dismissCall ends the running call; closeCalls then closes the refused call that is left,
        // and the app sees a close for each.
        h.device.dismissCall(id);
        nextCall(h.appListener, "close", id);
        Harness.waitFor(() -> nativeLines("VideoCall.nativeDestroy").size() == 2);
        h.device.closeCalls();
        nextCall(h.appListener, "close", refusedId);
    }

    @Test
    public void releaseCallsClosesThem() throws Exception {
        String id = callRuns(h.app.brivaroOpenCall(deviceUid, new Surface(new SurfaceTexture(1))));
        ((CoreInstanceImpl) h.app).releaseCalls();
        nextCall(h.deviceListener, "close", id);
    }

    @Test
    public void aCallThatPlaysButDoesNotRecordAudio() throws Exception {
        // Builds a call straight from a CallPolicy, with no server or peer, to check that the
        // policy's flags reach the native enable calls.
        CallPolicy policy = new CallPolicy();
        policy.recordAudio = false;
        VideoCall call = new VideoCall(policy);
        assertTrue(call.start());
        assertTrue(nativeLines("VideoCall.nativeEnableAudioPlay").get(0).endsWith(", true)"));
        assertTrue(nativeLines("VideoCall.nativeEnableAudioRecord").get(0).endsWith(", false)"));
        call.close();
    }
}
