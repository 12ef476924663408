package com.brivaro.icvss;

/**
 * 构建信息常量
 */
public final class BuildInfo {

	
	/** 当前的工程包名 */
	public static final String applicationId = "com.brivaro.icvss";
	
	/** 当前的工程编译类型 */
	public static final String buildType = "release";

	/** 当前的工程渠道 */
	public static final String flavor = "";
	
	/** 当前工程代码版本号 */
	public static final int versionCode = 1012;
	
	/** 当前的版本名字 */
	public static final String versionName = "1.0.12";

	/** 是否为调试版本 */
	public static final boolean debug = false;
}
