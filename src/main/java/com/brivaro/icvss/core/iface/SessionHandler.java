/*
 * An EventHandler that also reacts to role changes and releases resources.
 */
package com.brivaro.icvss.core.iface;

public interface SessionHandler extends EventHandler {

    // 改变角色回调
    public void onRoleChanged(ICVSSRoleType roleType);
    
    // 释放持有的资源
    public void release();
}
