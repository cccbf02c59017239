/*
 * Keeps a process-wide flag that stays true until notFirstOnResume is called; no code resets it.
 */
package com.evteza.libs.utils;

/**
 * activity onresume 判断是否第一次 从后台回来 下层activity可看见的情况
 * 
 */
public class PopWindowUtils {
	
	static private boolean isFirstOnResume = true;

	public static void notFirstOnResume() {
		isFirstOnResume = false;
	}

	public static boolean isFirstOnResume() {
		return isFirstOnResume;
	}

}
