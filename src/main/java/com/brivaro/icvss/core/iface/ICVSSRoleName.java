/*
 * Holds the role strings for the user and device roles.
 */
package com.brivaro.icvss.core.iface;

public class ICVSSRoleName {
    
    public static final String STR_CLIENT = "user";
    
    public static final String STR_DEVICE = "device";
    
}
