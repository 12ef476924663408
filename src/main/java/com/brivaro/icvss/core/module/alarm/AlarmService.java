/*
 * Turns alarm-list, ring-list and delete calls into JSON requests and queues each on the engine as
 * an EngineTask. The JSON is built on the caller's thread, and the text is sent over the
 * connection later, when the engine runs the task. Each response event passed to handleMessage
 * goes to the listener unchanged, so setListener must be called before any response arrives. Two
 * private parsers turn one JSON item into an AlarmInfo and return null when a required field is
 * missing.
 */
package com.brivaro.icvss.core.module.alarm;

import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.SessionHandler;
import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.core.impl.EngineMessage;
import com.brivaro.icvss.core.impl.EngineTask;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds alarm and ring requests as JSON and queues them on the engine. Responses reach the
 * ICVSSListener through handleMessage.
 */
public class AlarmService implements SessionHandler {
	private static final String TAG="alarm";
	private CoreInstanceImpl connection = null;
	
	private ICVSSListener listener = null;

	@Override
	public void handleMessage(EngineMessage event) {

        JSONObject response = event.json;

        // If setListener has not been called yet, listener is null here and this call throws
        // NullPointerException.
        this.listener.onMeaasgeResponse(response);
    }


	@Override
	public void onRoleChanged(ICVSSRoleType newRole) {
	}
	private ICVSSEngineImpl engine;
	public AlarmService(CoreInstanceImpl connection, ICVSSEngineImpl engine) {
		this.connection = connection;
		this.engine = engine;
	}
	
	public void setListener(ICVSSListener listener) {
		this.listener = listener;
	}
	
	public void getAlarmList(final String deviceId, long startTime, long endTime, int offset, int limit, int ringCmd) {
		
		final JSONObject obj = new JSONObject();
		try {
			// Only ringCmd 1 selects "ringlist"; any other value, such as 0 or 2, selects
			// "almlist".
			obj.put("method", (ringCmd == 1) ? "ringlist" : "almlist"); 
			obj.put("start", startTime);
			obj.put("end", endTime);
			obj.put("offset", offset);
			obj.put("limit", limit);
			obj.put("devid", deviceId);
			
		} catch (JSONException e) {
			// The exception is only printed, and the task below is still scheduled with whatever
			// fields were set before the failure.
			e.printStackTrace();
		}
        
        // obj is final so that the anonymous task can capture it; it is turned into text only when
        // the engine runs the task.
        engine.scheduleTask(new EngineTask() {

            @Override
            public String getName() {
                return "getAlarmList";
            }

            @Override
            public void run() {
                try {
                    // An IOException is only printed, so the caller is never told that the send
                    // failed.
                    connection.sendMessage(obj.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
		
    }
	
	/**
	 * all is sent as "delall". deviceId is sent under "bid" and fids under "fid" only when they
	 * are non-null, so a null argument leaves that key out, while an empty array sends "fid":[].
	 */
	public void deleteRingList(int all, String[] fids, String deviceId) {
		
		
		final JSONObject obj = new JSONObject();
		try {
			obj.put("method", "delring"); 
			obj.put("delall", all);
			
			if (deviceId != null) {
				obj.put("bid", deviceId);
			}
			
			if (fids != null) {
				JSONArray arr = new JSONArray();
				
				
				for (int i=0; i < fids.length; i++) {
					arr.put(fids[i]);
				}
				
				obj.put("fid", arr);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		engine.scheduleTask(new EngineTask() {
			
			@Override
			public String getName() {
				return "delring";
			}
			
			@Override
			public void run() {
				try {
					connection.sendMessage(obj.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	
	/**
	 * Builds the same request as deleteRingList, but with method "delalm" and the ids under "aid".
	 */
	public void deleteAlarms(int all, String[] fids, String deviceId) {
		final JSONObject obj = new JSONObject();
		try {
			obj.put("method", "delalm"); 
			obj.put("delall", all);
			
			if (deviceId != null) {
				obj.put("bid", deviceId);
			}
			
			if (fids != null) {
				JSONArray arr = new JSONArray();
				
				
				for (int i=0; i < fids.length; i++) {
					arr.put(fids[i]);
				}
				
				obj.put("aid", arr);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		engine.scheduleTask(new EngineTask() {
			
			@Override
			public String getName() {
				return "delalm";
			}
			
			@Override
			public void run() {
				try {
					connection.sendMessage(obj.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
    @Override
	public void release() {
		
	}


	public void notifyAlarm(AlarmType type, String... deviceIds) {
        
    }
	
	/**
	 * aid, bid and a nonzero time are required; if any is missing, the method logs an error and
	 * returns null. For example, {"aid":"a1","bid":"d1","time":5} gives create 5 (taken from
	 * time), mute 1, and the type for the code of AlarmType.UNKNOWN.
	 */
	private AlarmInfo parseAlarmInfo(JSONObject obj) {
		
		AlarmInfo info = new AlarmInfo();
		
		// *alarmId
		info.setAlarmId(obj.optString("aid", null));
		if (info.getAlarmId() == null) {
			ELog.e(TAG, "get alarm info error, not found aid");
			return null;
		}
		
		// *deviceId
		info.setDeviceId(obj.optString("bid", null));
		if (info.getDeviceId() == null) {
			ELog.e(TAG, "get alarm info error, not found deviceId");
			return null;
		}
		
		// *时间戳
		info.setTime(obj.optLong("time", 0));
		// An explicit time of 0 cannot be told apart from a missing one, so it is rejected as
		// well.
		if (info.getTime() == 0) {
			ELog.e(TAG, "get alarm info error, not found time");
			return null;
		}
		
		// 创建时间
		info.setCreate(obj.optLong("create", 0));
		if (info.getCreate() == 0) {
			info.setCreate(info.getTime());
			ELog.e(TAG, "get alarm info error, not found create");
			
		}
		
		
		// mute
		int mute =  obj.optInt("mute",-1);
		// -1 marks a missing key, and an explicit -1 also becomes 1.
		if (mute == -1) {
			mute = 1;
			ELog.v(TAG, "get alarm info error, not found mute");
		}
		info.setMute(mute);
		
		// 类型
		info.setType(AlarmType.code(obj.optInt("type", AlarmType.UNKNOWN.code)));
		
		// fileIds
		List<String> fileIds = null;
		JSONArray fidsArray;
		fidsArray = obj.optJSONArray("fid");
		
		if (fidsArray != null && fidsArray.length() > 0) {
			
			fileIds = new ArrayList<String>();
			
			int size = fidsArray.length();
			for (int i=0; i < size; i++) {
				
				try {
					// Each id is added both to the record's initial list and to fileIds, but the
					// setFileIds call below replaces the record's list with fileIds. If getString
					// fails, that element is left out of both lists.
					info.getFileIds().add(fidsArray.getString(i));
					fileIds.add(fidsArray.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		}
		// When "fid" is absent or empty, fileIds is still null, so the record ends up with null
		// rather than an empty list.
		info.setFileIds(fileIds);
		
		// pvidIds
		List<String> pvidIds = null;
		JSONArray pvidsArray;
		pvidsArray = obj.optJSONArray("pvid");
		
		if (pvidsArray != null && pvidsArray.length() > 0) {
			
			pvidIds = new ArrayList<String>();
			
			int size = pvidsArray.length();
			for (int i=0; i < size; i++) {
				
				try {
					info.getPvidIds().add(pvidsArray.getString(i));
					pvidIds.add(pvidsArray.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		}
		// Same rule as for fileIds: when "pvid" is absent or empty, the record holds null.
		info.setPvidIds(pvidIds);
		
		
		return info;
	}
	
	/**
	 * A ring item uses "bid" and "ringtime", and both are required. It has no aid, mute or type,
	 * so those keep their defaults of null, 0 and null. "fid" is a single string here, not an
	 * array.
	 */
	private AlarmInfo parseRingInfo(JSONObject obj) {
		

		AlarmInfo info = new AlarmInfo();

		// *deviceId
		info.setDeviceId(obj.optString("bid", null));
		if (info.getDeviceId() == null) {
			ELog.e(TAG, "get alarm info error, not found deviceId");
			return null;
		}
		
		// *时间戳
		info.setTime(obj.optLong("ringtime", 0));
		if (info.getTime() == 0) {
			ELog.e(TAG, "get alarm info error, not found time");
			return null;
		}

		// fileId
		List<String> fileIds = null;
		// optString returns "" for a missing key, so the isNotBlank check below leaves fileIds
		// null in that case.
		String fid = obj.optString("fid");
		
		if (StringUtils.isNotBlank(fid)) {
			fileIds = new ArrayList<String>();
			fileIds.add(fid);
			
		}
		info.setFileIds(fileIds);
		
		return info;
		
	}
}
