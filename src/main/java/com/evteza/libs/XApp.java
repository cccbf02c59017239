/*
 * Sets up the application, but does most of it only in the process whose name exactly matches the
 * package name. In that process it connects the event dispatcher to its controller, initialises
 * NoHttp and the image loader, and checks the stored version code to run first-run work before
 * starting the media and DDP services. Lifecycle callbacks count started activities to send
 * foreground and background events, and they restart the services when the app returns to the
 * foreground. Static state such as the instance, the current activity, the run mode and the
 * delay-task flag is shared through static helpers. These helpers need onCreate, and for events
 * init(), to have run.
 */
package com.evteza.libs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.evteza.libs.activity.BaseActivity;
import com.evteza.libs.audio.MediaService;
import com.evteza.libs.ddp.DdpService;
import com.evteza.libs.event.EventController;
import com.evteza.libs.event.EventDispatcher;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.manager.SystemEventManager;
import com.evteza.libs.utils.DataUpdater;
import com.evteza.libs.utils.FileUtil;
import com.evteza.libs.utils.ProcessUtils;
import com.evteza.libs.utils.TemporaryThreadManager;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.yolanda.nohttp.NoHttp;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class XApp extends Application {

    /**
     * Value that init() stores in mProcessFlag; onLowMemory forwards only when the flag equals it,
     * and the initial -1 means init() never ran in this process.
     */
    public static final int MAIN_PROCESS = 0;

    // 版本检查相关标志
    public static boolean versionAutoCheck = true;

    public static volatile boolean isForceSelfUpdate;
    public static boolean isNeedSelfUpdate;

    // 主线程ID
    public long mainThrID;

    public static boolean versionChecked;

    // 当前是否在主进程
    private int mProcessFlag = -1;

    /**
     * Changed only by setAppFront, and only when the value actually flips.
     */
    private boolean isAppFront = false;

    /**
     * Start timestamp in milliseconds from startupStatTimeStart; 0 tells onBootDone there is
     * nothing left to report.
     */
    long start = 0;

    /**
     * Assigned at the top of onCreate, so self() and everything built on it return or dereference
     * null before then.
     */
    private static XApp mApp;

    private static BaseActivity mCurActivity;

    private static Activity mTabActivity;

    private EventDispatcher mEventDispatcher;

    private EventController mEventController;

    private boolean isFirstRunThisVersion = false;

    /** 软件启动的第一时间 */
    private boolean isLaunch = true;

    /**
     * True only when both the force flag and the need flag are set; either one alone returns
     * false.
     */
    public static boolean MustSelfUpdate() {
        return isForceSelfUpdate && isNeedSelfUpdate;
    }

    /**
     * Only delayTaskRunner sets this to true, and nothing in this class sets it back to false.
     */
    private static volatile boolean bRunDelayTask;

    /**
     * Scans running processes for one named exactly as the package with FOREGROUND importance; a
     * secondary process such as "pkg:remote" does not match, and a null list counts as background.
     */
    public static boolean isAppForeground(Context context) {
        // 1.获取ActivityManager
        ActivityManager mAM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 2.获取当前正在运行的app信息
        List<ActivityManager.RunningAppProcessInfo> infoList = mAM.getRunningAppProcesses();
        //判断app是否在前台
        if (infoList == null) {
            //为空，不在前台
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : infoList) {
            if (info.processName.equals(context.getPackageName())) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    //说明app在前台
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 0 is normal tracking; when it is 1, the next onActivityStarted resets it to 0 and skips the
     * foreground logic, and onActivityStopped skips background detection while it is nonzero.
     */
    public static int runMode;

    public volatile int theme_id = 0;

    /**
     * Double-checked set of the flag under a lock on mApp; it must run after onCreate, because
     * synchronizing on a null reference throws NullPointerException.
     */
    private static Runnable delayTaskRunner = new Runnable() {
        @Override
        public void run() {
            if (!XApp.isRunDelayTask()) {
                synchronized (XApp.mApp) {
                    if (!XApp.isRunDelayTask()) {
                        bRunDelayTask = true;
                    }
                }
            }
        }
    };

    /**
     * Uses the language from Settings, or this app's current locale language when that is empty.
     * On API 17+ it returns a new configuration context and leaves the given one untouched, so
     * callers must use the return value. Below that it changes the given context's resources in
     * place.
     */
    public Context updateLanguage(Context context) {
        String lang = Settings.get().getLang();
        if (lang.isEmpty()){
            lang = getResources().getConfiguration().locale.getLanguage();
        }
        Locale locale = Locale.forLanguageTag(lang);
        Resources resources = context.getResources();
        // Copies the configuration so that setLocale on the API 17+ path does not change the
        // resources' live configuration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startupStatTimeStart();
        mApp = this;
        runMode = 0;

        // 检查主线程ID
        mainThrID = Thread.currentThread().getId();

        String pkgName = getPackageName();
        String processName = ProcessUtils.getProcessName(android.os.Process.myPid());
        // Falls back to the context-based lookup when the pid lookup returns null or a name
        // outside this package.
        if (processName == null || !processName.startsWith(pkgName)) {
            processName = ProcessUtils.getProcessName(this, android.os.Process.myPid());
        }

        // 进程初始化
        if (null != processName && null != pkgName) {
            // Only the main process (for example "pkg" but not "pkg:service") runs init and the
            // first-run check; other processes keep mProcessFlag at -1 and a null dispatcher.
            if (processName.equals(pkgName)) {
                // 初始化所有成员
                init();
                // 第一次启动
                try {
                    // Catching Throwable keeps a failure here from aborting onCreate, so the
                    // lifecycle callbacks below are still registered.
                    processFirstRun();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        // Registered in every process, including those that skipped init().
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Used at startup and when the app returns to the foreground.
     */
    public void start_service() {
        Intent i = new Intent(getApplicationContext(), MediaService.class);
        startService(i);
        startService(new Intent(getApplicationContext(), DdpService.class));
    }

    /**
     * Started minus stopped activities; 0 means none is visible.
     */
    private int activityNumber = 0;

    /**
     * Stays false until the count first reaches 1; startUp already starts the services at launch,
     * so only later returns to the foreground restart them.
     */
    private boolean isNotFirstAct = false;

    Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            XLog.d(tag, "onActivityStarted:" + activity.getLocalClassName() + " RunMode:" + runMode);
            // The counter is incremented before the runMode check, so it stays balanced with the
            // decrement in onActivityStopped.
            activityNumber++;
            // Example: with runMode 1 and the count going from 0 to 1, runMode becomes 0 and no
            // foreground event is sent; isNotFirstAct stays unchanged.
            if (runMode == 1) {
                runMode = 0;
                return;
            }
            // Android starts the incoming activity before it stops the outgoing one, so switching
            // from A to B goes 1→2→1 and never shows as a return to the foreground.
            if (activityNumber == 1) {
                // 应用回到前台
                XLog.d("XAPP", "app回到前台");
                sendEvent(EventDispatcherEnum.UI_EVENT_FORGROUND);
                if (isNotFirstAct) {
                    // Starts the services after a 500 ms pause on a separate thread; any exception
                    // from the sleep or from startService is swallowed.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {

                            }

                            try {
                                start_service();
                            } catch (Exception e) {

                            }
                        }
                    }.start();
                }
                isNotFirstAct = true;
            }
            XLog.d(tag, "START:" + String.valueOf(activityNumber));
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            XLog.d(tag, "onActivityStopped:" + activity.getLocalClassName() + " RunMode:" + runMode);
            activityNumber--;
            // The decrement above still happens, but no background event is sent while runMode is
            // nonzero, and runMode is not reset here.
            if (runMode != 0) {
                return;
            }

            // Reaching 0 means the last started activity stopped, for example 1→0 when Home is
            // pressed.
            if (activityNumber == 0) {
                // 应用在后台
                XLog.d("XAPP", "切换到后台");
                sendEvent(EventDispatcherEnum.UI_EVENT_BACKGROUND);
            }

            XLog.d(tag, "STOP:" + String.valueOf(activityNumber));
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * 获取资源文件中字符串
     */
    public static String getResString(int resId) {
        // Needs onCreate to have assigned the instance.
        Context context = XApp.self();
        return context.getString(resId);
    }

    private void processFirstRun() {

        // A missing stored code reads as 0, so a fresh install always differs from the current
        // version and takes the first-run branch.
        final int lastVersion = Settings.get().getInt(Settings.KEY_CURRENT_VERSION_CODE, 0);
        final int versionCode = Global.getAppVersionCode();
        if (versionCode != lastVersion) {

            isFirstRunThisVersion = true;

            // First-run work runs off the main thread, so startUp and the service start happen on
            // that worker thread in this branch.
            TemporaryThreadManager.get().start(new Runnable() {
                @Override
                public void run() {
                    int historyVersion = Settings.get().getInt(Settings.KEY_HISTORY_VERSION_CODE, -1);
                    // Stores the previous version as history only if it is newer than the recorded
                    // history (default -1). Example: upgrading 5→6 with no history gives 5 > -1,
                    // so 5 and the old QUA are saved; a fresh install saves 0 and an empty QUA.
                    if (lastVersion > historyVersion) {
                        String qua = Settings.get().getString(Settings.KEY_CURRENT_QUA, "");
                        Settings.get().set(Settings.KEY_HISTORY_VERSION_CODE, lastVersion);
                        Settings.get().set(Settings.KEY_HISTORY_QUA, qua);
                    }
                    // 当前版本第一次运行做的任务
                    try {
                        // The version code is stored only after doFirstRunLogic succeeds; if it
                        // throws, the old code remains and the next launch takes this branch
                        // again.
                        doFirstRunLogic();
                        // 记录当前版本
                        Settings.get().set(Settings.KEY_CURRENT_VERSION_CODE, versionCode);
                        // 刷新UA
                        if (!Global.hasInit()) {
                            // Global.init() runs here only when Global reports it has not been
                            // initialised yet, before the QUA is read and saved.
                            Global.init();
                        }
                        Settings.get().set(Settings.KEY_CURRENT_QUA, Global.getQUA());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Called after the try block, so the services start even when the first-run
                    // bookkeeping failed.
                    startUp();
                }
            });
        } else {
            isFirstRunThisVersion = false;
            startUp();
        }

    }

    public boolean isFirstRunThisVersion() {
        return isFirstRunThisVersion;
    }

    // 第一次加载的时候才为true
    public void setLaunched() {
        isLaunch = false;
    }

    /**
     * True only on the first run of this version code and before setLaunched has been called.
     */
    public boolean bFirstLaunch() {
        return isFirstRunThisVersion && isLaunch;
    }

    /**
     * 不用管是否第一次安装，这里都是执行一次的任务
     */
    private void startUp() {
        start_service();
    }

    private void doFirstRunLogic() throws IOException {
    }

    String tag = "XAPP";

    public void startupStatTimeStart() {
        start = System.currentTimeMillis();
    }

    public void onBootDone() {
        // After the first call start is 0, so later calls return here.
        if (0 == start) {
            return;
        }
        System.currentTimeMillis();
        TemporaryThreadManager.get().start(new Runnable() {
            @Override
            public void run() {
            }
        });

        start = 0;
    }

    public void killAllBaseActivity() {
        // Sends an exit broadcast; only receivers registered for this action react to it.
        Intent exitIntent = new Intent("com.hilinli.action.EXIT_APP");
        exitIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(exitIntent);
    }

    public void exit() {
        killAllBaseActivity();
        killProcess();
    }

    private void killProcess() {
        // new Handler() binds to the calling thread's Looper, so exit() must be called on a thread
        // that has one, such as the main thread. The 500 ms delay comes after the exit broadcast
        // has been sent.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 500);
    }

    public void checkLang(int type) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Other processes never set the flag, so only the main process forwards low-memory events.
        if (mProcessFlag == MAIN_PROCESS) {
            SystemEventManager.getInstance().onLowMemory();
        }
    }

    /**
     * The dispatcher must be wired to the controller here, because sendEvent and setAppFront use
     * mEventDispatcher, which is assigned only in this method.
     */
    public void init() {
        this.mProcessFlag = MAIN_PROCESS;

        mEventDispatcher = EventDispatcher.getInstance(null);
        mEventController = EventController.getInstance();
        mEventDispatcher.setListener(mEventController);

        NoHttp.init(this);

        String cacheDir = FileUtil.getPicDir();
        // A disk cache given to diskCache() overrides diskCacheSize() and
        // diskCacheFileNameGenerator(), so it takes the 80 MB and MD5 names itself. Like the
        // library's own default, it falls back to an unlimited cache if it cannot be opened.
        DiskCache diskCache;
        try {
            diskCache = new LruDiskCache(new File(cacheDir), new Md5FileNameGenerator(), 80 * 1024 * 1024);
        } catch (IOException e) {
            diskCache = new UnlimitedDiskCache(new File(cacheDir));
        }
        // Loads images on three threads with LIFO ordering, so the newest requests load first. The
        // downloader uses a 10,000 ms connect timeout and a 20,000 ms read timeout. The explicit 4
        // MB frequency-limited memory cache sets the memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(1200, 1600) // default = device screen dimensions
                .threadPoolSize(3)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .memoryCache(new UsingFreqLimitedMemoryCache(4 * 1024 * 1024))
                .memoryCacheSize(4 * 1024 * 1024)
                .diskCacheSize(80 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(diskCache)
                .imageDownloader(new BaseImageDownloader(this, 10000, 20000))
                .build();
        // Has to run before any ImageLoader display call in this process.
        ImageLoader.getInstance().init(config);
        //显示图片的设置
        opt = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    /**
     * Stays null until init() sets it, so it is null outside the main process. It caches in memory
     * and on disk, applies the EXIF orientation, scales exactly and decodes at ARGB_8888 (4 bytes
     * per pixel).
     */
    public DisplayImageOptions opt = null;

    public String l = "";

    public static XApp self() {
        return mApp;
    }

    /**
     * All three overloads post through the dispatcher and need init() to have run in this process;
     * the one-argument form sends null data.
     */
    public static void sendEvent(int eventId, Object data) {
        EventDispatcher dispatcher = self().getEventDispatcher();
        dispatcher.sendMessage(dispatcher.obtainMessage(eventId, data));
    }

    public static void sendEvent(int eventId, int arg1, int arg2, Object data) {
        EventDispatcher dispatcher = self().getEventDispatcher();
        dispatcher.sendMessage(dispatcher.obtainMessage(eventId, arg1, arg2, data));
    }

    public static void sendEvent(int eventId) {
        EventDispatcher dispatcher = self().getEventDispatcher();
        dispatcher.sendMessage(dispatcher.obtainMessage(eventId, null));
    }

    public EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    public EventController getEventController() {
        return mEventController;
    }

    public boolean isAppFront() {
        return isAppFront;
    }

    public void setAppFront(boolean isAppFront, int delayms) {
        // Acts only on a real change, and repeating the same value does nothing. Going to the
        // background stops DataUpdater right away, while the event itself is posted after delayms.
        if (this.isAppFront && !isAppFront) {
            this.isAppFront = isAppFront;
            mEventDispatcher.sendMessageDelayed(mEventDispatcher.obtainMessage(EventDispatcherEnum.UI_EVENT_APP_GOBACKGROUND),
                    delayms);
            DataUpdater.getInstance().stop_all();
        } else if ((!this.isAppFront) && isAppFront) {
            this.isAppFront = isAppFront;
            mEventDispatcher.sendMessageDelayed(mEventDispatcher.obtainMessage(EventDispatcherEnum.UI_EVENT_APP_GOFRONT),
                    delayms);
        }
    }

    public static BaseActivity getCurActivity() {
        return mCurActivity;
    }

    public static void setCurActivity(BaseActivity act) {
        // Switching from A to B marks A as back and B as front. Passing the same activity again
        // changes no flags, and passing null marks the previous activity as back.
        if (mCurActivity != null && mCurActivity != act) {
            mCurActivity.setActivityFrontOrBack(false);
        }
        if (act != null && mCurActivity != act) {
            act.setActivityFrontOrBack(true);
        }
        mCurActivity = act;
    }

    public static Activity getTabActivity() {
        return mTabActivity;
    }

    public static void setTabActivity(Activity act) {
        mTabActivity = act;
    }

    public static Runnable getDelayTaskRunner() {
        // Callers post this runnable themselves; running it sets the flag that isRunDelayTask
        // reports.
        return delayTaskRunner;
    }

    public static boolean isRunDelayTask() {
        return bRunDelayTask;
    }

    public static void finishCurrentActivity() {
        // Does not clear mCurActivity; that depends on setCurActivity being called again.
        BaseActivity baseActivity = getCurActivity();
        if (baseActivity != null) {
            baseActivity.finish();
        }
    }

}
