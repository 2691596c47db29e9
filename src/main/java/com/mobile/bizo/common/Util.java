/*
 * Finds the current process name and compares it with the package name to tell the app's main
 * process from its other processes.
 */
package com.mobile.bizo.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class Util {

    /**
     * True when the process name equals the package name, or when the name cannot be found.
     */
    public static boolean isMainProcess(Context context) {
        String processName = getProcessName(context);
        // An unknown name counts as the main process, so main-process work still runs when the
        // lookup fails.
        return processName == null || processName.equals(context.getPackageName());
    }

    /**
     * Name of the current process, or null if it cannot be found.
     */
    public static String getProcessName(Context context) {
        // API 28 and later give the name directly; older versions search the running processes for
        // this process id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null list is treated like no match.
        if (processes == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
