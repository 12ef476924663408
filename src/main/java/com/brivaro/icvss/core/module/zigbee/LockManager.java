/*
 * Forwards every engine message routed to this handler to the API listener as its raw JSON text,
 * with no parsing, filtering or role check. The connection, engine and role type are only stored:
 * the role type is set by setRoleType or onRoleChanged, and release has nothing to free.
 */
package com.brivaro.icvss.core.module.zigbee;

import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.SessionHandler;
import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.core.impl.EngineMessage;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;

/**
 * Lock (zigbee) messages: each one registered to this module reaches the listener unchanged.
 */
public class LockManager implements SessionHandler {

	private CoreInstanceImpl connection;
	private ICVSSEngineImpl engine;
	private ICVSSListener listener;
	private ICVSSRoleType roleType;

	public LockManager(CoreInstanceImpl connection, ICVSSEngineImpl engine, ICVSSListener listener) {
		this.connection = connection;
		this.engine = engine;
		this.listener = listener;
	}

	public void setRoleType(ICVSSRoleType roleType) {
		this.roleType = roleType;
	}

	@Override
	public void handleMessage(EngineMessage msg) {
		// msg.json goes on exactly as received, so the listener sees the fields the sender wrote.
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
