/*
 * Defines the module's name as one public constant for other code to use.
 */
package com.brivaro.icvss.utils;

public class ModuleConstants {

    public static final String MODULE_NAME = "icvss";

}
