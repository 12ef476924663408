/*
 * Runs one device's login session and keeps a cache of its peers ("buddies"). Login first fetches
 * a server IP over HTTPS, then opens a WSClient session. On success it configures STUN and TURN on
 * the connector, empties the buddy cache, tells the listener, and starts a Handler-driven ping and
 * token request. Buddy state comes from two places: server JSON (bdylist, devst, on_addbdy_result)
 * and LAN TCP links found through multicast discovery. Both update the shared buddies map, mostly
 * inside tasks queued on the engine. An entry is kept while it holds a web socket or a LAN socket.
 */
package com.brivaro.icvss.core.module.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.brivaro.icvss.api.ApiConfig;
import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.SessionHandler;
import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.core.impl.EngineMessage;
import com.brivaro.icvss.core.impl.EngineTask;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.module.discovery.DiscoveryClient;
import com.brivaro.icvss.core.module.discovery.DiscoveryServer;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.nio.base.WebSocketListener;
import com.brivaro.icvss.nio.socket.IncomeSocket;
import com.brivaro.icvss.nio.socket.SimpleServer;
import com.brivaro.icvss.nio.socket.SimpleSocket;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.HttpUtils;
import com.brivaro.icvss.utils.ResultCode;
import com.brivaro.icvss.utils.SharedPrefsHelper;
import com.brivaro.icvss.websocket.ClientError;
import com.brivaro.icvss.websocket.ServerInfo;
import com.brivaro.icvss.websocket.WSCallback;
import com.brivaro.icvss.websocket.WSClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class UserManager implements SessionHandler {
	public static final String MODULE_TAG = "user";
	public static final String THIRD_PARTY_USER_TYPE = "third_party_user";
	public static final String DEVICE_TYPE = "device";
	protected static final String USER_TAG = MODULE_TAG;
	/**
	 * Milliseconds handed to WSClient.login by doLogin; 15000 unless setTimeout replaced it first.
	 */
	private int timeout = 15 * 1000;
	/**
	 * Decides how updateNid builds the nid, which discovery role startDiscovery starts, and
	 * whether the parsers lowercase names and nids.
	 */
	private ICVSSRoleType roleType;
	private ICVSSEngineImpl engine;
	private ICVSSListener listener = null;
	private CoreInstanceImpl connector;

	/**
	 * Replaced by each doLogin and set to null by logout, so senders that check it treat null as
	 * "not logged in".
	 */
	private WSClient wsClient;
	private String sessionId;
	private String deviceToken;

	/**
	 * The multicast group and port are shared by DiscoveryClient and DiscoveryServer; serverPort
	 * is both advertised by the server role and used for its TCP listener.
	 */
	private String multicastAddress = "224.101.113.117";
	private int multicastPort = 7020;
	private int serverPort = 8020;
	private DiscoveryClient discoveryClient;
	private DiscoveryServer discoveryServer;
	private SimpleServer tcpServer;
	/**
	 * For the CLIENT role this is a fresh random 16-character alphanumeric string on each
	 * updateNid call; for other roles it equals the device id. userName is the device id in both
	 * cases.
	 */
	private String nid;
	private String userName;

	/**
	 * Set by startLogin; when non-null, onEvent uses it as the password for the automatic login
	 * after the server IP fetch.
	 */
	private String thirdPartyToken;
	private String appKey;
	/**
	 * Built once by loadDeviceInfo and reused; login writes the current nid into whatever object
	 * it is given.
	 */
	private JSONObject deviceInfo;
	private String appSignature;
	private SharedPrefsHelper storage;
	/**
	 * Set by fetchServerIp, reported in the login success message and used to build the download
	 * URLs.
	 */
	private String serverIp;
	private String clientId;
	private Context context;
	private String versionName;
	private int versionCode;
	private String appTag;

	public String getNid() {
		return this.nid;
	}

	/**
	 * Keys differ by path: entries from the server are stored under their bid, entries from the
	 * LAN handshake under their nid. getBuddyByBid reads keys directly, while the nid and uid
	 * lookups scan the values.
	 */
	HashMap<String, Buddy> buddies = new HashMap<String, Buddy>();
	/**
	 * Only ClientTcpListener appends to it, with one clone per completed LAN handshake.
	 */
	private List<Buddy> buddyList = new ArrayList<Buddy>();
	/**
	 * Discovery ignores any master whose nid is missing here; the list starts empty and is
	 * replaced wholesale by setLocalNids.
	 */
	private ArrayList<String> localNids = new ArrayList<String>();

	/**
	 * Logs the cached buddies and then empties the map; queued on the engine by each login
	 * success.
	 */
	public void resetBuddies() {
		for (Entry<String, Buddy> item : buddies.entrySet()) {
			Buddy bdy = item.getValue();
			ELog.i(USER_TAG, " onLoginSuccess start buddies.get(i): " + bdy);
		}
		buddies.clear();
		for (Entry<String, Buddy> item : buddies.entrySet()) {
			Buddy bdy = item.getValue();
			ELog.i(USER_TAG, " onLoginSuccess end buddies.get(i): " + bdy);
		}
	}

	/**
	 * Removes by map key on the calling thread and closes nothing, unlike dropBuddyConnection.
	 */
	public void removeBuddy(String bid) {
		buddies.remove(bid);
	}

	/**
	 * Receives WSClient callbacks; fetchServerIp also calls onEvent on it directly once the server
	 * IP lookup ends.
	 */
	private WSCallback wsListener = new WSCallback() {
		@Override
		public void onLoginSuccess(ServerInfo info) {
			// The STUN and TURN settings from the login reply reach the connector before the
			// listener hears of the login.
			connector.setStunServer(info.stunIp, info.stunPort);

			connector.setServerConfig(info.turnIp, info.turnPort, info.turnUser, info.turnPass, info.srvFlxAddr);

			// The server's uid for this session, later used in buildSecureUrl and buildPlainUrl.
			sessionId = info.uid;
			// A fresh login starts with no outstanding ping and no pending ping timeout.
			cancelPingTimeout();
			try {
				// The buddy map is cleared on the engine thread, the only one that changes it.
				engine.scheduleTask(new EngineTask() {
					@Override
					public void run() {
						resetBuddies();
					}

					@Override
					public String getName() {
						return "resetBuddies";
					}
				});
				JSONObject msg = new JSONObject();
				msg.put("method", "login");
				msg.put("code", ResultCode.SUCCESS);
				msg.put("serverIp", serverIp);
				listener.onMeaasgeResponse(msg);

				// Removing any queued ping first leaves exactly one pending; the first ping runs
				// 120000 ms (two minutes) after login, while the token request is posted at once.
				handler.removeMessages(MSG_PING);
				handler.sendEmptyMessageDelayed(MSG_PING, 120000L);
				handler.sendEmptyMessage(MSG_GET_TOKEN);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(ClientError err) {
			try {
				JSONObject msg = new JSONObject();
				msg.put("method", "login");
				msg.put("code", err.getCode());
				listener.onMeaasgeResponse(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onText(String message) {
			// Raw server text goes to the engine with wsClient as the source socket.
			engine.dispatchMessage(wsClient, null, message);
		}

		@Override
		public void onBinary(byte[] data) {
		}

		@Override
		public void onDisconnect(int code) {
			ELog.e(MODULE_TAG, "WebSocketListener: onDisconnect");
			// The listener is told at once, while the cache cleanup waits for its engine task.
			if (listener != null) {
				listener.onDisconnect(code);
			}
			engine.scheduleTask(new EngineTask() {
				@Override
				public String getName() {
					return "WebServiceListener:onDisconnect";
				}

				@Override
				public void run() {
					Iterator<Entry<String, Buddy>> it = buddies.entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, Buddy> entry = it.next();
						Buddy buddy = entry.getValue();

						// Buddies reached through the server lose their web socket and turn
						// OFFLINE. Those still holding a LAN socket stay cached, and the rest are
						// dropped through the iterator, which allows removal during the loop.
						if (buddy.getWebSocket() != null) {
							buddy.setWebSocket(null);
							buddy.setStatus(BuddyStatus.OFFLINE);
							if (buddy.getLanSocket() == null) {
								it.remove();
							}
						}
					}
				}
			});
		}

		// Pong received from the server
		@Override
		public void onPong() {
			ELog.d(MODULE_TAG, "pong ok");
			// Besides cancelling the 3 s timeout, this sets pongReceived back to true, so the ping
			// queued for 120000 ms later is not treated as a missed pong.
			cancelPingTimeout();
			listener.onPingPong(ResultCode.SUCCESS);
			handler.sendEmptyMessageDelayed(MSG_PING, 120000L);
		}

		@Override
		public void onEvent(String ip, String lastIp) {
			// fetchServerIp sets both values together, so both are non-null only after a
			// successful lookup. In that case a third-party login follows, with appKey as user and
			// the token as password, but only when a token was given. A failed lookup gives null
			// for both and reports a login ERROR.
			if (ip != null && lastIp != null) {
				if (thirdPartyToken != null) {
					login(ip, THIRD_PARTY_USER_TYPE, appKey, thirdPartyToken, deviceInfo);
				}
			} else {
				try {
					JSONObject msg = new JSONObject();
					if (thirdPartyToken == null) {
						msg.put("method", "login");
						msg.put("code", ResultCode.ERROR);
					} else {
						msg.put("method", "login");
						msg.put("code", ResultCode.ERROR);
					}
					listener.onMeaasgeResponse(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private DiscoveryClient.DiscoveryListener discoveryListener = new DiscoveryClient.DiscoveryListener() {
		@Override
		public void onMasterFound(final String nid, final String ip, final int port) {
			if (StringUtils.isBlank(nid)) {
				return;
			}
			
            if (!localNids.contains(nid)) {
            	ELog.w(USER_TAG, "local buddy nid list not contains devicename: ", nid);
                return;
            }
            
			ELog.i(MODULE_TAG, "found device: " + nid + ", " + ip + ", " + port);
			engine.scheduleTask(new EngineTask() {
				@Override
				public String getName() {
					return "onFoundDevice";
				}

				@Override
				public void run() {
					Buddy bdy = buddies.get(nid);
					// For a cached WLAN buddy with a stored address, an identical ip and port
					// means it is already linked, so nothing happens. A changed address closes the
					// old LAN socket before reconnecting. Uncached buddies, non-WLAN buddies and
					// buddies with no stored address fall through to connectLan directly.
					if (bdy != null && bdy.isWLan()) {
						String oldIp = bdy.getLanIP();
						int oldPort = bdy.getLanPort();

						if (!StringUtils.isBlank(oldIp) && oldPort > 0) {
							if (ip.equals(oldIp) && port == oldPort) {
								ELog.w(USER_TAG, "this device is connected now.");
								return;
							} else {
								ELog.w(USER_TAG, "device's ip or port is changed in wlan. close old lan socket and connect device for a new lan socket.");
								bdy.getLanSocket().close();
							}
						}
					} else {
						ELog.w(USER_TAG, "onFoundDevice, bdy is not connected. ");
						if(bdy != null){
							ELog.w(USER_TAG, "bdy.isWLan(): ", bdy.isWLan());
						}
					}
					
					connectLan(nid, ip, port);
				}
			});
		}
	};

	/**
	 * updateNid runs first, so a CLIENT gets a new random nid on every call. Any running discovery
	 * is stopped before the role decides between listening for masters and advertising userName
	 * with serverPort.
	 */
	public void startDiscovery(String devId) {
		updateNid(devId);
		stopDiscovery();
		if (roleType == ICVSSRoleType.CLIENT) {
			ELog.d(MODULE_TAG, "discoveryClient open");
			discoveryClient = DiscoveryClient.getInstance();
			discoveryClient.start(multicastAddress, multicastPort, discoveryListener);
		} else {
			ELog.d(MODULE_TAG, "discoveryService open");
			discoveryServer = DiscoveryServer.getInstance();
			discoveryServer.start(multicastAddress, multicastPort, userName, serverPort);

			// The server role also accepts TCP on serverPort, after the previous listener is closed.
			// Each incoming connection gets its own ServerTcpListener.
			if (tcpServer != null) {
				tcpServer.close();
			}
			tcpServer = new SimpleServer();
			tcpServer.listen(null, serverPort, new SimpleServer.ListenerFactory() {
				@Override
				public WebSocketListener create() {
					return new ServerTcpListener();
				}
			});
		}
	}

	/**
	 * Stops only the multicast side; the TCP server stays open until startDiscovery replaces it or
	 * release closes it.
	 */
	private void stopDiscovery() {
		if (discoveryClient != null) {
			discoveryClient.stop();
			discoveryClient = null;
		}
		if (discoveryServer != null) {
			discoveryServer.stop();
			discoveryServer = null;
		}
	}


	/**
	 * Each call opens a new socket with its own ClientTcpListener; the peer's identity is taken
	 * from its lanlogin reply, not from the nid argument.
	 */
	public void connectLan(String nid, String ip, int port) {
		SimpleSocket socket = new SimpleSocket();
		socket.connect(ip, port, new ClientTcpListener());
	}

	/**
	 * Handles one outgoing LAN link. onOpen sends lanlogin with this side's userName and nid, and
	 * the first reply must be lanlogin with code SUCCESS. Later messages go to the engine.
	 */
	private class ClientTcpListener implements WebSocketListener {
		private SimpleSocket clientSocket;
		/**
		 * Stays false until a valid reply arrives; until then each incoming message is treated as
		 * the handshake reply.
		 */
		boolean loggedIn = false;
		private String nid;
		private String userName;

		@Override
		public void onOpen(SimpleWebSocket socket) {
			this.clientSocket = (SimpleSocket) socket;
			ELog.i(USER_TAG, "connect success");
			try {
				JSONObject msg = new JSONObject();
				String method = "lanlogin";
				msg.put("method", method);
				msg.put("username", UserManager.this.userName);
				msg.put("nid", UserManager.this.nid);
				socket.sendMessage(msg.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onMessage(String message) {
			ELog.i(USER_TAG, "[client] onMessage: ", message);
			if (!loggedIn) {
				try {
					JSONObject msg = new JSONObject(message);
					String method = msg.getString("method");
					// A different method, a failing code or malformed JSON closes the socket while
					// nid is still null, so onClose leaves the cache alone.
					if (!method.equals("lanlogin")) {
						clientSocket.close();
						return;
					}
					String peerNid = msg.getString("nid");
					String peerName = msg.optString("username");
					if (msg.getInt("code") != ResultCode.SUCCESS) {
						clientSocket.close();
						return;
					}
					// Stored before loggedIn is set, because the queued engine task reads these
					// fields.
					nid = peerNid;
					userName = peerName;
				} catch (JSONException e) {
					e.printStackTrace();
					clientSocket.close();
					return;
				}
				loggedIn = true;

				engine.scheduleTask(new EngineTask() {
					@Override
					public String getName() {
						return "ClientTCPListener_onMessage1";
					}

					@Override
					public void run() {
						// The buddy records the socket's remote host and port. A new entry starts
						// OFFLINE under its nid key, and an existing one absorbs the new LAN data
						// through merge. Either way a clone is added to buddyList.
						Buddy remoteBuddy = new Buddy();
						remoteBuddy.setNid(nid);
						remoteBuddy.setName(userName);
						remoteBuddy.setLanSocket(clientSocket);
						remoteBuddy.setLanIP(clientSocket.getRemoteAddress().getAddress().getHostAddress());
						remoteBuddy.setLanPort(clientSocket.getRemoteAddress().getPort());

						Buddy oldBuddy = buddies.get(remoteBuddy.getNid());
						if (oldBuddy == null) {
							remoteBuddy.setStatus(BuddyStatus.OFFLINE);
							buddies.put(remoteBuddy.getNid(), remoteBuddy);
							buddyList.add(remoteBuddy.clone(roleType));
						} else {
							oldBuddy.merge(remoteBuddy);
							buddyList.add(oldBuddy.clone(roleType));
						}
					}
				});
			} else {
				// After the handshake, messages are dispatched with clientSocket as the source so
				// that replies can go back over LAN.
				engine.dispatchMessage(clientSocket, null, message);
			}
		}

		@Override
		public void onBinary(byte[] data) {
		}

		@Override
		public void onClose(int code, String reason) {
			ELog.e(MODULE_TAG, "ClientTCPListener: onDisconnect");
			// A null nid means the handshake never completed, so this link never added anything to
			// the cache.
			if (nid == null) {
				return;
			}
			engine.scheduleTask(new EngineTask() {
				@Override
				public String getName() {
					return "ClientTCPListener_onDisconnect";
				}

				@Override
				public void run() {
					Buddy bdy = buddies.get(nid);
					if (bdy == null) {
						return;
					}
					// Only the LAN link is cleared; the entry is removed only when no web socket
					// remains, and that removed object is then marked OFFLINE.
					bdy.setLanSocket(null);
					if (bdy.getWebSocket() == null) {
						ELog.i(USER_TAG, "the buddy is died: ", nid);
						buddies.remove(nid);
						bdy.setStatus(BuddyStatus.OFFLINE);
					}
				}
			});
		}

	}


	// Incoming LAN connections; messages are only logged
	private class ServerTcpListener implements WebSocketListener {
		private IncomeSocket socket;
		private boolean authorized = false;
		private String nid;
		private String userName;

		@Override
		public void onOpen(SimpleWebSocket socket) {
			this.socket = (IncomeSocket) socket;
		}

		@Override
		public void onMessage(String message) {
			ELog.i(USER_TAG, "[server] onMessage: ", message);
		}

		@Override
		public void onBinary(byte[] data) {
		}

		@Override
		public void onClose(int code, String reason) {
			ELog.e(MODULE_TAG, "ServerTCPListener: onDisconnect");
			if (nid == null) {
				return;
			}
		}
	}


	/**
	 * On the engine thread, pings every cached buddy holding a LAN socket; buddies reachable only
	 * through the server are skipped.
	 */
	public void pingDevices() {
		if (engine == null) {
			ELog.e(USER_TAG, "pingDevices, engine is null");
			return;
		}
		engine.scheduleTask(new EngineTask() {
			@Override
			public String getName() {
				return "pingDevices";
			}

			@Override
			public void run() {
				Buddy bdy;
				SimpleSocket clientSocket = null;
				for (Entry<String, Buddy> buddy : buddies.entrySet()) {
					bdy = buddy.getValue();
					clientSocket = (SimpleSocket) bdy.getLanSocket();
					if (clientSocket != null) {
						clientSocket.ping();
					}
				}
			}
		});
	}


	/**
	 * updateNid runs here, so a CLIENT already has a random nid before any login or discovery.
	 */
	public UserManager(String devId, ICVSSRoleType roleType, CoreInstanceImpl connector, ICVSSEngineImpl engine,
			ICVSSListener listener) {
		this.engine = engine;
		this.listener = listener;
		this.connector = connector;
		this.roleType = roleType;
		updateNid(devId);
	}

	/**
	 * Called by the constructor, startDiscovery and login. For a CLIENT, calling login and then
	 * startDiscovery produces two different nids, and the device JSON keeps the one from login. A
	 * running DiscoveryServer is given the device id.
	 */
	private void updateNid(String devId) {
		String nid = null;
		if (roleType == ICVSSRoleType.CLIENT) {
			nid = RandomStringUtils.random(16, true, true);
		} else {
			nid = devId;
		}
		this.nid = nid;
		this.userName = devId;

		if (discoveryServer != null) {
			discoveryServer.setLocalId(devId);
		}
	}

	@Override
	public void onRoleChanged(ICVSSRoleType roleType) {
		this.roleType = roleType;
	}

	public WSClient getWsClient() {
		return wsClient;
	}

	/**
	 * Returns the single session client whatever uid is passed.
	 */
	public SimpleWebSocket getWebSocket(String uid) {
		return wsClient;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	/**
	 * Sends on the calling thread, not the engine, and does nothing while no client exists.
	 */
	public void sendAwyMsg() {
		JSONObject msg = new JSONObject();
		try {
			msg.put("method", "awymsg");
			if (wsClient != null) {
				wsClient.sendMessage(msg.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also runs on the calling thread; IOExceptions from the client reach the caller.
	 */
	public void sendMessage(String message) throws IOException {
		if (wsClient != null) {
			wsClient.sendMessage(message);
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * UNKNOWN before the first login and after logout.
	 */
	public WSClient.State getState() {
		if (wsClient == null) {
			return WSClient.State.UNKNOWN;
		}
		return wsClient.getState();
	}

	/**
	 * True only while a client exists and that client reports itself logged in.
	 */
	public boolean isConnected() {
		if (this.wsClient == null) {
			return false;
		}
		return wsClient.isLogined();
	}

	/**
	 * The nid is regenerated from user and written into device on the calling thread, which
	 * modifies the caller's JSONObject. The connection itself is made by an engine task.
	 */
	public void login(final String ip, final String type, final String user, final String pass, final JSONObject device) {
		updateNid(user);
		try {
			device.put("nid", nid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				doLogin(ip, type, user, pass, device);
			}

			@Override
			public String getName() {
				return "login";
			}
		});
	}

	/**
	 * Closes and forgets only the client; buddies, discovery and queued Handler messages stay as
	 * they are. Both ping paths call it from the engine.
	 */
	public void logout() {
		ELog.v(USER_TAG, " userManager logout start..");
		if (wsClient != null) {
			ELog.v(USER_TAG, " wsClient close start..");
			wsClient.close();
			wsClient = null;
		}
	}

	/**
	 * Closing any earlier client first keeps a single session. The URL is built from the server ip
	 * and the password argument, which is the token on the third-party path.
	 */
	private void doLogin(String ip, String type, String user, String pass, JSONObject device) {
		if (wsClient != null) {
			ELog.w(USER_TAG, "Warning, this use is logined, try to relogin");
			wsClient.close();
		}
		wsClient = new WSClient(wsListener);
		String url = ApiConfig.buildThirdPartyWssUrl(ip, pass);
		wsClient.login(url, type, user, device, timeout);
	}

	/**
	 * Scans all values and returns the first entry whose uid matches; entries without a uid are
	 * skipped. The assert only runs when assertions are enabled.
	 */
	public Buddy getBuddyByUid(String uid) {
		assert uid != null;
		ELog.d(USER_TAG, "getBuddy buddy id: ", uid);
		for (Entry<String, Buddy> item : buddies.entrySet()) {
			Buddy bdy = item.getValue();
			if (bdy.getUid() != null && bdy.getUid().equals(uid)) {
				return bdy;
			}
		}
		return null;
	}

	public String getNidByUid(String uid) {
		Buddy bdy = getBuddyByUid(uid);
		if (bdy == null) {
			return null;
		}
		return bdy.getNid();
	}

	/**
	 * Same scan as getBuddyByUid, but matching on nid.
	 */
	public Buddy getBuddyByNid(String nid) {
		assert nid != null;
		ELog.d(USER_TAG, "getBuddy buddy id: ", nid);
		for (Entry<String, Buddy> item : buddies.entrySet()) {
			Buddy bdy = item.getValue();
			if (bdy.getNid() != null && bdy.getNid().equals(nid)) {
				return bdy;
			}
		}
		return null;
	}

	public String getUidByNid(String nid) {
		Buddy bdy = getBuddyByNid(nid);
		if (bdy == null) {
			return null;
		}
		return bdy.getUid();
	}

	public String getNidByBid(String bid) {
		Buddy bdy = getBuddyByBid(bid);
		if (bdy == null) {
			return null;
		}
		return bdy.getNid();
	}

	public String getBidByNid(String nid) {
		Buddy bdy = getBuddyByNid(nid);
		if (bdy == null) {
			return null;
		}
		return bdy.getBid();
	}

	/**
	 * A direct key lookup, so it finds server entries by bid; LAN entries are keyed by nid and are
	 * found only when the argument equals that nid.
	 */
	public Buddy getBuddyByBid(String bid) {
		return buddies.get(bid);
	}

	/**
	 * Returns the live map itself, so callers see and share later changes.
	 */
	public HashMap<String, Buddy> getBuddies() {
		return buddies;
	}

	/**
	 * The message is built on the caller's thread and sent on the engine; the reply arrives as
	 * getok, and handleMessage saves its token.
	 */
	public void requestToken() {
		final JSONObject msg = new JSONObject();
		try {
			msg.put("method", "getok");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		engine.scheduleTask(new EngineTask() {

			@Override
			public void run() {
				try {
					if (wsClient != null) {
						wsClient.sendMessage(msg.toString());
					} else {
						ELog.e(MODULE_TAG, "*** demo_sdk getToken wsClient is Null ***");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "getToken";
			}
		});
	}

	/**
	 * The reply comes back as bdylist, which handleMessage merges into the cache.
	 */
	public void requestBuddyList() {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "bdylist");
					wsClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "buddyList";
			}
		});
	}

	/**
	 * Sends addbdy with only the uid; bindBuddy sends the same method with a pwd field added.
	 */
	public void addBuddy(final String bdyUid) {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "addbdy");
					msg.put("usr", bdyUid);
					wsClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "addBuddy";
			}
		});
	}

	/**
	 * Sends the pin under the bdyname field of addbdy_req.
	 */
	public void requestAddBuddy(final String pin) {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "addbdy_req");
					msg.put("bdyname", pin);
					wsClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "requestAddBuddy";
			}
		});
	}

	/**
	 * Echoes the server's request id under reqid, with the allow value sent unchanged.
	 */
	public void respondAddBuddy(final String reqId, final int allow) {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "on_addbdy_resp");
					msg.put("reqid", reqId);
					msg.put("allow", allow);
					wsClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "onAddbdyResp";
			}
		});
	}

	public void changePassword(final String oldPass, final String newPass) {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "repass");
					msg.put("oldpass", oldPass);
					msg.put("newpass", newPass);
					wsClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "repass";
			}
		});
	}

	public void setNickname(final String nickname, final String bid) {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "setnick");
					msg.put("bid", bid);
					msg.put("nick", nickname);
					wsClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "setNickName";
			}
		});
	}

	/**
	 * Only asks the server; the local cache changes when later status messages arrive or through
	 * dropBuddyConnection.
	 */
	public void requestRemoveBuddy(final String bid) {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "rmbdy_req");
					msg.put("bid", bid);
					wsClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "rmbdy_req";
			}
		});
	}

	public void bindBuddy(final String bdyUid, final String tmpPwd) {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "addbdy");
					msg.put("usr", bdyUid);
					msg.put("pwd", tmpPwd);
					wsClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "bindBuddy";
			}
		});
	}

	/**
	 * Closes the buddy's LAN socket and drops it from the cache.
	 */
	public void dropBuddyConnection(final String bid) {
		// Removes by bid key; an entry with only a web socket is dropped without closing anything.
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				Buddy bdy = buddies.remove(bid);
				if (bdy != null && bdy.getLanSocket() != null) {
					bdy.getLanSocket().close();
				}
			}

			@Override
			public String getName() {
				return "dropBuddyConnection";
			}
		});
	}

	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to it affect
	 * discovery filtering.
	 */
	public void setLocalNids(ArrayList<String> nids) {
		localNids = nids;
	}

	@SuppressLint("DefaultLocale")
	private Buddy parseBuddy(JSONObject bdyJson, SimpleWebSocket socket) {
		Buddy buddy = new Buddy();
		String uid = bdyJson.optString("uid", null);
		String nid = bdyJson.optString("nid", null);
		String bid = bdyJson.optString("bid", null);

		String name = bdyJson.optString("name", null);
		String nick = bdyJson.optString("nick", null);

		int remoteupg = bdyJson.optInt("remoteupg");
		int dupg = bdyJson.optInt("dupg");
		int role = bdyJson.optInt("role");
		BuddyStatus status = BuddyStatus.UNKNOWN;
		try {
			int st = bdyJson.optInt("status", -1);
			if (st == -1) {
				status = BuddyStatus.OFFLINE;
			} else {
				status = BuddyStatus.code(st);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (nick == null) {
			nick = name;
		}
		if (nid == null) {
			nid = name;
		}
		if (bid == null) {
			bid = uid;
		}

		if (roleType == ICVSSRoleType.CLIENT) {
			nid = nid.toLowerCase();
		}

		buddy.setNickname(nick);
		buddy.setUid(uid);
		buddy.setNid(nid);
		buddy.setBid(bid);
		buddy.setName(name);
		buddy.setStatus(status);
		buddy.setDupg(dupg);
		buddy.setType(role);
		buddy.setRemoteupg(remoteupg);
		if (status.isOnline()) {
			buddy.setWebSocket(socket);
		}
		return buddy;
	}

	/**
	 * Reads one buddy-list entry. A CLIENT lowercases a non-blank name but keeps a null nick,
	 * while other roles default nick to name.
	 */
	private Buddy parseSimpleBuddy(JSONObject bdyJson) {
		Buddy buddy = new Buddy();
		String name = bdyJson.optString("name", null);
		String nick = bdyJson.optString("nick", null);
		String bid = bdyJson.optString("bid", null);
		int role = bdyJson.optInt("role");

		if (roleType == ICVSSRoleType.CLIENT) {
			if (StringUtils.isNotBlank(name)) {
				name = name.toLowerCase();
			}
		} else {
			if (nick == null) {
				nick = name;
			}
		}
		buddy.setBid(bid);
		buddy.setName(name);
		buddy.setNickname(nick);
		buddy.setType(role);
		return buddy;
	}

	/**
	 * Reads one "onlines" entry. Missing status becomes OFFLINE, a CLIENT lowercases a non-blank
	 * nid, and the socket is attached only when online.
	 */
	private Buddy parseOnlineBuddy(JSONObject bdyJson, SimpleWebSocket socket) {
		Buddy buddy = new Buddy();
		String uid = bdyJson.optString("uid", null);
		String nid = bdyJson.optString("nid", null);
		String bid = bdyJson.optString("bid", null);
		int remoteupg = bdyJson.optInt("remoteupg");
		int st = bdyJson.optInt("status", -1);

		BuddyStatus status;
		if (st == -1) {
			status = BuddyStatus.OFFLINE;
		} else {
			status = BuddyStatus.code(st);
		}

		if (roleType == ICVSSRoleType.CLIENT) {
			if (StringUtils.isNotBlank(nid)) {
				nid = nid.toLowerCase();
			}
		}
		buddy.setBid(bid);
		buddy.setNid(nid);
		buddy.setUid(uid);
		buddy.setRemoteupg(remoteupg);
		buddy.setStatus(status);
		if (status.isOnline()) {
			buddy.setWebSocket(socket);
		}
		return buddy;
	}

	// Joins the buddy entries with the "onlines" entries and updates the cached buddies
	@SuppressWarnings("unused")
	private List<Buddy> mergeBuddyList(String bdyList, JSONObject response, SimpleWebSocket socket) {
		JSONArray _simpleBuddies = null;
		// "added_bdy" carries a single object, so it is wrapped in an array and the same loop
		// handles it; other keys are expected to hold arrays.
		if (!"added_bdy".equals(bdyList)) {
			_simpleBuddies = response.optJSONArray(bdyList);
		} else {
			_simpleBuddies = new JSONArray();
			_simpleBuddies.put(response.optJSONObject(bdyList));
		}

		int count = _simpleBuddies.length();
		List<Buddy> simpleBuddies = new ArrayList<Buddy>(count);
		JSONObject bdyJson = null;
		for (int n = 0; n < count; n++) {
			bdyJson = _simpleBuddies.optJSONObject(n);
			simpleBuddies.add(parseSimpleBuddy(bdyJson));
		}

		JSONArray _onlineBuddies = response.optJSONArray("onlines");
		count = _onlineBuddies.length();
		List<Buddy> onlineBuddies = new ArrayList<Buddy>(count);
		for (int n = 0; n < count; n++) {
			bdyJson = _onlineBuddies.optJSONObject(n);
			onlineBuddies.add(parseOnlineBuddy(bdyJson, socket));
		}

		List<Buddy> listToSend = new ArrayList<Buddy>();
		Buddy smplBuddy = null;
		Buddy onlBuddy = null;
		// Each list entry is matched against every online entry by bid. A match without a nid
		// borrows the list entry's name, and the merged clone updates the cache: a new online
		// buddy is added, an OFFLINE one loses its web socket and is dropped if it has no LAN
		// socket, and any other status is merged in. Example: list [b1, b2] with onlines [b1]
		// returns the merged b1 and a plain clone of b2.
		for (int i = 0; i < simpleBuddies.size(); i++) {
			smplBuddy = simpleBuddies.get(i);
			boolean isOnline = false;
			for (int j = 0; j < onlineBuddies.size(); j++) {
				onlBuddy = onlineBuddies.get(j);
				if (smplBuddy.getBid().equals(onlBuddy.getBid())) {
					isOnline = true;
					if (onlBuddy.getNid() == null) {
						onlBuddy.setNid(smplBuddy.getName());
					}
					Buddy newBuddy = smplBuddy.clone(roleType).merge(onlBuddy);
					Buddy oldBuddy = buddies.get(newBuddy.getBid());
					if (oldBuddy == null) {
						if (newBuddy.getStatus().isOnline()) {
							buddies.put(newBuddy.getBid(), newBuddy);
						}
					} else {
						if (BuddyStatus.OFFLINE == newBuddy.getStatus()) {
							oldBuddy.setWebSocket(null);
							oldBuddy.setStatus(newBuddy.getStatus());
							if (oldBuddy.getLanSocket() == null) {
								buddies.remove(newBuddy.getBid());
							}
						} else {
							oldBuddy.merge(newBuddy);
						}
					}
					listToSend.add(newBuddy.clone(roleType));
					continue;
				} else {
					if (smplBuddy.getBid() != null) {
						onlBuddy.getBid();
					}
				}
			}
			if (!isOnline) {
				listToSend.add(smplBuddy.clone(roleType));
			}
		}
		return listToSend;
	}

	/**
	 * Message codes for the Handler below: MSG_GET_TOKEN leads to requestToken, MSG_PING to
	 * sendPing.
	 */
	private final int MSG_GET_TOKEN = 1;
	private final int MSG_PING = 2;
	/**
	 * The no-argument Handler uses the looper of the thread that builds this object. Both cases
	 * only queue engine tasks, so no network work runs on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_TOKEN:
				requestToken();
				break;
			case MSG_PING:
				sendPing();
				break;
			}
		};
	};

	@Override
	public void handleMessage(EngineMessage event) {
		JSONObject data = event.json;
		String method = event.method;
		try {
			if (method.equals("bdylist")) {
				List<Buddy> bdyList = mergeBuddyList("bdylist", data, event.client);
				listener.onMeaasgeResponse(data);
			} else if ("getok".equals(method)) {
				ELog.i(USER_TAG, " METHOD_ALARM_GETOK token start---------->");
				String token = data.optString("token");
				long life = data.optLong("life");
				saveToken(token);
			} else if (method.equals("on_addbdy_result")) {
				// Only a successful add is merged into the cache; the result is forwarded either
				// way.
				if (data.getInt("code") == ResultCode.SUCCESS) {
					List<Buddy> list = mergeBuddyList("added_bdy", data, event.client);
				}

				listener.onMeaasgeResponse(data);
			} else if (method.equals("devst")) {
				// Follows the same cache rules as mergeBuddyList, except that an OFFLINE update
				// also copies remoteupg onto the cached entry.
				Buddy newBuddy = parseBuddy(data, event.client);
				if (newBuddy == null) {
					ELog.e(USER_TAG, "create buddy from json failed");
				} else {
					Buddy oldBuddy = buddies.get(newBuddy.getBid());
					List<Buddy> listToSend = new ArrayList<Buddy>(1);
					if (oldBuddy == null) {
						if (newBuddy.getStatus().isOnline()) {
							buddies.put(newBuddy.getBid(), newBuddy);
						}
						listToSend.add(newBuddy.clone(roleType));
					} else {
						ELog.i(USER_TAG, "[devst] old buddy: ", oldBuddy);
						if (newBuddy.getStatus() == BuddyStatus.OFFLINE) {
							oldBuddy.setWebSocket(null);
							oldBuddy.setStatus(newBuddy.getStatus());
							oldBuddy.setRemoteupg(newBuddy.getRemoteupg());
							if (oldBuddy.getLanSocket() == null) {
								buddies.remove(newBuddy.getBid());
							}
						} else {
							oldBuddy.merge(newBuddy);
						}
						listToSend.add(oldBuddy.clone(roleType));
					}
					listener.onMeaasgeResponse(data);
				}
			} else {
				listener.onMeaasgeResponse(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts true so the first ping is not mistaken for a missed pong.
	 */
	private boolean pongReceived = true;

	/**
	 * Ping cycle: each ping clears pongReceived and arms a 3000 ms timeout. A pong (onPong)
	 * sets the flag again and schedules the next ping 120 s later. If a ping runs while the flag
	 * is still false, the previous pong never came, so the session is logged out and the listener
	 * gets 4002.
	 */
	public void sendPing() {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				if (pongReceived == false) {
					ELog.e(USER_TAG, "isGetPong is false. the last time ping is failed.");
					logout();
					listener.onPingPong(ResultCode.TIMEOUT);
					return;
				}
				// Returning here arms no timeout and queues no next ping, so pinging stops until
				// the next login success or pong schedules one.
				if (wsClient == null) {
					ELog.e(USER_TAG, "ping is failed. null == wsClient.");
					return;
				}
				// The flag is cleared and the timeout armed before sending, so a pong that
				// arrives during ping() finds both to reset, and a failed send ends as a 4002
				// timeout.
				pongReceived = false;
				startPingTimeout();
				try {
					wsClient.ping();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "ping";
			}
		});
	}

	/**
	 * Handle returned by scheduleDelayed for the pending timeout; null while none is armed.
	 */
	TimerTask pingTimeoutTask = null;

	/**
	 * Unless cancelPingTimeout runs first, the task logs out 3000 ms later and reports TIMEOUT. If
	 * the engine is missing, no timeout is armed.
	 */
	private void startPingTimeout() {
		if (engine == null) {
			ELog.e(USER_TAG, "startPingTimeoutTask, engine is null");
		} else {
			pingTimeoutTask = engine.scheduleDelayed(new EngineTask() {
				@Override
				public String getName() {
					return "pingTimeout";
				}

				@Override
				public void run() {
					logout();
					ELog.e(USER_TAG, "startPingTimeoutTask, onPingPong is TIMEOUT");
					listener.onPingPong(ResultCode.TIMEOUT);
				}
			}, 3000);
		}
	}

	/**
	 * Called on login success and on each pong. Restoring the flag lets the next sendPing proceed,
	 * and cancelling keeps the armed task from running.
	 */
	private void cancelPingTimeout() {
		pongReceived = true;

		if (pingTimeoutTask != null) {
			pingTimeoutTask.cancel();
			pingTimeoutTask = null;
		}
	}


	@Override
	public void release() {
		stopDiscovery();
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				if (tcpServer != null) {
					tcpServer.close();
				}

				for (Entry<String, Buddy> item : buddies.entrySet()) {
					Buddy bdy = item.getValue();
					ELog.d(USER_TAG, "buddy.uid: ", bdy.getUid());
					if (bdy.getLanSocket() != null) {
						bdy.getLanSocket().close();
					}
				}
				if (wsClient != null) {
					wsClient.close();
				}
			}

			@Override
			public String getName() {
				return "UserManager_close";
			}
		});
	}

	/**
	 * The nid is resolved to a uid by scanning the cache on the engine. An unknown nid or a blank
	 * uid sends nothing, and the request goes through the connector rather than wsClient.
	 */
	public void uploadLog(final String nid, final int size) {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				String uid = getUidByNid(nid);
				if (StringUtils.isBlank(uid)) {
					return;
				}

				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "upload_log");
					msg.put("from", connector.getLocalUid());
					msg.put("to", uid);
					msg.put("count", size);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					connector.sendMessage(msg.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "upload log";
			}
		});
	}

	/**
	 * Same lookup and path as uploadLog, but carries the result value instead of a count.
	 */
	public void uploadLogDone(final String nid, final int result) {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				String uid = getUidByNid(nid);
				if (StringUtils.isBlank(uid)) {
					return;
				}

				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "upload_log_done");
					msg.put("from", connector.getLocalUid());
					msg.put("to", uid);
					msg.put("result", result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					connector.sendMessage(msg.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "upload log done";
			}
		});
	}

	/**
	 * Always set together with serverIp, so onEvent can treat both being non-null as a successful
	 * lookup.
	 */
	private String lastServerIp;

	/**
	 * The flow is: store the token and appKey, build the device info, create storage once, then
	 * run a thread that calls fetchServerIp. Its engine task calls wsListener.onEvent, which calls
	 * login and then doLogin.
	 */
	public void startLogin(Context context, String account, String psw, String token) {
		this.thirdPartyToken = token;
		this.appKey = psw;
		loadDeviceInfo(context);
		if (storage == null) {
			storage = new SharedPrefsHelper(context);
		}

		String url = ApiConfig.buildDistributeUrl(psw, account, thirdPartyToken);
		// psw is passed as the account argument, so an automatic login happens only when it is
		// non-blank; with a blank one the listener just gets the lookup JSON.
		new ServerIpFetchThread(psw, url).start();
	}

	/**
	 * The thread only calls fetchServerIp, which queues the HTTP work onto the engine rather than
	 * doing it here.
	 */
	class ServerIpFetchThread extends Thread {
		private String account;
		private String url;

		public ServerIpFetchThread(String account, String url) {
			this.account = account;
			this.url = url;
		}

		@Override
		public void run() {
			fetchServerIp(account, url);
		}
	}

	/**
	 * Runs on the engine: an HTTPS request, then the body read one byte at a time with each byte
	 * becoming one char. The "ip" field is saved in memory and under "server_ip" in storage. A
	 * non-200 response, blank body, bad JSON or IOException sets both IPs to null, and the
	 * connection is disconnected in every case.
	 */
	public void fetchServerIp(final String account, final String url) {
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				HttpsURLConnection connection = null;
				JSONObject data = null;
				try {
					connection = HttpUtils.openHttpsConnection(url);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = connection.getInputStream();
						StringBuffer sb = new StringBuffer();
						int ch;
						while ((ch = is.read()) != -1) {
							sb.append((char) ch);
						}

						String response = sb.toString();
						if (StringUtils.isBlank(response)) {
							serverIp = null;
							lastServerIp = null;
						} else {
							try {
								data = new JSONObject(response);
								serverIp = data.optString("ip");
								lastServerIp = serverIp;

								storage.putString("server_ip", serverIp);
							} catch (JSONException e) {
								e.printStackTrace();
								serverIp = null;
								lastServerIp = null;
							}
						}
					} else {
						serverIp = null;
						lastServerIp = null;
					}
				} catch (IOException e) {
					serverIp = null;
					lastServerIp = null;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

				// A blank account hands the parsed JSON, or null on failure, straight to the
				// listener instead of continuing the login.
				if (StringUtils.isBlank(account)) {
					listener.onMeaasgeResponse(data);
				} else {
					wsListener.onEvent(serverIp, lastServerIp);
				}
			}

			@Override
			public String getName() {
				return "fetchServerIp";
			}
		});
	}

	/**
	 * Does the same as ServerIpFetchThread but takes the account as given.
	 */
	class ServerAddressThread extends Thread {
		private String account;
		private String url;

		public ServerAddressThread(String account, String url) {
			this.account = account;
			this.url = url;
		}

		@Override
		public void run() {
			fetchServerIp(account, url);
		}
	}

	@SuppressWarnings({ "deprecation" })
	private void loadDeviceInfo(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			this.context = context;
			versionCode = pInfo.versionCode;
			versionName = pInfo.versionName;
			if (deviceInfo == null) {
				String model = Build.MODEL;
				String osVer = Build.VERSION.RELEASE;
				String mac = getMacAddress(context);
				deviceInfo = new JSONObject();
				deviceInfo.put("role", BuddyType.TYPE_CLIENT);
				deviceInfo.put("pt", "android");
				deviceInfo.put("ver", versionCode);
				deviceInfo.put("locale", "zh_CN");
				deviceInfo.put("mac", mac);
				deviceInfo.put("model", model);
				deviceInfo.put("osVer", osVer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getMacAddress(Context context) {
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}

	/**
	 * Returns the digest as lowercase hex with two digits per byte, 32 characters in all. A byte
	 * 0x0A gives temp 10, which is below 0x10, so "0" is added before "a" to make "0a". getBytes
	 * uses the platform default charset.
	 */
	public static String md5(String pwd) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		messageDigest.update(pwd.getBytes());
		byte[] pwdBytes = messageDigest.digest();
		StringBuffer buffer = new StringBuffer();
		int temp;
		for (int i = 0; i < pwdBytes.length; i++) {
			temp = pwdBytes[i] & 0xFF;
			if (temp < 0x10) {
				buffer.append(0);
			}
			buffer.append(Integer.toHexString(temp));
		}
		return buffer.toString();
	}

	/**
	 * Combines serverIp, the session id and the stored token; a malformed result is printed and
	 * null is returned.
	 */
	public URL buildSecureUrl(String nid, String fileName) {
		String url = ApiConfig.buildAlarmPicDownUrl(serverIp, getSessionId(), loadToken(), nid, fileName);
		URL uri = null;
		try {
			uri = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Same construction and null-on-failure rule as buildSecureUrl, using the file download URL
	 * builder.
	 */
	public URL buildPlainUrl(String nid, String fileName) {
		String url = ApiConfig.buildFileDownUrl(serverIp, getSessionId(), loadToken(), nid, fileName);
		URL uri = null;
		try {
			uri = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Re-reads the package info only when the cached name is blank; this needs the context stored
	 * by loadDeviceInfo.
	 */
	public String getVersionName() {
		if (StringUtils.isBlank(versionName)) {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				versionCode = pInfo.versionCode;
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionName;
	}

	/**
	 * storage is created lazily from the stored context; handleMessage calls this for each getok
	 * reply.
	 */
	public void saveToken(String token) {
		if (storage == null) {
			storage = new SharedPrefsHelper(context);
		}
		storage.putString("token", token);
	}

	/**
	 * Reads back the token saved by saveToken, creating storage the same lazy way if needed.
	 */
	public String loadToken() {
		if (storage == null) {
			storage = new SharedPrefsHelper(context);
		}
		return storage.getString("token");
	}

}
