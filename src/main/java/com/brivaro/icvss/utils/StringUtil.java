/*
 * Static string helpers: split cuts on each occurrence of a literal separator and keeps empty
 * pieces, and concat joins its arguments, skipping nulls.
 */
package com.brivaro.icvss.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * Null or empty input, or a null separator, gives null. For example, "a,b," split on "," gives
	 * "a", "b" and "", because the tail after the last separator is always added.
	 */
	public static String[] split(String str, String sep){
		if(str == null || str.equals("") || sep == null)
			return null;

		List<String> list = new ArrayList<String>();
		int pos = -1;
		while((pos = str.indexOf(sep)) != -1){
			list.add(str.substring(0, pos));
			str = str.substring(pos + sep.length());
		}
		list.add(str);
		return list.toArray(new String[list.size()]);
	}

	public static String concat(String... args){
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<args.length;i++){
            if(args[i] != null)
                sb.append(args[i]);
        }

        return sb.toString();
	}
}
