/*
 * Shows short toasts, either plain text or resource messages through XApp.self(), or custom views.
 * The debug variants show only when Global.isDev() returns true. The ToastShow methods store their
 * toast in the static field, so dismissToast can cancel the most recent custom toast and clear the
 * reference.
 */
package com.evteza.libs.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evteza.libs.Global;
import com.evteza.libs.XApp;

public class ToastUtil {

    public final static int TOAST_STYLE_SUCCESS = 1;
    public final static int TOAST_STYLE_WARNING = 0;
    public final static int TOAST_STYLE_FAIL = -1;

    public static void toastMsg(String msg) {
        Toast.makeText(XApp.self(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastMsg(int res_id) {
        Toast.makeText(XApp.self(), res_id, Toast.LENGTH_SHORT).show();
    }

    public static void toastDebug(String msg) {
        if (Global.isDev())
            Toast.makeText(XApp.self(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastDebug(int res_id) {
        if (Global.isDev())
            Toast.makeText(XApp.self(), res_id, Toast.LENGTH_SHORT).show();
    }

    public static void ToastShow(Context activity, ViewGroup vg, int r_id) {
        // With a non-null vg, inflate attaches the layout to vg and returns vg itself, so vg
        // becomes the toast's view. With a null vg, the inflated layout is returned.
        View v = LayoutInflater.from(activity).inflate(r_id, vg);
        // Each call replaces the stored toast, so dismissToast reaches only the latest one.
        Toast toast = ToastUtil.toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(v);
        toast.show();
    }

    public static void ToastShow(Context activity, View v) {
        Toast toast = ToastUtil.toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(v);
        toast.show();
    }

    /**
     * Volatile so a write made on one thread is seen by dismissToast on another.
     */
    private static volatile Toast toast;

    public synchronized static void dismissToast(){
        if (toast != null){
            toast.cancel();
            toast = null;
        }
    }
}
