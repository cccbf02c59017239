/*
 * Writes messages at warning level, each prefixed with a running counter; the default tag is
 * LIGHTS.
 */
package com.evteza.libs;

import android.util.Log;

public class XLog {
    static int idx=0;
    public static void d(String msg){
        Log.w("LIGHTS",""+(idx++)+":"+msg);
    }

    public static void d(String tag,String msg){
        Log.w(tag,""+(idx++)+":"+msg);
    }
}
