/*
 * Turns each device-setting request into a JSON message for one device and sends it from the
 * engine thread. Every settings message the engine routes here is passed straight to the listener.
 * Each setter builds its payload; sendToDevice then finds the buddy by nid through UserManager and
 * asks the core's getSender for from, to and the sender. Requests carry no id and get no result
 * callback, so answers arrive separately through handleMessage.
 */
package com.brivaro.icvss.core.module.settings;

import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.SessionHandler;
import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.core.impl.EngineMessage;
import com.brivaro.icvss.core.impl.EngineTask;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.core.module.user.UserManager;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.Method;
import com.brivaro.icvss.utils.PeerRoute;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device settings. Requests go to the device named by its nid, over the route getSender picks;
 * the device's answers and pushes reach the listener unchanged.
 */
public class SettingsManager implements SessionHandler {
	private static final String TAG = "settings";

	private CoreInstanceImpl connection;
	private ICVSSEngineImpl engine;
	private UserManager userManager;
	private ICVSSListener listener;
	private ICVSSRoleType roleType;

	public SettingsManager(CoreInstanceImpl connection, ICVSSEngineImpl engine, UserManager userManager,
			ICVSSListener listener) {
		this.connection = connection;
		this.engine = engine;
		this.userManager = userManager;
		this.listener = listener;
	}

	public void setRoleType(ICVSSRoleType roleType) {
		this.roleType = roleType;
	}

	public void getDeviceInfo(String nid) {
		sendToDevice(nid, Method.METHOD_DEVICEINFO, new JSONObject());
	}

	/**
	 * For example, setPirEnable(nid, 1) sends ATTR_SETTINGS_ENABLE set to 1, plus the method, from
	 * and to that sendToDevice adds.
	 */
	public void setPirEnable(String nid, int enable) {
		sendToDevice(nid, Method.METHOD_ALARM_ENABLE, put(new JSONObject(), Method.ATTR_SETTINGS_ENABLE, enable));
	}

	public void setDoorbellLight(String nid, int enable) {
		sendToDevice(nid, Method.METHOD_DB_LIGHT_ENABLE, put(new JSONObject(), Method.ATTR_DB_LIGHT_ENABLE, enable));
	}

	public void setDoorbellRingtone(String nid, int ringtone) {
		sendToDevice(nid, Method.METHOD_SET_DOORBELL_RING, put(new JSONObject(), Method.ATTR_DOORBELL_RINGTONE, ringtone));
	}

	public void getPirInfo(String nid) {
		sendToDevice(nid, Method.METHOD_ALARM_GET, new JSONObject());
	}

	/**
	 * Copies the six AlarmSettingInfo fields into one payload; if put rejects a field, that field
	 * is left out and the rest are still sent.
	 */
	public void setPirInfo(String nid, AlarmSettingInfo info) {
		JSONObject msg = new JSONObject();
		put(msg, Method.ATTR_SETTINGS_SENSE_TIME, info.getSenseTime());
		put(msg, Method.ATTR_SETTINGS_SENSE_SENSITIVITY, info.getSense_sensitivity());
		put(msg, Method.ATTR_SETTINGS_RINGTONE, info.getRingtone());
		put(msg, Method.ATTR_SETTINGS_VOLUME, info.getVolume());
		put(msg, Method.ATTR_SETTINGS_CAPTURE_NUM, info.getCapture_num());
		put(msg, Method.ATTR_SETTINGS_FORMAT, info.getFormat());
		sendToDevice(nid, Method.METHOD_ALARM_SET, msg);
	}

	public void restartDevice(String nid) {
		sendToDevice(nid, Method.METHOD_RESTART_DEVICE, new JSONObject());
	}

	/**
	 * Log upload goes through UserManager, not through sendToDevice.
	 */
	public void uploadLog(String nid, int count) {
		userManager.uploadLog(nid, count);
	}

	public void changeWifi(String nid, String ssid, String pwd) {
		JSONObject msg = put(new JSONObject(), Method.ATTR_SETTINGS_SSID, ssid);
		sendToDevice(nid, Method.METHOD_CHANGE_WIFI, put(msg, Method.ATTR_SETTINGS_PWD, pwd));
	}

	public void upgradeDevice(String nid) {
		sendToDevice(nid, Method.METHOD_UPGRADE_NOTIFY, new JSONObject());
	}

	/**
	 * Returns the same object so calls can chain, as in changeWifi; a JSONException is printed and
	 * that key is left out.
	 */
	private static JSONObject put(JSONObject msg, String key, Object value) {
		try {
			msg.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Adds method, from and to on the engine thread and sends the request. An unknown nid or a
	 * buddy without a socket drops it.
	 */
	private void sendToDevice(final String nid, final String method, final JSONObject msg) {
		// The payload is filled in later on the engine thread, so a caller must not reuse or
		// change msg after the call.
		engine.scheduleTask(new EngineTask() {
			@Override
			public void run() {
				Buddy buddy = userManager.getBuddyByNid(nid);
				// A null buddy short-circuits, so getSender is never called with null.
				PeerRoute entry = (buddy == null) ? null : connection.getSender(buddy);
				if (entry == null) {
					ELog.e(TAG, "no route to device ", nid, ", ", method, " dropped");
					return;
				}
				try {
					msg.put(Method.METHOD, method);
					msg.put(Method.ATTR_FROM, entry.from);
					msg.put(Method.ATTR_TO, entry.to);
					entry.sender.sendMessage(msg.toString());
				} catch (Exception e) {
					// A send error is only printed; neither the caller nor the listener is told.
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return method;
			}
		});
	}

	@Override
	public void handleMessage(EngineMessage msg) {
		// The JSON is handed on as received, on the engine thread.
		listener.onMeaasgeResponse(msg.json);
	}

	@Override
	public void onRoleChanged(ICVSSRoleType roleType) {
		this.roleType = roleType;
	}

	@Override
	public void release() {
	}
}
