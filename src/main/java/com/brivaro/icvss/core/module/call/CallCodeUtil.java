/*
 * Classifies an integer call code as terminal only when it equals one of four fixed values.
 */
package com.brivaro.icvss.core.module.call;

public class CallCodeUtil {
    public static boolean isTerminalCode(int code){
        if((code == 38)||(code == 42)||(code == 44)||(code == 50)){
            return true;
        }else{
            return false;
        }
    }


}
