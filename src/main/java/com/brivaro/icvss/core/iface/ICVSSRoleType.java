/*
 * SessionFactory and SettingsManager keep one of these, set through setRoleType or onRoleChanged.
 */
package com.brivaro.icvss.core.iface;

/**
 * The two roles of a core: the app (CLIENT, named "user" on the wire) and the DEVICE.
 */
public enum ICVSSRoleType {
    CLIENT,
    DEVICE
}
