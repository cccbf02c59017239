/*
 * Holds the numeric codes placed in bridge reply objects: result values for success and failure,
 * and code values that say why a call failed.
 */
package com.evteza.libs.js;

public class JsResult {

	public static final int Result_OK = 0; // 执行成功
	public static final int Result_Fail = -1; // 执行失败

	public static final int SERVER_BUSY=-6;//服务器忙
	public static final int AUTHORIZE_FAIL = -5;// 未授权
	public static final int Code_IllegalArgument = -4;// 参数不合法
	public static final int Code_Java_Exception = -3;// JAVA
														// 异常,没有绑定方法,或者java反射执行方法有异常
	public static final int Code_None = -2;// 服务器無响应
	public static final int Code_Busy = -100;// 服务器忙
	public static final int NOT_SUPPORT = -7;// 当前版本不支持
}
