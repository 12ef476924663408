/*
 * Keeps one lazily created client-role SDK user instance and releases it on close. getInstance
 * uses double-checked locking on the volatile field, so only the creating call's listener is used
 * and later calls get the existing module. close drops the static reference, so a later
 * getInstance builds a new module.
 */
package com.brivaro.icvss.module;

import com.brivaro.icvss.api.ICVSSInstanceCreator;
import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.iface.ICVSSRoleType;

/**
 * 用户模块 < br>
 * 用户模块的动态加载和关闭
 * < br>
 */
public class UserModule {

	private static final String tag = "UserICVSSModule";

	private Object lock = new Object(); //同步锁

	private ICVSSUserInstance userInstance;

	private static volatile UserModule instance = null;

	public static UserModule getInstance(ICVSSListener listener) {
		if (null == instance) {
			synchronized (UserModule.class) {
				if (null == instance) {
					instance = new UserModule(listener);
				}
			}
		}

		return instance;
	}

	private UserModule(ICVSSListener listener) {
		synchronized (lock) {
			userInstance = ICVSSInstanceCreator
					.createUserInstance(
							ICVSSRoleType.CLIENT,
							listener);
		}
	}


	public ICVSSUserInstance getUserInstance() {
		return userInstance;
	}

	public void close() {
		synchronized (lock) {
			if (null != instance) {
				instance = null;
			}

			// Nulling userInstance below makes a repeated close skip the creator's close.
			if (null != userInstance) {
				ICVSSInstanceCreator.close();
				userInstance = null;
			}
		}
	}
}
