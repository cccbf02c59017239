/*
 * Decides whether a page URL may call a named bridge method by finding a permission mask for the
 * URL and testing that method's bit in it. The single shared instance searches, in order, rules
 * added at runtime, the settings list, then the built-in hosts; the first rule whose match
 * succeeds supplies the mask, and no match gives 0, which denies every bit. Methods in the
 * no-authorization map, and isInterfaceReady, pass without any lookup.
 */
package com.evteza.libs.js;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthrizeManger {
	/**
	 * One rule: a host, an exact URL or a regular expression, paired with the mask granted to URLs
	 * it matches.
	 */
	public static class AuthrizationInfo {
		public static final int TYPE_HOST = 1;
		public static final int TYPE_EXACT = 2;
		public static final int TYPE_REGEX = 3;

		int type;
		long mask;
		String pattern;
		Pattern regex;

		public AuthrizationInfo() {

		}

		public AuthrizationInfo(int type, String pattern, long mask) {
			this.type = type;
			this.mask = mask;
			this.pattern = pattern;
			// Only regex rules are compiled, once, here; host and exact rules leave regex null.
			if (type == TYPE_REGEX) {
				regex = Pattern.compile(pattern);
			}
		}

		public boolean match(String url, String host) {
			switch (type) {
				case TYPE_HOST:
					// check host, such as *.xxx.com or xxx.com or www.xxx.com
					if (pattern.startsWith("*")) {
						if (host.endsWith(pattern.substring(1))) {
							return true;
						}
					} else {
						if (host != null && host.equals(pattern)) {
							return true;
						}
					}
					break;
				case TYPE_EXACT:
					if (url.equals(pattern))
						return true;
					break;
				// TYPE_REGEX ends up here; matches() requires the whole URL to fit the pattern,
				// not just a part of it.
				default:
					Matcher matcher = regex.matcher(url);
					return matcher.matches();
			}
			return false;
		}

	}

	// key is method name, value is the bit position in the mask
	private static final Map<String, Integer> methodToMaskMap = new HashMap<String, Integer>();
	/**
	 * Methods here are allowed for any URL, even one with no mask; because authorize checks this
	 * map first, toast is always allowed even though it also has bit 23.
	 */
	private static final Map<String, Integer> noAuthrizeMethodMap = new HashMap<String, Integer>();
	/**
	 * Long.MAX_VALUE sets bits 0 to 62, so these hosts get every method whose bit position is
	 * below 63.
	 */
	private static final AuthrizationInfo[] DEFAULT_AUTHRIZATION_LIST = new AuthrizationInfo[] {
			new AuthrizationInfo(AuthrizationInfo.TYPE_HOST,
					"vendor.example", Long.MAX_VALUE),
			new AuthrizationInfo(AuthrizationInfo.TYPE_HOST,
					"www.vendor.example", Long.MAX_VALUE) };

	static {
		// bit functions list
		methodToMaskMap.put("curl", 1);
		methodToMaskMap.put("getNetInfo", 6);
		methodToMaskMap.put("getMobileInfo", 7);
		methodToMaskMap.put("setWebView", 9);
		methodToMaskMap.put("pageControl", 11);
		methodToMaskMap.put("store", 12);
		methodToMaskMap.put("getStoreByKey", 13);
		methodToMaskMap.put("getAllStore", 14);
		methodToMaskMap.put("gray", 15);
		methodToMaskMap.put("loadByAnotherWebBrowser", 16);
		methodToMaskMap.put("getVersion", 17);
		methodToMaskMap.put("getStatTime", 21);
		methodToMaskMap.put("copy", 2);
		methodToMaskMap.put("toast", 23);
		methodToMaskMap.put("showPics", 24);
		methodToMaskMap.put("openNewWindow", 26);
		noAuthrizeMethodMap.put("loginsuccess", 0);
		noAuthrizeMethodMap.put("showMusic", 0);

		noAuthrizeMethodMap.put("closeWebView", 0);

		noAuthrizeMethodMap.put("airkiss", 0);
		noAuthrizeMethodMap.put("gohome", 0);
		noAuthrizeMethodMap.put("language", 0);
		noAuthrizeMethodMap.put("ap_list", 0);

		noAuthrizeMethodMap.put("checkVersion", 0);

		noAuthrizeMethodMap.put("showDooding", 0);
		noAuthrizeMethodMap.put("toast", 0);

		noAuthrizeMethodMap.put("scrollToTop", 0);

		methodToMaskMap.put("showErrorPage", 30);
		methodToMaskMap.put("report", 31);
		methodToMaskMap.put("call", 32);
		methodToMaskMap.put("sms", 33);

		noAuthrizeMethodMap.put("udpAgent", 0);
		noAuthrizeMethodMap.put("setPeer", 0);
		noAuthrizeMethodMap.put("loginCallback", 0);
		noAuthrizeMethodMap.put("stateCallback", 0);

	}
	private static AuthrizeManger instance;
	/**
	 * Rules added at runtime; searched first, so they take precedence over the settings and
	 * built-in lists.
	 */
	private final List<AuthrizationInfo> authrizeList = Collections
			.synchronizedList(new ArrayList<AuthrizationInfo>());

	private List<AuthrizationInfo> settingsAuthrizeList = new ArrayList<>();

	private AuthrizeManger() {
	}

	public static synchronized AuthrizeManger getInstance() {
		if (instance == null) {
			instance = new AuthrizeManger();
		}
		return instance;
	}

	public void addAuthrization(AuthrizationInfo authrizationInfo) {
		authrizeList.add(authrizationInfo);
	}

	public boolean authorize(String url, String methodName) {
		if (methodName.equals("isInterfaceReady")) {
			return true;
		}
		if (noAuthrizeMethodMap.containsKey(methodName))
			return true;
		long accessValue = getMask(url);
		Integer position = methodToMaskMap.get(methodName);
		if (position != null) {
			// >>> binds tighter than &, so this reads the single bit at position.
			return (accessValue >>> position & 1) == 1;
		}
		return false;
	}

	/**
	 * True when some rule matches the URL and its mask is nonzero.
	 */
	public boolean existAuthInfo(String url) {

		long accessValue = getMask(url);
		return accessValue != 0;
	}

	private long getMask(String url) {
		// Null or empty URLs, and URLs with no host, get no permissions.
		if (TextUtils.isEmpty(url)) {
			return 0;
		}
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (TextUtils.isEmpty(host)) {
			return 0;
		}
		// Lowercased so that host rules compare case-insensitively; a rule pattern therefore only
		// matches if it is written in lowercase.
		String lowerCaseHost = host.toLowerCase();
		// a synchronizedList is iterated under its own lock, so addAuthrization waits
		synchronized (authrizeList) {
			for (AuthrizationInfo authrizationInfo : authrizeList) {
				if (authrizationInfo.match(url, lowerCaseHost)) {
					return authrizationInfo.mask;
				}
			}
		}

		for (AuthrizationInfo authrizationInfo : settingsAuthrizeList) {
			if (authrizationInfo.match(url, lowerCaseHost)) {
				return authrizationInfo.mask;
			}
		}
		// by default, only the built-in hosts are allowed
		for (AuthrizationInfo authrizationInfo : DEFAULT_AUTHRIZATION_LIST) {
			if (authrizationInfo.match(url, lowerCaseHost)) {
				return authrizationInfo.mask;
			}
		}
		return 0;
	}
}
