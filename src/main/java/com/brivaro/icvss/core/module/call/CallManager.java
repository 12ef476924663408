/*
 * Tracks every voice/video call by session id and drives its signalling. Outgoing calls start in
 * startCall and openCall, and incoming ones arrive as call JSON in handleMessage and
 * handleCallMessage. Both sides exchange open, try, ok, update and close states through the
 * PeerRoute that connectionManager resolves for the remote buddy. Each call also gets a
 * TransportNegotiation whose callback, together with local acceptance and the remote ok, feeds
 * checkAndAcceptCall, which starts media only once all of them are in place. The sessions map is
 * the shared state, most public operations are wrapped in EngineTasks handed to
 * engine.scheduleTask rather than run directly, and one CallPolicy object is passed to every
 * negotiation and call start.
 */
package com.brivaro.icvss.core.module.call;

import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.Session;
import com.brivaro.icvss.core.iface.SessionHandler;
import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.core.impl.EngineMessage;
import com.brivaro.icvss.core.impl.EngineTask;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.module.transport.NegotiationCallback;
import com.brivaro.icvss.core.module.transport.SessionFactory;
import com.brivaro.icvss.core.module.transport.TransportNegotiation;
import com.brivaro.icvss.core.module.transport.TransportSession;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.core.module.user.UserManager;
import com.brivaro.icvss.jni.NativeVideoCallListener;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.PeerRoute;
import com.brivaro.icvss.websocket.WSClient;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CallManager implements SessionHandler {

  protected final static String LOG_TAG = "Call";

  /**
   * Source of randomness for the 16-character session ids generated in startCall.
   */
  private static final SecureRandom SID_RANDOM = new SecureRandom();

  /**
   * Receives every incoming call and filetrans message as raw JSON, plus video-playing
   * notifications; it is dereferenced without a null check, so setListener must run before such
   * messages arrive.
   */
  private ICVSSListener listener = null;

  /**
   * Set only through onRoleChanged and null until then; DEVICE waits for the peer to start
   * transport negotiation, and any other value, null included, starts it locally.
   */
  private ICVSSRoleType roleType;

  /**
   * Calls keyed by sid. Outgoing calls are added after their open message is sent and incoming
   * ones before the try reply; every close path removes the entry, and the size of this map is
   * what maxCallCount limits.
   */
  private ConcurrentHashMap<String, CallSession> sessions = new ConcurrentHashMap<String, CallSession>();

  /**
   * Creates one TransportNegotiation per call, in openCall and in the incoming open branch.
   */
  private SessionFactory transportManager = null;

  /**
   * Resolves a PeerRoute (sender, from, to) for a buddy before each outgoing signalling message;
   * ring uses its own sendMessage instead.
   */
  CoreInstanceImpl connectionManager = null;

  private ICVSSEngineImpl engine;
  private UserManager userManager;

  /**
   * Shared by all calls; checkAndAcceptCall writes its video-direct and deviceRole flags just
   * before each call starts, so the object holds the values of the most recently started call.
   */
  private CallPolicy policy = new CallPolicy();

  public CallPolicy getPolicy() {
    return policy;
  }

  public void setPolicy(CallPolicy policy) {
    this.policy = policy;
  }

  @Override
  public void onRoleChanged(ICVSSRoleType role) {
    roleType = role;
  }

  public CallManager(CoreInstanceImpl connectionManager, ICVSSEngineImpl engine,
      UserManager userManager, SessionFactory transportManager) {
    this.connectionManager = connectionManager;
    this.transportManager = transportManager;
    this.engine = engine;
    this.userManager = userManager;
  }

  public void setListener(ICVSSListener listener) {
    this.listener = listener;
  }

  /**
   * Only schedules the hang-up, so calls may still be in sessions when release returns.
   */
  @Override
  public void release() {
    ELog.i(LOG_TAG, "hang all calls");
    closeAllCalls();
  }

  /**
   * Diagnostic only: logs the count and each session's sid and state.
   */
  public void logCalls() {
    Iterator<Map.Entry<String, CallSession>> iterator = sessions.entrySet().iterator();
    ELog.i(LOG_TAG, "call count: ", sessions.size());
    while (iterator.hasNext()) {
      Map.Entry<String, CallSession> item = iterator.next();
      CallSession callSession = item.getValue();
      ELog.i(LOG_TAG, "call info: ", callSession.getSessionId(), ", state: ",
          callSession.getState());
    }
  }

  /**
   * Runs after a remote ok so that only the answered call survives: every other session is
   * removed, sent a close if not already closed, and hung up. The ConcurrentHashMap iterator
   * tolerates the removals made during the loop.
   */
  public void hangAllExcept(final String sid) {
    engine.scheduleTask(new EngineTask() {

      @Override
      public void run() {
        Iterator<Map.Entry<String, CallSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, CallSession> item = iterator.next();
          CallSession callSession = item.getValue();
          if (sid.equals(callSession.getSessionId())) {
            continue;
          }
          // Removed before signalling so later messages for this sid find nothing; a failed close
          // send is only printed and the local hang-up still happens.
          sessions.remove(callSession.getSessionId());

          if (!callSession.isClosed()) {
            try {
              PeerRoute entry = connectionManager.getSender(callSession.getRemoteBuddy());
              JSONObject jsonObject = new JSONObject();
              jsonObject.put("method", "call");
              jsonObject.put("sid", callSession.getSessionId());
              jsonObject.put("from", entry.from);
              jsonObject.put("to", entry.to);
              jsonObject.put("state", "close");

              entry.sender.sendMessage(jsonObject.toString());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          ELog.i(LOG_TAG, "close callSession");
          callSession.hangUp();
        }
      }

      @Override
      public String getName() {
        return "hangAllExcept";
      }
    });
  }

  /**
   * Same sequence as hangAllExcept with no session spared; release calls this.
   */
  public void closeAllCalls() {
    engine.scheduleTask(new EngineTask() {

      @Override
      public void run() {
        Iterator<Map.Entry<String, CallSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, CallSession> item = iterator.next();
          CallSession callSession = item.getValue();
          sessions.remove(callSession.getSessionId());

          if (!callSession.isClosed()) {
            try {
              PeerRoute entry = connectionManager.getSender(callSession.getRemoteBuddy());
              JSONObject jsonObject = new JSONObject();
              jsonObject.put("method", "call");
              jsonObject.put("sid", callSession.getSessionId());
              jsonObject.put("from", entry.from);
              jsonObject.put("to", entry.to);
              jsonObject.put("state", "close");

              entry.sender.sendMessage(jsonObject.toString());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          ELog.i(LOG_TAG, "close callSession");
          callSession.hangUp();
        }
      }

      @Override
      public String getName() {
        return "hangAll";
      }
    });
  }

  /**
   * The four audio controls share one pattern: inside a task, look up sid, return with a warning
   * if it is absent or closed, else forward to the session together with the same sid.
   */
  public void pauseAudioRecord(final String sid) {
    engine.scheduleTask(new EngineTask() {

      @Override
      public void run() {
        CallSession callSession = sessions.get(sid);
        if (callSession == null) {
          ELog.w(LOG_TAG, "session is null, pause audio record failed");
          return;
        }

        if (callSession.isClosed()) {
          ELog.w(LOG_TAG, "session is closed, pause audio record failed");
          return;
        }

        callSession.pauseMicrophone(sid);
      }

      @Override
      public String getName() {
        return "pauseAudioRecord";
      }
    });
  }

  public void resumeAudioRecord(final String sid) {
    engine.scheduleTask(new EngineTask() {

      @Override
      public void run() {
        CallSession callSession = sessions.get(sid);
        if (callSession == null) {
          ELog.w(LOG_TAG, "session is null, resume audio record failed");
          return;
        }

        if (callSession.isClosed()) {
          ELog.w(LOG_TAG, "session is closed, resume audio record failed");
          return;
        }

        callSession.resumeMicrophone(sid);
      }

      @Override
      public String getName() {
        return "resumeAudioRecord";
      }
    });
  }

  public void pauseAudioPlay(final String sid) {
    engine.scheduleTask(new EngineTask() {
      @Override
      public void run() {

        CallSession callSession = sessions.get(sid);
        if (callSession == null) {
          ELog.w(LOG_TAG, "session is null, pause audio play failed");
          return;
        }

        if (callSession.isClosed()) {
          ELog.w(LOG_TAG, "session is closed, pause audio play failed");
          return;
        }

        callSession.pausePlayback(sid);
      }

      @Override
      public String getName() {
        return "pauseAudioPlay";
      }
    });
  }

  public void resumeAudioPlay(final String sid) {
    engine.scheduleTask(new EngineTask() {

      @Override
      public void run() {

        CallSession callSession = sessions.get(sid);
        if (callSession == null) {
          ELog.w(LOG_TAG, "session is null, resume audio play failed");
          return;
        }

        if (callSession.isClosed()) {
          ELog.w(LOG_TAG, "session is closed, resume audio play failed");
          return;
        }

        callSession.resumePlayback(sid);
      }

      @Override
      public String getName() {
        return "resumeAudioPlay";
      }
    });
  }

  /**
   * Unlike the bulk close paths this hangs up the session first and then sends close to the peer;
   * an unknown sid only logs a warning, and an already closed session is just dropped from the
   * map.
   */
  public void hangup(final String sid) {
    engine.scheduleTask(new EngineTask() {
      @Override
      public void run() {
        CallSession callSession = sessions.get(sid);
        ELog.d(LOG_TAG, "hang up, session sid: ", sid);
        if (callSession != null) {

          sessions.remove(sid);
          if (callSession.isClosed()) {
            return;
          }

          callSession.hangUp();
          JSONObject jsonObject = new JSONObject();

          try {
            PeerRoute entry = connectionManager.getSender(callSession.getRemoteBuddy());
            jsonObject.put("method", "call");
            jsonObject.put("sid", callSession.getSessionId());
            jsonObject.put("from", entry.from);
            jsonObject.put("to", entry.to);
            jsonObject.put("state", "close");

            entry.sender.sendMessage(jsonObject.toString());
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          ELog.w(LOG_TAG, "session is null, hang up is failed, sid: ", sid);
        }
      }

      @Override
      public String getName() {
        return "hangup";
      }
    });
  }

  /**
   * Queues acceptSession so the local answer runs as an engine task; surface becomes the session's
   * render target and videoDirect travels to the peer as vdirect.
   */
  public void acceptCall(final String sid, final Object surface, final boolean videoDirect) {
    ELog.i(LOG_TAG, "accept call");
    engine.scheduleTask(new EngineTask() {
      @Override
      public void run() {
        acceptSession(sid, surface, videoDirect);
      }

      @Override
      public String getName() {
        return "accept";
      }
    });
  }

  /**
   * Gate reached from local accept, a remote ok, an update and the transport's onConnected;
   * whichever of these arrives last passes all five checks and starts media, while the others
   * return early. Example: the callee accepts before transport connects, so ret is null and it
   * waits; onConnected later calls again with the stored hasVideo flag and proceeds.
   */
  private void checkAndAcceptCall(CallSession call, boolean videoDirect) {
    ELog.d(LOG_TAG, "checkAndAcceptCall");
    if (call.isClosed()) {
      ELog.w(LOG_TAG, "the call already closed, do nothing");
      return;
    }

    if (call.isRunning()) {
      ELog.w(LOG_TAG, "the call is playing, do nothing");
      return;
    }

    if (!call.isAccepted()) {
      ELog.w(LOG_TAG, "local user not accept the call, wait for accepting");
      return;
    }

    if (!call.isRemoteAccepted()) {
      ELog.w(LOG_TAG, "remote client not accept the call, wait for accepting");
      return;
    }

    TransportSession ret = call.getNegotiationResult();
    if (ret == null) {
      ELog.w(LOG_TAG, "the transport is not ready, waiting for transport");
      return;
    }

    // The client tells the device which channel id and transport type it ended up with through an
    // update message; if that send fails the call is not started here.
    if (ICVSSRoleType.CLIENT == roleType) {
      JSONObject jsonObject = new JSONObject();

      try {
        PeerRoute entry = connectionManager.getSender(call.getRemoteBuddy());
        jsonObject.put("method", "call");
        jsonObject.put("from", entry.from);
        jsonObject.put("to", entry.to);
        jsonObject.put("channid", ret.getSessionId());
        jsonObject.put("state", "update");
        jsonObject.put("type", ret.getType());
        jsonObject.put("sid", call.getSessionId());

        entry.sender.sendMessage(jsonObject.toString());
      } catch (Exception e1) {
        e1.printStackTrace();
        return;
      }

      // Only the flag for the local role is written; the other one keeps whatever the policy
      // already held. With roleType null neither branch runs and all flags stay as they were.
      if (videoDirect) {
        this.policy.clientVideoDirect = true;
      } else {
        this.policy.clientVideoDirect = false;
      }
      this.policy.deviceRole = false;

    } else if (ICVSSRoleType.DEVICE == roleType) {
      if (videoDirect) {
        this.policy.deviceVideoDirect = true;
      } else {
        this.policy.deviceVideoDirect = false;
      }
      this.policy.deviceRole = true;
    }

    // A fresh listener per call forwards the playing notification to the app listener.
    VideoPlayListener playListener = new VideoPlayListener();
    call.setVideoCallListener(playListener);

    call.startVideoCall(this.policy);
  }

  /**
   * Does the work synchronously; acceptCall is the queued wrapper. A missing session or one for
   * which isStopped is true cannot be accepted.
   */
  public void acceptSession(String sid, Object surface, boolean videoDirect) {
    ELog.v(LOG_TAG, "laccept, sid: ", sid);
    final CallSession callSession = sessions.get(sid);
    if (callSession == null) {
      ELog.e(LOG_TAG, "the call Session not exist, do not accept");
      return;
    }

    if (callSession.isStopped()) {
      ELog.e(LOG_TAG, "the call session is died, do not accept");
      return;
    }

    // Local state is updated before the ok is sent, so checkAndAcceptCall below already sees
    // isAccepted as true and the chosen video flag.
    callSession.markOk();
    callSession.setSurface(surface);
    callSession.setHasVideo(videoDirect);
    callSession.accept();

    JSONObject jsonObject = new JSONObject();

    try {
      PeerRoute entry = connectionManager.getSender(callSession.getRemoteBuddy());
      jsonObject.put("method", "call");
      jsonObject.put("from", entry.from);
      jsonObject.put("to", entry.to);
      jsonObject.put("state", "ok");
      jsonObject.put("sid", callSession.getSessionId());
      jsonObject.put("vdirect", videoDirect);

      entry.sender.sendMessage(jsonObject.toString());

      checkAndAcceptCall(callSession, videoDirect);
    } catch (Exception e) {
      e.printStackTrace();

      sessions.remove(sid);
      callSession.hangUp();
    }
  }

  /**
   * Sends a ring request for fid over the core connection itself, not over a per-buddy route.
   */
  public void ring(final String fid) {
    engine.scheduleTask(new EngineTask() {

      @Override
      public void run() {
        JSONObject jsonObject = new JSONObject();

        try {
          jsonObject.put("method", "ring");
          jsonObject.put("fid", fid);
          connectionManager.sendMessage(jsonObject.toString());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public String getName() {
        return "ring";
      }
    });
  }

  /**
   * Captures from the first running session the map iteration yields; with several running calls,
   * which one that is is not fixed.
   */
  public void capturePicture(final String path, final int width, final int height) {
    engine.scheduleTask(new EngineTask() {

      @Override
      public void run() {

        if (sessions.isEmpty()) {
          ELog.e(LOG_TAG, "call session map is empty. could't capture picture.");
          return;
        }

        boolean existPlayingCall = false;

        Iterator<Map.Entry<String, CallSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, CallSession> item = iterator.next();
          CallSession callSession = item.getValue();
          if (callSession.isRunning()) {
            existPlayingCall = true;
            ELog.i(LOG_TAG, "do capture. picture save path: ", path, "\t width: ", width,
                "\t height: ", height);
            callSession.captureFrame(path, width, height);
            break;
          }
        }

        if (!existPlayingCall) {
          ELog.w(LOG_TAG, "no call session is playing. capture picture failed.");
        }
      }

      @Override
      public String getName() {
        return "capture";
      }
    });
  }

  /**
   * Returns the sid at once, before the open message is sent; the session reaches sessions only
   * when openCall's send succeeds, so after a failed send the sid stays unknown to every other
   * method. The caller counts as accepted from the start, so only the remote ok and the transport
   * remain for the gate.
   */
  public String startCall(final Buddy user, Object surface) {

    // 16 random letters and digits; a sid the callee already holds is refused there with
    // SID_CONFLICT.
    final String sid = RandomStringUtils.random(16, 0, 0, true, true, null, SID_RANDOM);

    ELog.i(LOG_TAG, "call, random sid: ", sid);
    final CallSession session = new CallSession(engine, sid);
    session.setSurface(surface);
    session.setRemoteBuddy(user);
    session.accept();

    engine.scheduleTask(new EngineTask() {
      @Override
      public void run() {
        openCall(session);
      }

      @Override
      public String getName() {
        return "call";
      }
    });

    return sid;
  }

  /**
   * Order matters: the open message goes out first, the session is registered only after that
   * send, and only then is negotiation attached; a DEVICE waits for the client to start
   * negotiation.
   */
  private void openCall(CallSession callSession) {
    ELog.v(LOG_TAG, "lcall ....");

    callSession.markTrying();

    PeerRoute entry = connectionManager.getSender(callSession.getRemoteBuddy());
    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("method", "call");
      jsonObject.put("from", entry.from);
      jsonObject.put("to", entry.to);
      jsonObject.put("state", "open");
      jsonObject.put("sid", callSession.getSessionId());

      entry.sender.sendMessage(jsonObject.toString());
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    sessions.put(callSession.getSessionId(), callSession);

    TransportNegotiation negotiation = this.transportManager.createNegotiation();

    callSession.attachNegotiation(negotiation, new TransportCallback(callSession));
    if (roleType == ICVSSRoleType.DEVICE) {
      ELog.i(LOG_TAG, "role is device, wait the client create transport");
    } else {
      negotiation.startNegotiation(this.policy, callSession.getRemoteBuddy());
    }
  }

  /**
   * Dispatches one incoming call message by its state. sid, state and from are mandatory:
   * getString throws JSONException if one is missing, and handleMessage only prints it. A sender
   * that is not a known buddy is dropped.
   */
  private void handleCallMessage(EngineMessage event) throws JSONException {
    JSONObject request = event.json;

    JSONObject response = new JSONObject();

    String sid = request.getString("sid");
    String state = request.getString("state");
    String from = request.getString("from");

    Buddy user = null;
    // Messages over the web socket identify the sender by uid, LAN messages by nid.
    if (event.client instanceof WSClient) {
      user = userManager.getBuddyByUid(from);
      if (user != null) {
        user.getNid();
      }
      ELog.i(LOG_TAG, "received call message from web socket");
    } else {
      ELog.i(LOG_TAG, "received call message from lan socket");
      user = userManager.getBuddyByNid(from);
    }

    if (user == null) {
      ELog.e(LOG_TAG, "received a call from stranger");
      return;
    }

    ELog.i(LOG_TAG, "received a call from ", from);


    ELog.i(LOG_TAG, "handleCall message, state: ", state, "\t sid: ", sid);
    if (state.equals("open")) {
      
      ELog.e(LOG_TAG, "callSessionMap.size(): ", sessions.size(), ", policy.maxCallCount: ", this.policy.maxCallCount);
      // Closed sessions still in the map count too. With the default maxCallCount of 10, an open
      // arriving while ten sessions are mapped is answered with close and TOOMANY_CALLS.
      if (sessions.size() >= this.policy.maxCallCount) {
        response.put("method", "call");
        response.put("sid", sid);
        response.put("state", "close");
        response.put("code", Result.TOOMANY_CALLS);// 会话数量超过最大值
        response.put("reason", "invalid session id");

        try {
          // The rejection goes back on the connection the open came in on, not through a
          // PeerRoute.
          event.client.sendMessage(response.toString());
        } catch (IOException e) {
          e.printStackTrace();
        }

        ELog.d(LOG_TAG, "handler call message, exceed max call count");
        return;
      }
    
      final CallSession sess = sessions.get(sid);
      if(sess != null)// 拒绝重复的会话标识
      {
        response.put("method", "call");
        response.put("sid", sid);
        response.put("state", "close");
        response.put("code", Result.SID_CONFLICT);// 会话标识冲突
        response.put("reason", "invalid session id");

        try {
          event.client.sendMessage(response.toString());
        } catch (IOException e) {
          e.printStackTrace();
        }

        ELog.d(LOG_TAG, "handler call message, received new call session");
        return;
      }

      // The caller opened the call, so the remote side counts as accepted immediately; the local
      // user still has to call acceptCall.
      CallSession callSession = new CallSession(engine, sid);

      ELog.i(LOG_TAG, "received new call session");

      callSession.remoteAccept();

      sessions.put(sid, callSession);

      try {
        PeerRoute entry = connectionManager.getSender(user);
        response.put("method", "call");
        response.put("sid", sid);
        response.put("to", entry.to);
        response.put("from", entry.from);
        response.put("state", "try");
       
        entry.sender.sendMessage(response.toString());

        callSession.setRemoteBuddy(user);

        TransportNegotiation negotiation = this.transportManager.createNegotiation();

        callSession.attachNegotiation(negotiation, new TransportCallback(callSession));
        // A device leaves negotiation to the client and stays in its trying state; a client starts
        // negotiation itself and marks the call try-ok straight away.
        if (roleType == ICVSSRoleType.DEVICE) {
          // waiting for client start translate request
        } else {
          negotiation.startNegotiation(this.policy, user);
          callSession.cancelOpenCallTimeoutTask();
          callSession.markTryOk();
        }
      } catch (Exception e) {
        e.printStackTrace();

        sessions.remove(sid);
        try {
          PeerRoute entry = connectionManager.getSender(user);
          response = new JSONObject();
          response.put("method", "call");
          response.put("sid", callSession.getSessionId());
          response.put("from", entry.from);
          response.put("to", entry.to);
          response.put("state", "close");
          entry.sender.sendMessage(response.toString());
          ELog.d(LOG_TAG, "handler call message, Exception call-->close");

        } catch (Exception jse) {
          jse.printStackTrace();
        }

        callSession.hangUp();
        return;
      }

    } else if (state.equals("close")) {
      ELog.v(LOG_TAG, "call message state: close");
      final CallSession call = sessions.get(sid);
      if (call == null) {
        return;
      }

      sessions.remove(sid);
      
      if (call.isClosed()) {
        ELog.e(LOG_TAG, "call session is already closed");
        return;
      }

      call.hangUp();
    } else if (state.equals("try")) {
      ELog.d(LOG_TAG, "call message state: try. change state to tryok");
      final CallSession call = sessions.get(sid);
      if (call == null) {
        return;
      }
      call.cancelOpenCallTimeoutTask();
      call.markTryOk();
    } else if (state.equals("ok")) {
      final CallSession call = sessions.get(sid);
      if (call == null) {
        ELog.e(LOG_TAG, "the call session not exist");
        return;
      }

      if (call.isClosed()) {
        ELog.e(LOG_TAG, "call session is already closed");
        return;
      }

      call.remoteAccept();
      call.markOk();
      // 未携带vdirect时默认为true
      boolean videoDirect = false;
      try {
        // getBoolean throws for a missing or non-boolean value, which lands in the catch.
        videoDirect = request.getBoolean("vdirect");
      } catch (JSONException e) {
        videoDirect = true;
      }
      call.setHasVideo(videoDirect);
      checkAndAcceptCall(call, videoDirect);
      hangAllExcept(sid);
    } else if (state.equals("update")) {
      final CallSession call = sessions.get(sid);
      if (call == null) {
        ELog.e(LOG_TAG, "not found the call session: ", sid);
        return;
      }

      if (call.isClosed()) {
        ELog.e(LOG_TAG, "call session is already closed");
        return;
      }

      String channelId = request.optString("channid", null);
      String type = request.optString("type", null);
      call.sendNegotiation(type, channelId);
      ELog.v(LOG_TAG, "begin to checkAndAcceptCall for update");
      checkAndAcceptCall(call, call.hasVideo());
    }
  }

  /**
   * Every call and filetrans message is passed to the listener first; only call messages are then
   * processed here, and other methods are ignored.
   */
  @Override
  public void handleMessage(EngineMessage event) {
    String method = event.method;
    if ("call".equals(method)) {
      try {
        ELog.v(LOG_TAG, "callhandlermsg, Method.METHOD_CALL.equals(method)... ");
        listener.onMeaasgeResponse(event.json);
        handleCallMessage(event);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else if ("filetrans".equals(method)) {
      JSONObject msg = event.json;
      listener.onMeaasgeResponse(msg);
    }
  }

  /**
   * Counts every mapped session, closed or not; hasActiveCalls checks states instead.
   */
  public int getCallCount() {
    return sessions.size();
  }

  /**
   * True when any mapped session is not CLOSED; an empty map gives false.
   */
  public boolean hasActiveCalls() {
    Iterator<Map.Entry<String, CallSession>> iterator = sessions.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, CallSession> item = iterator.next();
      CallSession callSession = item.getValue();
      if (callSession.getState() != Session.State.CLOSED) {
        return true;
      }
    }
    return false;
  }

  /**
   * Bound to one session: a connected transport retries the gate, and a failure closes the call
   * and tells the peer.
   */
  private class TransportCallback implements NegotiationCallback {

    private CallSession session;

    TransportCallback(CallSession session) {
      this.session = session;
    }

    @Override
    public void onConnected() {
      ELog.i(LOG_TAG, "transport complete, try to accept call");
      checkAndAcceptCall(session, session.hasVideo());
    }

    @Override
    public void onFailed(Result result) {
      ELog.i(LOG_TAG, "TransportListenerImpl onError ", result.getCode());

      closeCall(session, result);
    }
  }

  /**
   * Runs for transport failures: sessions already closed are skipped, others are removed, sent a
   * close and hung up.
   */
  private void closeCall(CallSession callSession, Result result) {

    if (callSession.isClosed()) {
      ELog.w(LOG_TAG, "closeCall, call session is died");
      return;
    }

    sessions.remove(callSession.getSessionId());

    PeerRoute entry = connectionManager.getSender(callSession.getRemoteBuddy());
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("method", "call");
      jsonObject.put("sid", callSession.getSessionId());
      jsonObject.put("from", entry.from);
      jsonObject.put("to", entry.to);
      jsonObject.put("state", "close");

      entry.sender.sendMessage(jsonObject.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    callSession.hangUp();
  }

  /**
   * Only onVideoDataPlaying is handled; it reports to the app listener with a JSON whose method is
   * videoplay_status_playing.
   */
  public class VideoPlayListener implements NativeVideoCallListener {

    @Override
    public void onVideoDataPlaying() {

      ELog.d(LOG_TAG, "DEBUG, MyNativeVideoCallListener onVideDataPlaying start------>");

      JSONObject jsonObject = null;

      try {
        jsonObject = new JSONObject();
        jsonObject.put("method", "videoplay_status_playing");
        ELog.d(LOG_TAG, "DEBUG, onVideDataPlaying start jsonObject.toString------>",
            jsonObject.toString());
        listener.onMeaasgeResponse(jsonObject);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

}
