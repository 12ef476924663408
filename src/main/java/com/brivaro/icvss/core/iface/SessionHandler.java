package com.brivaro.icvss.core.iface;

import com.brivaro.icvss.core.impl.EngineEventListener;

/**
 * Handlers reach a ServerConnector through bindHandler or setHandler.
 */
public interface SessionHandler {

    // 设置监听器
    public void setSessionListener(EngineEventListener listener);
    
    // 改变角色回调
    public void onRoleChanged(ICVSSRoleType roleType);
    
    // 释放持有的资源
    public void release();
}
