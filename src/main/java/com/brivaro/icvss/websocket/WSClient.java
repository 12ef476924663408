/*
 * Logs a user in over a WebSocket through a JSON exchange, then hands incoming text to a
 * WSCallback. login() accepts only the UNLOGIN state, arms a timeout task and connects; onOpen
 * then sends a first request and moves to LOGINING. The server's reply goes to handleAuthorize,
 * which either finishes at LOGINED or answers a digest challenge and moves to AUTHORIZING. In
 * AUTHORIZING, the next reply ends the login at LOGINED or DISCONNECTED. Transport errors, closes
 * and the timeout set DISCONNECTED and report to the listener, and close() sets closed so that
 * later close, error, pong and timeout events are ignored. The state and closed fields are shared
 * by callers, transport callbacks and the timer task.
 */
package com.brivaro.icvss.websocket;

import com.brivaro.icvss.digest.DigestUtil;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.ResultCode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WSClient implements SimpleWebSocket {
	protected static final String TAG = "WSClient";
	
	/**
	 * Failure paths set DISCONNECTED, and nothing in this class sets state back to UNLOGIN. So
	 * each instance logs in at most once, and a second login() call only logs a warning.
	 */
	public enum State{UNKNOWN, UNLOGIN, LOGINING, AUTHORIZING, LOGINED, DISCONNECTED}
	
	public boolean connected = false;
	
	private WebSocketConnection transport;
	private URI uri;

	private String username;
	private String password;
	private boolean secureLogin = false;
	private JSONObject extra;

	/**
	 * Set only by close(). Once true, onClose, onError, onPong and the timeout task return early,
	 * and close() does nothing.
	 */
	boolean closed = false;
	WSCallback listener;
	
	State state = State.UNLOGIN;
	
	/**
	 * Allows at most one timeout per client: both login() overloads return without connecting if
	 * it is already set.
	 */
	private TimerTask loginTimeoutTask;
	
	private final static int LEVEL_ONE = 1;
	private final static int LEVEL_TWO = 2;

	/**
	 * Source of the client nonce sent with each digest response.
	 */
	private static final SecureRandom CNONCE_RANDOM = new SecureRandom();

    @Override
    public void ping(){
        // Needs the transport that login() creates.
        transport.ping();
    }

	@Override
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Transport events drive the login state machine. onClose, onError and onPong ignore events
	 * once closed is set.
	 */
	private final WebSocketConnection.ConnectionListener transportListener = new WebSocketConnection.ConnectionListener() {
		@Override
		public void onOpen() {
			ELog.v(TAG, "connect success");
			// An open connection starts the login exchange.
			sendLogin();
		}

		@Override
		public void onTextMessage(String text) {
			ELog.v(TAG, "onText: ", text, "\t state: ", state);
			JSONObject msg = null;
			// Text is routed by state. In LOGINING it is the server's first answer, in AUTHORIZING
			// it is the verdict on the digest, and in LOGINED it goes to the listener. Text
			// arriving in any other state is dropped.
			switch (state) {
			case LOGINING:
				handleAuthorize(text);
				break;
			case AUTHORIZING:
				try {
					msg = new JSONObject(text);
					// A reply without "method" or "code" throws JSONException, which the catch
					// below only prints. State then stays AUTHORIZING until the timeout task
					// reports TIMEOUT.
					String method = msg.getString("method");
					if(StringUtils.isBlank(method) || !method.equals("login")){
						ELog.e(TAG, "this method is not login method. fatal error");		
						state = State.DISCONNECTED;
						
						ClientError err = new ClientError(ResultCode.UNAUTHORIZED);
						listener.onError(err);
					}
					else{
						int code = msg.getInt("code");
						if(code == ResultCode.SUCCESS){
							ELog.i(TAG, "login success");
							state = State.LOGINED;
							
							ServerInfo srvInfo = new ServerInfo();
							srvInfo.turnIp = msg.optString("turnip", null);
							// Absent fields fall back to defaults: turn port 3582, stun port 0,
							// server time 0, and null strings.
							srvInfo.turnPort = msg.optInt("turnport", 3582);
							srvInfo.turnPass = msg.optString("turnpass", null);
							srvInfo.turnUser = msg.optString("turnusr", null);
							srvInfo.srvFlxAddr = msg.optString("srvflx", null);
							srvInfo.stunIp = msg.optString("stunip", null);
							srvInfo.stunPort = msg.optInt("stunport", 0);
							srvInfo.serverTime = msg.optLong("curtime");
							srvInfo.uid = msg.optString("uid", null);
							
							listener.onLoginSuccess(srvInfo);
						}
						else{
							ELog.e(TAG, "login failed");
							// The server's code is kept as a number; a missing freezetime or
							// trycount stays -1.
							ClientError err = new ClientError(code);
							err.setFreezeTime(msg.optInt("freezetime", -1));
							err.setTryCount(msg.optInt("trycount", -1));
							state = State.DISCONNECTED;
							
							listener.onError(err);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case LOGINED:
				listener.onText(text);
				break;
			default:
				break;
			}
		}

		@Override
		public void onBinaryMessage(byte[] data) {
			throw new UnsupportedOperationException("Not supported yet.");
		}
        /**
         * Login error: 4003
         */
		@Override
		public void onClose(int code, String reason) {
			ELog.i(TAG,"Connection closed: ", code, ", reason: ", reason);
			// After close(), transport close events are not passed to the listener.
			if(closed)
				return;

			state = State.DISCONNECTED;

			// 4102 is reported as an error and closes the client. Every other close code becomes
			// onDisconnect(4003) whatever the state.
			if (code == ResultCode.NOTFOUND_LOGINNAME){
				ELog.i(TAG, " onDisconnect not found user ", code);
				listener.onError(new ClientError(ResultCode.NOTFOUND_LOGINNAME));
				close();
				return;
			}
			listener.onDisconnect(ResultCode.NETWORK_ERROR);
		}
        /**
         * Login error: 4003
         */
		@Override
		public void onError() {
			ELog.e(TAG, "onWebSocketError ");
			
			if(closed){
				ELog.d(TAG, "is stoped. return");
				return;
			}

			// The state before the failure decides the report. Example: an error while AUTHORIZING
			// gives onError(NETWORK_ERROR) and closes the client. An error while LOGINED gives
			// onDisconnect and does not call close().
			State lastState = state;
			state = State.DISCONNECTED;
			
			if(lastState == State.UNLOGIN || lastState == State.AUTHORIZING || lastState == State.LOGINING){
				ELog.d(TAG, "on login failed...");
				listener.onError(new ClientError(ResultCode.NETWORK_ERROR));
				close();
			}
			else
				listener.onDisconnect(ResultCode.NETWORK_ERROR);
		}

		@Override
		public void onPong() {
			if(closed)
				return;

			listener.onPong();
		}
	};
	
	public WSClient(WSCallback listener) {
		closed = false;
		this.listener = listener;
	}

	@Override
	public void close()  {
		ELog.d(TAG, "close stoped: ", closed);
		if(closed)
			return;

		ELog.d(TAG, "close web socket client..");
		// Set before the thread starts, so a second close() and any later close, error or pong
		// event return at once.
		closed = true;

		try {
			// The disconnect runs on its own thread, so close() returns without waiting for it.
			new CloseThread().start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	class CloseThread extends Thread {
		@Override
		public void run() {
			// No transport exists when close() comes before login() created one.
			if (transport != null)
				transport.disconnect();
		}
	}

	@Override
	public void sendMessage(String message) throws IOException {
		// Messages whose method is repass or zigbee_open_lock are logged by method name only,
		// which keeps their content out of the log. A JSON object starts with '{', so any match
		// inside one is past index 0, and the > 0 test catches it.
		int posrepass = message.indexOf("\"method\":\"repass\"");
		int poslock = message.indexOf("\"method\":\"zigbee_open_lock\"");

		if(posrepass > 0 || poslock > 0)
	    	ELog.i(TAG, "send: method : repass || method : zigbee_open_lock");
		else
			ELog.i(TAG, "send: ", message);
		transport.sendText(message);
	}

	@Override
	public void sendBinary(byte[] data) throws IOException {
		transport.sendBinary(data);
	}

	/**
	 * Handles the first reply after sendLogin and returns true only if that reply is already a
	 * success. It returns false for a reply to another method, for a code other than success or
	 * unauthorized, and after sending a challenge answer; of these, only the challenge answer
	 * changes state.
	 */
	public boolean handleAuthorize(String text){
		ELog.v(TAG, "handle authorize");

		JSONObject req = null;
		JSONObject msg = null;
		try {
			msg = new JSONObject(text);
			String method = msg.optString("method");
			if(StringUtils.isBlank(method) || !method.equals("login")){
				return false;
			}
			else{
				int code = msg.getInt("code");
				if(code == ResultCode.SUCCESS){
					state = State.LOGINED;
					
					ServerInfo srvInfo = new ServerInfo();
					srvInfo.turnIp = msg.optString("turnip", null);
					srvInfo.turnPort = msg.optInt("turnport", 3582); 
					srvInfo.turnPass = msg.optString("turnpass", null);
					srvInfo.turnUser = msg.optString("turnusr", null);
					srvInfo.srvFlxAddr = msg.optString("srvflx", null);
					srvInfo.stunIp = msg.optString("stunip", null);
					srvInfo.stunPort = msg.optInt("stunport", 0);
					srvInfo.uid = msg.optString("uid", null);

					listener.onLoginSuccess(srvInfo);
					return true;
				}else if(code == ResultCode.UNAUTHORIZED){
					String nonce = msg.optString("nonce");
			    	String realm = msg.optString("realm");
			    	
			    	String qop = msg.optString("qop", null);
			    	if(secureLogin)
			    		qop = "auth-pwd";
			    	else
			    		qop = "auth-pwd";
		    	 	
		    	 	// The client nonce is the random int in hex without leading zeros, 1 to 8
		    	 	// digits long. For example, -1 gives "ffffffff" and 255 gives "ff".
		    	 	String cnonce = Integer.toHexString(CNONCE_RANDOM.nextInt()); 
			    	// One challenge is answered per login, so the nonce count is fixed at 1,
			    	// written as eight hex digits.
			    	String nc = "00000001";
			    	
			    	// a1 combines the credentials with realm, nonce and cnonce. a2 hashes the
			    	// method, which is always "login" here, with the URI path. The response joins
			    	// both with nonce, nc, cnonce and qop.
			    	String a1 = DigestUtil.computeDigestResponse("md5", username, password, realm, nonce, cnonce);
			    	String a2 = DigestUtil.computeMd5Hash(method, uri.getPath());
			    	String response = DigestUtil.computeDigestResponseWithQop(a1, a2, nonce, nc, cnonce, qop);
			    	
			    	req = new JSONObject();
					req.put("method", "login");
					req.put("username", username);
					
					// Without a password, only the username and extra are sent, with no digest
					// fields.
					if(password != null){
						req.put("qop", qop);
						req.put("cnonce", cnonce);
						req.put("nc", nc);
						req.put("response", response);
					}
					
					if(extra != null){
						req.put("extra", extra);
					}

					// Set before sending, so the server's answer is handled by the AUTHORIZING
					// branch.
					state = State.AUTHORIZING;
					sendMessage(req.toString());
				}
			}
		} catch (Exception e) {
			// Any failure here, whether from JSON, the digest or sending, ends the login as
			// NETWORK_ERROR without calling close(). The timeout task then sees DISCONNECTED and
			// does nothing.
			e.printStackTrace();
			state = State.DISCONNECTED;
			listener.onError(new ClientError(ResultCode.NETWORK_ERROR));
		}

		return false;
	}

	/**
	 * Username-only login: password stays null, so the first request already carries username and
	 * extra.
	 */
	public void login(String uri, String webSocketProtocol, String username, JSONObject extra, int timeout) {

		// Only a fresh client may log in; any other state returns after a warning.
		if(state != State.UNLOGIN){
			ELog.w(TAG, "warning, this client logined , do not login again");
			return;
		}

		this.username = username;
		this.password = null;
		this.extra = extra;

		try {
			ELog.i(TAG, "timeout: ", timeout);
			if( loginTimeoutTask != null){
				ELog.e(TAG, "login timer task is not null. ");
				return;
			}

			// Fires once, timeout milliseconds after scheduling.
			loginTimeoutTask = new TimerTask() {
				@Override
				public void run() {
					// A login that ended, or a client closed, before the timeout is left alone. Else the
					// timeout is a login error and closes the client, as a failed link does.
					if (closed || state == State.LOGINED || state == State.DISCONNECTED)
						return;
					state = State.DISCONNECTED;
					listener.onError(new ClientError(ResultCode.TIMEOUT));
					close();
					loginTimeoutTask.cancel();
					loginTimeoutTask = null;
				}
			};
			// Runs on a daemon timer thread, so it does not keep the process alive. A negative
			// timeout makes schedule throw, which the catch reports as NETWORK_ERROR before any
			// connection attempt.
			new Timer(true).schedule(loginTimeoutTask, timeout);

			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			// The caller's subprotocol goes into the handshake header.
			headers.add(new BasicNameValuePair("Sec-WebSocket-Protocol", webSocketProtocol));

			// A malformed uri throws here, after the timeout is armed. The catch sets
			// DISCONNECTED, so the task later returns without a second report.
			this.uri = new URI(uri);
			transport = new WebSocketConnection(this.uri, transportListener, headers);
			transport.connect();

		} catch (Exception e) {
			state = State.DISCONNECTED;
			listener.onError(new ClientError(ResultCode.NETWORK_ERROR));
			e.printStackTrace();
		}
	}

    /**
     * Password login: the first request names only the method, and the username goes out with the
     * digest answer in handleAuthorize.
     */
    public void login(String uri, String webSocketProtocol, String username, String password, boolean secureLogin, JSONObject extra, int timeout) {

        if(state != State.UNLOGIN){
            ELog.w(TAG, "warning, this client logined , do not login again");
            return;
        }

        this.username = username;
        this.password = password;
        this.secureLogin = secureLogin;
        this.extra = extra;

        try {
        	ELog.i(TAG, "timeout: ", timeout);
        	if( loginTimeoutTask != null){
        		ELog.e(TAG, "login timer task is not null. ");
        		return;
        	}
        	
        	loginTimeoutTask = new TimerTask() {
				@Override
				public void run() {
					if (closed || state == State.LOGINED || state == State.DISCONNECTED)
						return;
					state = State.DISCONNECTED;
					listener.onError(new ClientError(ResultCode.TIMEOUT));
					close();
					loginTimeoutTask.cancel();
		        	loginTimeoutTask = null;
				}
			};
			// Same timeout as the username-only overload: a TIMEOUT error and close() if the login
			// is still pending.
			new Timer(true).schedule(loginTimeoutTask, timeout);

            List<NameValuePair> headers = new ArrayList<NameValuePair>();
            headers.add(new BasicNameValuePair("Sec-WebSocket-Protocol", webSocketProtocol));

            this.uri = new URI(uri);
            transport = new WebSocketConnection(this.uri, transportListener, headers);
            transport.connect();

        } catch (Exception e) {
            state = State.DISCONNECTED;
            listener.onError(new ClientError(ResultCode.NETWORK_ERROR));
            e.printStackTrace();
        }
    }

	/**
	 * Builds the first request once the socket opens. With a password, it holds only the method;
	 * without one, it adds username and extra.
	 */
	final void sendLogin() {
		try {
			JSONObject req = new JSONObject();
			if(password != null){
				req.put("method", "login");
			}else{
				req.put("method", "login");
				req.put("username", username);
				if(extra != null){
					req.put("extra", extra);
				}
			}
			// Set before sending, so the reply is routed to handleAuthorize.
			state = State.LOGINING;
			sendMessage(req.toString());
		} catch (Exception e) {
			e.printStackTrace();
			state = State.DISCONNECTED;
			listener.onError(new ClientError(ResultCode.NETWORK_ERROR));
		}
	}

    @Override
    public InetSocketAddress getRemoteAddress() {
        return null;
    }

    public State getState() {
		return state;
	}

	/**
	 * True only in LOGINED; every other state, including DISCONNECTED, reads false.
	 */
	public boolean isLogined(){
		if(this.state == State.LOGINED)
			return true;

		return false;
	}
}
