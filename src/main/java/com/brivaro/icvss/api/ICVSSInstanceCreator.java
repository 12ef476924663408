package com.brivaro.icvss.api;

import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.NetWorkType;
import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.nio.base.SelectorService;

import java.io.IOException;

/**
 * Holds one CoreInstanceImpl shared by both create methods. Once it is set, later calls return it
 * and ignore their roleType and listener, so the first caller's role wins.
 */
public class ICVSSInstanceCreator {
    /** icvss mobile engine instance*/
    private static volatile CoreInstanceImpl mICVSSCoreImpl = null;
    
    /** 
     *  If using nio channel, there is one message loop thread in SelectorService, 
     *  and should be explicitly stopped.
     */
    private static SelectorService selector = null;
    
    /**
     * create brivaro icvss core instance according to args:<br>
     * 1.open the core instance with the specified role;<br>
     * 2.create the selector message loop if not using intent network type;<br>
     * 
     * @param roleType           role type of user
     * @param listener           register call-back
     * @return {@code ICVSSUserInstance} or {@code null} if opening fails.
     */
    public static ICVSSUserInstance createUserInstance(ICVSSRoleType roleType, ICVSSListener listener){
        // The lock is taken only while no instance exists; the second check stops two racing
        // threads from both building one.
        if(mICVSSCoreImpl == null){
            synchronized(ICVSSInstanceCreator.class){
                if(mICVSSCoreImpl == null){
                    CoreInstanceImpl core = new CoreInstanceImpl();
                    
                    // create api config
                    ApiConfig config = new ApiConfig();
                    config.roleType = roleType;
                    
                    // open brivaro client
                    try {
                        // An IOException from open makes this call return null, and nothing is kept.
                        core.open(config, listener);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                    // Set only once open has completed, so no caller gets an unopened core.
                    mICVSSCoreImpl = core;
                    
                    // create selector message loop
                    if(ApiConfig.defaultNetWorkType != NetWorkType.INTENT){
                        selector = SelectorService.getInstance();
                    }
                    
                }
            }
        }   
        
        return mICVSSCoreImpl;
    }
    
    /**
     * Same steps as createUserInstance. One CoreInstanceImpl serves both the user and the device
     * interface.
     */
    public static ICVSSDeviceInstance createDeviceInstance(ICVSSRoleType roleType, ICVSSListener listener){
        if(mICVSSCoreImpl == null){
            synchronized(ICVSSInstanceCreator.class){
                if(mICVSSCoreImpl == null){
                    CoreInstanceImpl core = new CoreInstanceImpl();
                    
                    // create api config
                    ApiConfig config = new ApiConfig();
                    config.roleType = roleType;
                    
                    // open brivaro client
                    try {
                        core.open(config, listener);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                    mICVSSCoreImpl = core;
                    
                    // create selector message loop
                    if(ApiConfig.defaultNetWorkType != NetWorkType.INTENT){
                        selector = SelectorService.getInstance();
                    }
                    
                }
            }
        }   
        
        return mICVSSCoreImpl;
    }
    
	
	/**
	 * Releases the engine before stopping the selector. Clearing both fields lets the next create
	 * call build a fresh instance.
	 */
	public static void close(){
		// release brivaro icvss engine
		if(mICVSSCoreImpl != null){
			mICVSSCoreImpl.release();
			mICVSSCoreImpl = null;
		}
		
		// and stop selector thread if using nio
		if(selector != null){
		    selector.stop();
		    selector = null;
		}
	}
}
