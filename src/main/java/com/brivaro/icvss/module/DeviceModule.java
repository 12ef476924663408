/*
 * Keeps one lazily created device-role SDK instance and releases it on close. getInstance uses
 * double-checked locking on the volatile field, so only the creating call's listener is used and
 * later calls get the existing module. close drops the static reference, so the next getInstance
 * builds a fresh module.
 */
package com.brivaro.icvss.module;

import com.brivaro.icvss.api.ICVSSDeviceInstance;
import com.brivaro.icvss.api.ICVSSInstanceCreator;
import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.core.iface.ICVSSRoleType;

/**
 * 设备模块 < br>
 * 设备模块的动态加载和关闭
 * < br>
 */
public class DeviceModule {

	private static final String tag = "DeviceICVSSModule";

	private Object lock = new Object();  //同步锁

	private ICVSSDeviceInstance deviceInstance;

	private static volatile DeviceModule instance = null;

	public static DeviceModule getInstance(ICVSSListener listener) {
		if (null == instance) {
			synchronized (DeviceModule.class) {
				if (null == instance) {
					instance = new DeviceModule(listener);
				}
			}
		}

		return instance;
	}

	private DeviceModule(ICVSSListener listener) {
		synchronized (lock) {
			deviceInstance = ICVSSInstanceCreator
					.createDeviceInstance(
							ICVSSRoleType.DEVICE,
							listener);

		}
	}




	public ICVSSDeviceInstance getDeviceInstance() {
		return deviceInstance;
	}

	public void close() {
		synchronized (lock) {
			instance = null;
			// Nulling deviceInstance below makes a repeated close skip the creator's close.
			if (null != deviceInstance) {
				ICVSSInstanceCreator.close();
				deviceInstance = null;
			}

		}
	}

}
