/*
 * Base FragmentActivity that applies the app's language and theme, tracks whether the app is in
 * front, and handles back and finish for screens opened from another package or from a push.
 * onPause posts a delayed background check on a static handler, and onResume cancels it, so
 * switching between two of these activities within 100 ms never runs the check. When the check
 * does run, it asks for the top running task and records in XApp whether that task's top activity
 * belongs to this package. Each instance registers an exit-app receiver in onCreate and
 * unregisters it in onDestroy, and reads the previous page id from its launching intent.
 */
package com.evteza.libs.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.utils.CommonUtil;
import com.evteza.libs.utils.TemporaryThreadManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseActivity extends FragmentActivity {


	public final static String PARAMS_PRE_ACTIVITY_TAG_NAME = "pre_tag";
	public final static String PARAMS_TITLE_NAME = "activityTitleName";

	public final static int START_UP_ST_GAP = 15 * 60 * 1000;
	/**
	 * Message code shared by onPause, onResume and the static handler; the handler ignores every
	 * other code.
	 */
	public static final int CHECK_APP_GO_BACKGROUND = 10086;

	/**
	 * Values returned by getActivityType; onKeyDown lets ACTIVITY_TAB screens skip its back
	 * handling.
	 */
	public static final int ACTIVITY_TAB = 0;
	public static final int ACTIVITY_OTHER = 1;

	private List<LocalMenuItem> mListMenuItem = new ArrayList<BaseActivity.LocalMenuItem>();
	private LinearLayout mMenuView = null;

	private LayoutInflater mInflater = null;
	private PopupWindow mPopWin = null;
	private static boolean mFirstOnResume = true;
	private static boolean mFirstCheckUpdate = false;
	/**
	 * Static and shared by all instances, so a check posted by one activity's onPause can be
	 * removed by the next activity's onResume; it is bound to the looper of the thread that
	 * initialises this class.
	 */
	static Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == CHECK_APP_GO_BACKGROUND) {
				checkAppIsGoBackground();
			}
		}
	};

	public int credit_index = 0;

	/**
	 * Returns without changing anything when GET_TASKS is not granted. getRunningTasks(1) returns
	 * at most the top task: if its top activity's package differs from this app's, the app is
	 * marked in background, otherwise in front. A null or empty list leaves the state as it was.
	 */
	protected static void checkAppIsGoBackground(){
		if (XApp.self().checkCallingOrSelfPermission(
				"android.permission.GET_TASKS") != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		ActivityManager activityManager = (ActivityManager) XApp.self().getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
		if(taskInfo != null && !taskInfo.isEmpty()) {
			ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
			if(!runningTaskInfo.topActivity.getPackageName().equals(XApp.self().getPackageName())) {
				XApp.self().setAppFront(false,0);
			}else {
				XApp.self().setAppFront(true,0);
			}
		}
	}

	/**
	 * Clears the current-activity record in XApp, then finishes the tab activity if XApp holds
	 * one.
	 */
	public static void killAllActivityAndForwardToSplash(Context context) {
		XApp.setCurActivity(null);

		Activity activity = XApp.getTabActivity();
		if (activity != null) {
			activity.finish();
		}

	}

	public static final String INTENT_ACTION_EXIT_APP = "com.hilinli.action.EXIT_APP";

	/**
	 * Lets an exit-app broadcast close every live instance, because each instance registers this
	 * receiver in onCreate.
	 */
	private final BroadcastReceiver mExitAppReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onAppExit(intent);
		}
	};

	/**
	 * Subclasses may override this; the isFinishing guard keeps an activity that is already
	 * closing from running finish, and its return-to-caller logic, a second time.
	 */
	protected void onAppExit(Intent intent) {
		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * Dismissed if showing and always released in onStop.
	 */
	private AlertDialog mRetryLoginDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, which subclasses call after super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Zero means no override, so the manifest theme stays.
		if (XApp.self().theme_id != 0)
			this.setTheme(XApp.self().theme_id);

		IntentFilter filter = new IntentFilter(INTENT_ACTION_EXIT_APP);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Paired with unregisterReceiver in onDestroy; without that call Android reports the
		// receiver as leaked.
		registerReceiver(mExitAppReceiver, filter);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		parseBaseIntent();
		// Runs XApp's delayed tasks on a worker thread whenever XApp reports they have not run
		// yet.
		if (!XApp.isRunDelayTask()) {
			TemporaryThreadManager.get().start(new Runnable() {
				@Override
				public void run() {
					XApp.getDelayTaskRunner().run();
				}
			});
		}

		// Gives 0 when the launching intent has no previous page id.
		buildPreActivityPageId();
		XLog.d("on BaseCreate----" + this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {

		// Swaps in the context that XApp.updateLanguage returns before attaching, so every later
		// lookup goes through that context.
		newBase = XApp.self().updateLanguage(newBase);

		super.attachBaseContext(newBase);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	private void parseBaseIntent() {
		final Bundle b = getIntent().getExtras();
		if (b == null)
			return;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Defers the background check by 100 ms. If another of these activities resumes within
		// that window, its onResume removes the message and the check never runs.
		mMainHandler.sendEmptyMessageDelayed(CHECK_APP_GO_BACKGROUND,100);
		// A dialog registered through setDialog is dismissed on every pause.
		if (mDialog != null){
			mDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Cancels a check still pending from the previous activity's pause; setFront then marks
		// the app in front directly.
		mMainHandler.removeMessages(CHECK_APP_GO_BACKGROUND);


		setFront();
		XApp.setCurActivity(this);
		XLog.d("on onResume----" + this);
		// Start of the 80 ms window that checkFastClick measures.
		lastResumeTime = System.currentTimeMillis();


	}

	@Override
	protected void onStart() {
		super.onStart();
		XLog.d("on BaseStart----" + this);
		// isStart mirrors onStart and onStop, so setActivityFrontOrBack calls each of them only
		// when the state actually differs.
		isStart = true;
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		Intent intent = getIntent();
		if(intent != null){
			String action = intent.getAction();
			String data = intent.getDataString();
			Bundle b = intent.getExtras();
			XLog.d("action:" + action);
			XLog.d("data:" + data);
			XLog.d("bun:" + b);
		}

	}


	protected long lastResumeTime = 0;

	/**
	 * The base version marks the app in front through XApp on every resume; subclasses may
	 * override it.
	 */
	protected void setFront(){
		XApp.self().setAppFront(true,0);
	}

	private volatile boolean isStart;

	@Override
	protected void onStop() {
		XLog.d("on onStop----" + this);
		isStart = false;
		// A showing dialog is dismissed; in both branches the reference is dropped, so a stopped
		// activity holds no dialog.
		if (mRetryLoginDialog != null && mRetryLoginDialog.isShowing()) {
			mRetryLoginDialog.dismiss();
			mRetryLoginDialog = null;
		} else {
			mRetryLoginDialog = null;
		}

		super.onStop();
	}


	@Override
	protected void onDestroy() {
		unregisterReceiver(mExitAppReceiver);

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.fontScale != 1) // 非默认值
			getResources();

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Resources getResources() {
		return super.getResources();
	}

	/**
	 * Drives the lifecycle by hand: going to the back while started calls onStop, and coming to
	 * the front while stopped calls onStart. Any other combination does nothing. Both calls run
	 * the overridden methods and, through them, the superclass's.
	 */
	public void setActivityFrontOrBack(boolean isFront) {
		if (!isFront && isStart) {
			this.onStop();
		} else if (isFront && !isStart) {
			this.onStart();
		}
	}

	/**
	 * The base returns ACTIVITY_OTHER; a subclass that returns ACTIVITY_TAB makes back return
	 * false in onKeyDown.
	 */
	public int getActivityType() {
		return ACTIVITY_OTHER;
	}

	/**
	 * Empty unless a subclass sets it; when it is non-empty, finish reopens that package's task
	 * and back calls finish directly.
	 */
	protected String fromPackage = "";

	/**
	 * When true, back calls finish directly, and finish may relaunch this app.
	 */
	protected boolean isFromPush = false;

	protected boolean isFromPackage = false;

	public static final String PARAM_KEY_FROM_PAGE = "com.hilinli.key.PAGE_FROM";

	public String getSearchTitleText() {
		return "";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a tab screen, back returns false, so the superclass never sees the key. On other
		// screens opened from a package or a push, back calls finish so its return logic runs; in
		// every other case the superclass handles back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int activityType = getActivityType();
			switch (activityType) {
			case ACTIVITY_TAB:
				return false;

			default:
				if (!TextUtils.isEmpty(fromPackage) || isFromPush) {
					finish();
					return true;
				}
				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// With GET_TASKS granted, it scans up to 10 recent tasks, excluded ones included, in
		// order. The first task whose base intent's component is in fromPackage is relaunched,
		// flagged as launched from history, and the scan stops. Launch errors are swallowed, so
		// super.finish still runs.
		if (!TextUtils.isEmpty(fromPackage)) {
			if (XApp.self().checkCallingOrSelfPermission("android.permission.GET_TASKS") == PackageManager.PERMISSION_GRANTED) {
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RecentTaskInfo> tasks = activityManager.getRecentTasks(10, ActivityManager.RECENT_WITH_EXCLUDED);
				if (tasks != null) {
					Iterator<ActivityManager.RecentTaskInfo> it = tasks.iterator();
					while (it != null && it.hasNext()) {
						ActivityManager.RecentTaskInfo recentTask = it.next();
						Intent baseIntent = recentTask.baseIntent;
						if (baseIntent != null && baseIntent.getComponent().getPackageName().equals(fromPackage)) {
							Intent intent = new Intent(baseIntent);
							if (intent != null) {
								intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
								try {
									startActivity(intent);
								} catch (Exception ex) {
								}
							}
							break;
						}
					}
				}
			}
		}

		// Example: if no tab activity exists, or XApp says the app is not in front, isHome becomes
		// false and this app's launch intent is started before the screen finishes.
		if (isFromPush) {
			Activity activity = XApp.getTabActivity();
			boolean isHome = true;
			if (activity == null) {
				isHome = false;
			} else if (activity != null) {
				if (!XApp.self().isAppFront()) {
					isHome = false;
				}
			}
			if (!isHome) {
				CommonUtil.launchApp(XApp.self().getPackageName(),null);
			}
		}
		// Runs last, whichever branches above were taken.
		super.finish();
	}

	/**
	 * Set from PARAMS_PRE_ACTIVITY_TAG_NAME in onCreate, or through setActivityPrePageId.
	 */
	private long mPrePageId = 0L;

	/**
	 * 获取Activity的pageid
	 */
	public long getActivityPageId() {
		// Returning 0 here means activityNeedAutoExposure is false unless a subclass returns a
		// positive id.
		return 0;
	}

	public String acticityExposureCfr() {
		return "";
	}

	public String acticityExposureExtraData() {
		return "";
	}


	/**
	 * 上一个pageid
	 */
	public long getActivityPrePageId() {
		return mPrePageId;
	}

	/**
	 * The int id is widened into the long field.
	 */
	public void setActivityPrePageId(int pageId) {
		mPrePageId = pageId;
	}

	/**
	 * 获取上一个pageid
	 */
	protected void buildPreActivityPageId() {
		Intent intent = getIntent();
		mPrePageId = intent.getLongExtra(PARAMS_PRE_ACTIVITY_TAG_NAME, 0);
	}

	/**
	 * 是否需要自动曝光
	 */
	public boolean activityNeedAutoExposure() {
		// Only a positive page id enables auto exposure; zero or negative disables it.
		if (getActivityPageId() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 统计启动
	 */
	private void statisticStartUp(String from) {

	}

	/**
	 * app曝光
	 */
	public void activityExposureReport() {

	}


	/**
	 * 判断点击过快
	 */
	public boolean checkFastClick() {
		// True within 80 ms of the last onResume. Example: resumed at 1000 and clicked at 1050
		// gives 50 < 80, so true; a click at 1080 gives false.
		long now = System.currentTimeMillis();
		if (now - lastResumeTime < 80) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item so the menu exists; onMenuOpened returns false, which keeps the menu from
		// opening.
		menu.add("menu");
		return true;
	}

	/**
	 * Null is ignored and keeps any earlier dialog; only one dialog is held at a time, and onPause
	 * dismisses it.
	 */
	public void setDialog(Dialog dialog) {
		if (dialog != null) {
			mDialog = dialog;
		}
	}

	private Dialog mDialog;
	/**
	 * Two items are equal when their text ids match; the icon id is not compared.
	 */
	class LocalMenuItem {
		int menuTextId;
		int menuIconId;

		public LocalMenuItem(int textId, int iconId) {
			this.menuTextId = textId;
			this.menuIconId = iconId;
		}

		public int getMenuTextId() {
			return menuTextId;
		}

		public void setMenuTextId(int menuTextId) {
			this.menuTextId = menuTextId;
		}

		public int getMenuIconId() {
			return menuIconId;
		}

		public void setMenuIconId(int menuIconId) {
			this.menuIconId = menuIconId;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			LocalMenuItem lmi = (LocalMenuItem) o;
			return lmi.menuTextId == menuTextId;
		}

	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return false;
	}




	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When some view has focus, a touch that no child consumed hides the soft keyboard and
		// returns that call's result, so the superclass never receives the event.
		if (getCurrentFocus() != null) {
			return ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					0);
		}
		return super.onTouchEvent(event);
	}


	/**
	 * statusBarColor is a color resource id. From Lollipop on, a positive id is resolved and
	 * applied, while zero or less gives a transparent bar; on KitKat the translucent-status flag
	 * is set instead. From Marshmallow on, zero or less also requests light-status-bar (dark)
	 * icons, and a positive id resets the visibility flags without that flag.
	 */
	protected void setStatusBar(int statusBarColor) {
		// 5.x和4.4设置透明状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

			if (statusBarColor > 0) {
				getWindow().setStatusBarColor(getResources().getColor(statusBarColor));
			} else {
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
			localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (statusBarColor > 0) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		}
	}

}
