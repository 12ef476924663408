package com.brivaro.icvss.core.iface;

import com.brivaro.icvss.core.impl.EngineMessage;

/**
 * Handlers reach a ServerConnector through bindHandler or setHandler.
 */
public interface SessionHandler extends EventHandler {

    // The engine hands each message registered to this module to setSessionListener.
    @Override
    default void handleMessage(EngineMessage msg) {
        setSessionListener(msg);
    }

    // 设置监听器
    public void setSessionListener(EngineMessage listener);
    
    // 改变角色回调
    public void onRoleChanged(ICVSSRoleType roleType);
    
    // 释放持有的资源
    public void release();
}
