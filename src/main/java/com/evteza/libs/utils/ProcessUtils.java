/*
 * Finds a process name for a pid in two ways: from /proc, or from ActivityManager's list of
 * running processes. Both return null when no name is found.
 */
package com.evteza.libs.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.FileInputStream;
import java.util.List;

public class ProcessUtils {
    /**
     * The process name from /proc/&lt;pid&gt;/cmdline, or null.
     */
    public static String getProcessName(int pid) {
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            // Only the first 256 bytes are read, so a longer name is cut short.
            byte[] buf = new byte[256];
            int n = in.read(buf);
            int len = 0;
            // Arguments in cmdline are separated by NUL bytes, so stopping at the first one gives
            // the first argument. An empty file makes read return -1, leaving len at 0 and the
            // result null.
            while (len < n && buf[len] != 0) {
                len++;
            }
            return len > 0 ? new String(buf, 0, len).trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The process name from the running processes ActivityManager lists, or null.
     */
    public static String getProcessName(Context ctx, int pid) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // On current Android this list may hold only the caller's own processes, so other pids can
        // give null.
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
