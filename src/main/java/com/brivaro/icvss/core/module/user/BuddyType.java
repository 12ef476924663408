/*
 * Defines integer device-type codes and maps a MAC string to one of them. getR23DeviceType
 * converts the MAC with hex2Dec and scans MAC_ADDR for the first closed range that holds the
 * value. It then turns that range's index into a type through DEVICE_TYPE. A MAC without the
 * lowercase prefix, or one outside every range, falls back to TYPE_WIFI_DOOR_A21.
 */
package com.brivaro.icvss.core.module.user;

import com.brivaro.icvss.utils.ELog;

public class BuddyType {

	public static  final int TYPE_WIFI_DOOR_R20 = 3;
	
	public static  final int TYPE_CLIENT = 4;
	
	public static  final int TYPE_WIFI_DOOR_R22 = 5;
	
	public static  final int TYPE_WIFI_DOOR_R22E = 6;
	
	public static  final int TYPE_WIFI_DOOR_R21 = 7;
	
	public static  final int TYPE_WIFI_DOOR_A19 = 8;
	
	public static  final int TYPE_CAMERA_C01 = 9;
	
	public static  final int TYPE_WIFI_DOOR_R23E = 10;
	
	public static  final int TYPE_WIFI_DOOR_R26 = 11;
	
	public static  final int TYPE_WIFI_DOOR_R16W = 12;
	
	public static  final int TYPE_WIFI_DOOR_A21 = 13;

	public static  final int TYPE_WIFI_DOOR_A23 = 14;

	public static  final int TYPE_WIFI_DOOR_R230 = 15;

	public static  final int TYPE_WIFI_DOOR_R231 = 16;

	public static  final int TYPE_WIFI_DOOR_R233 = 17;

	/**
	 * 门铃mac开头区间码，每三个区间对应 DEVICE_TYPE 中的一种设备类型
	 */
	private static final String MAC_ADDR[][] = { {"e0d31a003000", "e0d31a0090A0"},
			{"e0d31a00f000", "e0d31a00ffff"}, {"e0d31affff00","e0d31affff2f"},
			{"e0d31a020000", "e0d31a0290a0"}, {"e0d31affff40", "e0d31affff6f"},
			{"e0d31a02f000", "e0d31a02ffff"}, {"e0d31a040000", "e0d31a0490a0"},
			{"e0d31affff70", "e0d31affff8f"}, {"e0d31a04f000", "e0d31a04ffff"},
			{"e0d31a120000", "e0d31a1290a0"}, {"e0d31afffe00", "e0d31afffe1f"},
			{"e0d31a12f000", "e0d31a12ffff"}, {"e0d31a030000", "e0d31a0390a0"},
			{"e0d31afffe20", "e0d31afffe3f"}, {"e0d31a03f000", "e0d31a03ffff"},
			{"e0d31a090000", "e0d31a0990a0"}, {"e0d31afffe40", "e0d31afffe5f"},
			{"e0d31a09f000", "e0d31a09ffff"}, {"e0d31a060000", "e0d31a0690a0"},
			{"e0d31afffe60", "e0d31afffe7f"}, {"e0d31a06f000", "e0d31a06ffff"},
			{"e0d31a100000", "e0d31a1090a0"}, {"e0d31affffb0", "e0d31affffcf"},
			{"e0d31a10f000", "e0d31a10ffff"}, {"e0d31a110000", "e0d31a1190a0"},
			{"e0d31affffd0", "e0d31affffef"}, {"e0d31a11f000", "e0d31a11ffff"}
		};
		
	/**
	 * Nine entries cover the 27 ranges: range i maps to entry i / 3, so ranges 3 to 5 all give
	 * TYPE_WIFI_DOOR_R22, which is 5. The order here must stay in step with MAC_ADDR.
	 */
	private static final int DEVICE_TYPE[] = {TYPE_WIFI_DOOR_R20,TYPE_WIFI_DOOR_R22,TYPE_WIFI_DOOR_R22E,
				TYPE_WIFI_DOOR_A23,TYPE_WIFI_DOOR_R230,TYPE_WIFI_DOOR_R231,TYPE_WIFI_DOOR_R233,
				TYPE_WIFI_DOOR_A19,TYPE_WIFI_DOOR_A21};
	
	
	private static final String PREFIX = "e0d31a";	
	/**
	 * The prefix test is case-sensitive and matches anywhere in the string, so an uppercase MAC
	 * skips range matching and returns A21.
	 */
	public static int getR23DeviceType(String mac){
		int ret = -1;
		/*获取设备类型*/
		if( mac.indexOf(PREFIX) == -1){	//设备MAC不为e0d31a...则返回A21设备类型		
			return TYPE_WIFI_DOOR_A21;
		}
		long hexmac = hex2Dec(mac);
		for( int i = 0;i < MAC_ADDR.length;i++){
			if(rangeInDefined(hexmac, Long.parseLong(MAC_ADDR[i][0], 16), Long.parseLong(MAC_ADDR[i][1], 16))){
				ret = DEVICE_TYPE[(i)/3];	//每三个区间对应一种类型，索引最大为8
				break;
			}
		}
		if( ret == -1 || ret == 0)	//No find
			ret = TYPE_WIFI_DOOR_A21;
		return ret;
	}
	
	//十六进制字符串转十进制long值
	private static long hex2Dec(String hex){
		// Uppercasing lets both letter cases parse. The loop stops at the first non-hex character,
		// such as a colon, and returns the value of the digits read before it.
		String digital = hex.toUpperCase();
		long val = 0;
		long digit = 0;
		for(int i = 0; i < digital.length();i++){
			char c = digital.charAt(i);
			if(c >= '0' && c <= '9') 
				digit = c - '0';
			else if(c >= 'A' && c <= 'F') 
				digit = 10 + (c - 'A');
			else{
				ELog.e("user", "error char: ",c);
				break;
			}
			val = val * 16+digit;
		}		
		return val;
	}
	//判断数num是否在闭区间[min，max]内
	private static boolean rangeInDefined(long num,long min,long max){
		// When min <= max, the larger of min and num equals the smaller of max and num only if min
		// <= num <= max. For the range [3, 8], num 5 gives 5 and 5, so it is inside, while num 2
		// gives 3 and 2, so it is outside.
		long bigger = Math.max(min, num);
		long smaller = Math.min(max, num);
		return bigger == smaller;
	}

}
