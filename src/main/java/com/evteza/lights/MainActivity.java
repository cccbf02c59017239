/*
 * Hosts the app's fragments in one container and swaps them in response to button clicks and to UI
 * events from the shared EventController. The event listeners are registered in onStart and
 * removed in onStop, so events are handled only while the activity is visible. Every onStart runs
 * a chain: optional version dialog, then permission check, then Bluetooth enable request, then
 * start of the BLE service. onStop schedules a delayed stop of that service, and onResume cancels
 * it. The shared flags bleInService and waitDelayStop keep that service from being started or
 * stopped twice.
 */
package com.evteza.lights;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evteza.libs.Global;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.activity.BaseAppCompatActivity;
import com.evteza.lights.activity.ControllerWebviewActivity;
import com.evteza.lights.activity.GuideActivity;
import com.evteza.lights.activity.PopupActivity;
import com.evteza.lights.airkiss.AirkissFragment;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.bluetooth.BleUtils;
import com.evteza.lights.component.CommonDialog;
import com.evteza.lights.component.dialog.XinDialog;
import com.evteza.libs.remoteapi.entity.VersionInfo;
import com.evteza.libs.remoteapi.engine.VersionCheckEngine;
import com.evteza.libs.event.EventController;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.lights.fragment.BrowserFragment;
import com.evteza.lights.fragment.ControllerWebviewFragment;
import com.evteza.lights.fragment.MyLightsFragment;
import com.evteza.lights.utils.FileIOUtils;
import com.evteza.lights.utils.IntentUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BaseAppCompatActivity implements UIEventListener, View.OnClickListener {
    private FragmentTransaction transaction;
    private MyLightsFragment myLightsFragment;
    private ControllerWebviewFragment ctrlFragment;
    private BrowserFragment browser;
    private AirkissFragment airkissFragment;
    private ImageView btn_home, btn_setting;
    private LinearLayout lay_title;
    private static final int REQ_MYLIGHTS = 1006;
    private static final int REQ_MUSIC = 1001;
    private static final int REQ_AIRKISS = 1002;
    private static final int REQ_BLE = 1007; // 权限
    private static final int REQ_ALL_PERMISSION = 1009; // 权限
    private static final int REQ_WEB = 1005; // H5页面
    private static final int REQ_OPEN_BT = 1008; // 打开蓝牙
    public static final long TIME_KEEPALIVE = 20000; // 延时关闭服务的时间

    /**
     * Holds the last non-empty address received with a UI_WEB event; null or empty addresses leave
     * it unchanged.
     */
    String lastUri = "";
    /**
     * Read by showPopupMenu to enable or disable the fifth menu item.
     */
    public boolean inCtrl = false;

    String TAG = "MAIN_ACT";
    Context mContext;
    BleUtils bles;
    EventController eventCtroller;
    Handler mainHandler;
    /**
     * True from onStop until the next onResume; runStopBle stops the service only while it is set.
     */
    boolean waitDelayStop = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XLog.d(TAG, "on CREATE");
        XApp.self().checkLang(3);
        mContext = this;

        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        eventCtroller = XApp.self().getEventController();
        mainHandler = new Handler(getMainLooper());

        // 重设应用内语言
        String lang = Settings.get().getLang();
        // An empty stored language means none was chosen, so the device's current locale language
        // is used.
        if (lang.isEmpty()) {
            lang = getResources().getConfiguration().locale.getLanguage();
        }
        Locale locale = Locale.forLanguageTag(lang);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // The configuration is changed before setContentView so that the layout inflated below
        // resolves its strings in the chosen language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        setContentView(R.layout.activity_main);
        lay_title = (LinearLayout) findViewById(R.id.layTitle);
        lay_title.setVisibility(View.VISIBLE);
        tv_title = ((TextView) findViewById(R.id.main_title));

        myLightsFragment = myLightsFragment == null? MyLightsFragment.newInstance(): myLightsFragment;
        // Added without a back stack entry, so this is the fragment every popBackStack eventually
        // returns to. A recreated activity gets its fragments back from savedInstanceState.
        if (savedInstanceState == null) {
            defaultFragment(myLightsFragment);
        }

        // One instance for the activity's lifetime, reused by every event 11062, which only
        // changes its URL.
        ctrlFragment = new ControllerWebviewFragment();

        btn_setting = (ImageView) findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(this);

        btn_home = (ImageView) findViewById(R.id.btn_home);
        btn_home.setOnClickListener(this);
        setTitle(R.string.title_lights);

        // The BLE helper is only started through startBle and stopped in onStop, runStopBle or
        // onDestroy.
        bles = BleUtils.getInstance();
    }

    /**
     * Checked one by one in checkPermission and requested together, so a single missing entry
     * triggers a request for the whole list.
     */
    private final String[] ALL_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.CAMERA,
            "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS",
    };

    public void checkPermission() {        // android 6.0以上进行权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 需要检测权限的权限列表
            boolean hasAllPermission = true;
            // 检查权限，判断是否具有相应权限
            for (int i = 0; i < ALL_PERMISSIONS.length; i++) {
                // Each pass overwrites the flag and the loop breaks on the first missing
                // permission, so the flag ends true only if every entry is granted.
                hasAllPermission = (ContextCompat.checkSelfPermission(this, ALL_PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED);
                if (!hasAllPermission) {
                    break;
                }
            }
            // 如果不具有权限进行权限申请
            if (!hasAllPermission) {
                // 最后需要申请权限的时间
                long permissionTime = Settings.get().getLong("PermissionTime", 0);
                // 距上次拒绝超过48小时才再次申请
                if ((System.currentTimeMillis() - 172800000L) > permissionTime) {
                    CommonDialog.DialogInfo dInfo = new CommonDialog.DialogInfo();
                    dInfo.content = getString(R.string.authMessage);
                    dInfo.title = getString(R.string.authNotify);
                    dInfo.positive = getString(R.string.confirm);
                    dInfo.negative = getString(R.string.btn_refuse);
                    dInfo.listener = new CommonDialog.OnCommonDialogListener() {
                        @Override
                        public void onPositiveClick() { // 同意，申请权限
                            ActivityCompat.requestPermissions(MainActivity.this, ALL_PERMISSIONS, REQ_ALL_PERMISSION);
                        }

                        @Override
                        public void onNegativeClick() { // 以后再说，重置时间
                            // Stamping the current time makes the next checks, within 48 hours,
                            // take the info-only branch below instead of asking again.
                            Settings.get().set("PermissionTime", System.currentTimeMillis());
                        }
                    };
                    CommonDialog dialog = new CommonDialog(this, dInfo);
                    dialog.show();
                } else { // 显示需要权限的提示
                    // This dialog has no listener, so it only informs; startRun is not reached on
                    // this path, and the BLE service stays off until the permissions are granted.
                    CommonDialog.DialogInfo dInfo = new CommonDialog.DialogInfo();
                    dInfo.content = getString(R.string.authMessage)+"\n\n"+getString(R.string.authMessage2);
                    dInfo.title = getString(R.string.authNotify);
                    dInfo.positive = getString(R.string.btn_ok);
                    CommonDialog dialog = new CommonDialog(this, dInfo);
                    dialog.show();
                }
            } else {
                // Before Android 6.0 permissions are granted at install time, so both branches go
                // straight on to the Bluetooth step.
                startRun();
            }
        } else {
            startRun();
        }
    }

    public void  startRun() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off the system is asked to enable it, and the service is started later
        // in onActivityResult once the user agrees.
        if (!mBluetoothAdapter.isEnabled()) {
            // 蓝牙未打开
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQ_OPEN_BT);
        } else {
            // 蓝牙已经打开
            startBle();
        }
    }

    public void startBle(){
        XLog.d(TAG, "授权完成，准备启动服务-"+bleInService);
        // The flag keeps repeated onStart calls from starting the service again while it is still
        // running or waiting for its delayed stop.
        if ( !bleInService) {
            XLog.d(TAG, "启动BLES服务");
            bleInService = true;
            bles.startService();
        } else {
            XLog.d(TAG, "BLES服务已存在，无需重启");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth-enable request is handled. The adapter is checked again because
        // RESULT_OK alone is not taken as proof; if the user declines, nothing happens until the
        // next onStart.
        if (REQ_OPEN_BT == requestCode  ) {
            if (resultCode == RESULT_OK) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter.isEnabled()) { // 蓝牙确实打开了
                    startBle();
                }
            }

        }
    }
    TextView tv_title;

    public void setTitle(String title) {
        String normalTitle = getString(R.string.app_name);
        // A null or empty title falls back to the app name, for example when a SET_TITLE event
        // carries no string.
        if (title != null && title.length() > 0) {
            tv_title.setText(title);
        } else {
            tv_title.setText(normalTitle);
        }
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    private void showPopupMenu(View view) {

        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());
        // 仅当 inCtrl 有效
        popupMenu.getMenu().getItem(4).setEnabled(inCtrl);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.menu_language:
                        // 语言设置
                        XinDialog.DialogInfo dInfo = new XinDialog.DialogInfo();
                        dInfo.title = getString(R.string.setting_lang);
                        dInfo.popType = PopupActivity.POP_LANGUAGE;
                        dInfo.isPClickClose = false;
                        IntentUtils.forward2PopupActivity(mContext, dInfo);
                        break;
                    case R.id.menu_cache:
                        // 清除缓存
                        FileIOUtils.clearCache();
                        CommonDialog.DialogInfo cInfo = new CommonDialog.DialogInfo();
                        cInfo.content = getString(R.string.cache_cleaned);
                        cInfo.title = getString(R.string.clear_cache);
                        cInfo.positive = getString(R.string.confirm);
                        CommonDialog dialog = new CommonDialog(mContext, cInfo);
                        dialog.show();
                        break;
                    case R.id.menu_agreement:
                        dInfo = new XinDialog.DialogInfo();
                        dInfo.title = getString(R.string.agreement);
                        dInfo.popType = PopupActivity.POP_AGREEMENT;
                        dInfo.isPClickClose = false;
                        IntentUtils.forward2PopupActivity(mContext, dInfo);
                        break;
                    case R.id.menu_device_settings:
                        XApp.sendEvent(11079);
                        break;
                    default:
                        break;
                }
                // Returning false reports the click as not consumed, as the PopupMenu listener
                // contract defines.
                return false;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        popupMenu.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        XLog.d(TAG, "onSTOP");
        // Each removal mirrors a registration in onStart; adding an event there without removing
        // it here would leave it delivered to a stopped activity.
        eventCtroller.removeUIEventListener(EventDispatcherEnum.HOME, this);
        eventCtroller.removeUIEventListener(EventDispatcherEnum.UI_START_AIRKISS, this);
        eventCtroller.removeUIEventListener(EventDispatcherEnum.UI_MAIN_RESTART, this);

        eventCtroller.removeUIEventListener(EventDispatcherEnum.UI_WEB, this);
        eventCtroller.removeUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        eventCtroller.removeUIEventListener(EventDispatcherEnum.PRIVACY_REFUSE, this);
        eventCtroller.removeUIEventListener(11062, this);
        eventCtroller.removeUIEventListener(EventDispatcherEnum.SET_TITLE, this);

        // Set before the delayed stop is posted so runStopBle finds it true; onResume clears it.
        waitDelayStop = true;
        // A finishing activity stops the service at once. Otherwise the stop is delayed by
        // TIME_KEEPALIVE, 20000 ms, so returning within 20 seconds keeps the service running.
        if (isFinishing()){
            XLog.d(TAG, "onStop, Finished,关闭服务" );
            bleInService = false;
            bles.stopService();
        } else if (bleInService){
            XLog.d(TAG, "延时关闭服务-onStop-delay-20000");
            mainHandler.postDelayed(runStopBle, TIME_KEEPALIVE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        XLog.d(TAG, "on START");
        eventCtroller.addUIEventListener(EventDispatcherEnum.HOME, this);
        eventCtroller.addUIEventListener(EventDispatcherEnum.UI_START_AIRKISS, this);
        eventCtroller.addUIEventListener(EventDispatcherEnum.UI_MAIN_RESTART, this);

        eventCtroller.addUIEventListener(EventDispatcherEnum.UI_WEB, this);
        eventCtroller.addUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        eventCtroller.addUIEventListener(EventDispatcherEnum.PRIVACY_REFUSE, this);
        eventCtroller.addUIEventListener(11062, this);
        eventCtroller.addUIEventListener(EventDispatcherEnum.SET_TITLE, this);

        VersionInfo v = VersionCheckEngine.getInstance().getVersion(false);
        // Only version information that is already available is shown; a null result skips the
        // dialog.
        if (v != null) {
            checkVersion(v);
        }

        // Runs on every start, so permissions, Bluetooth state and the service are re-evaluated
        // each time the activity becomes visible.
        checkPermission();
    }

    void checkVersion(VersionInfo v) {
        if (v == null) {
            return;
        }
        int ver = Global.getAppVersionCode();
        // The dialog appears only when the published version code is higher than the installed one
        // and the update is marked forced.
        if (v.versionCode > ver && v.force) {
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // The nine-character default can never equal an eight-character yyyyMMdd day, so the
            // first qualifying check always shows the dialog.
            String defDate = "000000000";
            String selDate = Settings.get().getString("ShowVersionDate", defDate);
            if (today.equals(selDate)) {
                return;
            }
            // The day is stored before the dialog opens, so choosing "later" or dismissing it
            // still suppresses it until the next calendar day.
            Settings.get().set("ShowVersionDate", today);
            new AlertDialog.Builder(this).setTitle(R.string.new_version).setMessage(R.string.version_update).setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String lang = Settings.get().getLang();
                    if (lang.isEmpty()) {
                        lang = getResources().getConfiguration().locale.getLanguage();
                    }
                    Uri uri = Uri.parse("https://cdn.vendor.example/app");
                    Intent cIntent = new Intent();
                    cIntent.setAction("android.intent.action.VIEW");
                    cIntent.setData(uri);
                    // When an app can open the address it is offered through a chooser; otherwise
                    // a direct start is tried, and the exception is caught.
                    if (cIntent.resolveActivity(getPackageManager()) != null) { // 查看开启的app
                        cIntent.resolveActivity(getPackageManager());
                        cIntent = Intent.createChooser(cIntent, "");
                        startActivity(cIntent);
                    } else {
                        try {
                            startActivity(cIntent);
                        } catch (ActivityNotFoundException e) {
                            // No app opens the address: the dialog just closes.
                        }
                    }
                }
            }).setNegativeButton(R.string.update_later, null).show();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void goH5(String url) {
        // One browser fragment is created lazily and reused, and its URL is set after the replace
        // is scheduled.
        if (browser == null) {
            browser = BrowserFragment.newInstance();
        }
        replaceFragment(browser);
        browser.setUrl(url);
    }

    private void replaceFragment(Fragment f) {
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_layout, f);
        // Each replacement goes on the back stack, tagged with the fragment's toString, so Back
        // returns to the previous fragment. Commit is asynchronous, so the swap happens after this
        // method returns.
        transaction.addToBackStack(f.toString());
        transaction.commit();
    }

    public void backFragment() {
        // The title bar is shown again before one back stack entry is popped.
        lay_title.setVisibility(View.VISIBLE);
        getSupportFragmentManager().popBackStack();
    }

    private void defaultFragment(Fragment f) {
        transaction = getSupportFragmentManager().beginTransaction();
        // Added without a back stack entry, unlike replaceFragment, so it cannot be popped.
        transaction.add(R.id.main_fragment_layout, f);
        transaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        XLog.d(TAG, "on Pause");
    }

    @Override
    protected void onResume() {
        XLog.d(TAG, "on Resume");
        // Cancels a pending delayed stop. If the stop already ran, bleInService is false and the
        // checkPermission call in onStart has already restarted the service, since onStart runs
        // before onResume.
        if (waitDelayStop) {
            mainHandler.removeCallbacks(runStopBle);
        }
        waitDelayStop = false;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        XLog.d(TAG, "onDestroy");
        // Stops the service only if it still runs; onStop of a finishing activity has already
        // cleared the flag, so it is not stopped twice.
        if(bleInService) {
            XLog.d(TAG, "准备关闭服务-onDestroy");
            bles.stopService();
            bleInService = false;
        }
        super.onDestroy();
    }

    @Override
    public void handleUIEvent(Message msg) {
        XLog.d("Main handleUIEvent " + msg.what);
        switch (msg.what) {
            case EventDispatcherEnum.UI_START_AIRKISS: { // 发送/搜索wifi
                setTitle(R.string.title_airkiss);
                if (airkissFragment == null) {
                    airkissFragment = AirkissFragment.newInstance();
                }
                replaceFragment(airkissFragment);
            }
            break;
            // Both events show the home fragment with title_home, while the home button uses
            // title_lights.
            case EventDispatcherEnum.UI_EVENT_FORGROUND:
            case EventDispatcherEnum.HOME: {
                setTitle(R.string.title_home);
                replaceFragment(myLightsFragment);
            }
            break;
            // After restarting there is no break, so control falls into the version check with
            // this message's obj, which must be a VersionInfo or null because it is cast directly;
            // null makes checkVersion return at once.
            case EventDispatcherEnum.UI_MAIN_RESTART: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    recreate();
                } else {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            }
            // 继续执行版本检查
            case EventDispatcherEnum.UI_VERSION_CHECKED: {
                checkVersion((VersionInfo) msg.obj);
            }
            break;
            case EventDispatcherEnum.SET_TITLE: {
                // msg.obj must be a String or null; null shows the app name.
                setTitle((String) msg.obj);
            }
            break;
            case EventDispatcherEnum.UI_WEB: {
                XLog.d("TEST", "接收到打开浏览器的通知");
                String uri = (String) msg.obj;
                // The address is forwarded to the web activity even when it is null or empty; only
                // lastUri ignores such values.
                if (uri != null && uri.length() > 0) {
                    this.lastUri = uri;
                }
                Intent intent = new Intent(this, ControllerWebviewActivity.class);
                intent.putExtra("BROWSER_URL", uri);
                intent.putExtra("BROWSER_TYPE", "0");
                XLog.d("TEST", "开始加载网页");
                startActivity(intent);
            }
            break;
            case EventDispatcherEnum.PRIVACY_REFUSE: {
                // finish is called first, so onStop sees isFinishing and stops the BLE service at
                // once instead of after the delay.
                finish();
                Intent intent = new Intent(mContext, GuideActivity.class);
                mContext.startActivity(intent);
            }
            break;
            case 11062: {
                // msg.obj must be a DeviceBean, since getControlUrl reads its fields.
                DeviceBean bean = (DeviceBean) msg.obj;
                // The single ctrlFragment instance is reused; its URL is set before the
                // transaction, which commits later.
                String url = getControlUrl(bean);
                ctrlFragment.setUrl(url);
                replaceFragment(ctrlFragment);
            }
            break;
        }
    }

    /**
     * @return 得到设备的HTML控制路径
     */
    public String getControlUrl(DeviceBean bean) {
        // Uses the same language fallback as onCreate, so the page gets the same language as the
        // app.
        String lang = Settings.get().getLang();
        if (lang.isEmpty()) {
            lang = getResources().getConfiguration().locale.getLanguage();
        }
        String url = "";
        if (bean.isBle) {
            url = "file:///android_asset/HTML/BLE02/main.html#?sn=" + bean.deviceId + "&l=" + lang + "&f=3";
        } else {
            url = "file:///android_asset/HTML/V5/main.html#?sn=" + bean.deviceId + "&ip=" + bean.ip + "&l=" + lang + "&f=3";
        }
        return url;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allGranted = true;
        // Any single refusal makes the whole request count as refused. An empty grantResults
        // leaves allGranted true.
        for(int i = 0;i<grantResults.length;i++){
            if(PackageManager.PERMISSION_GRANTED != grantResults[i]) {
                allGranted = false;
                break;
            }
        }
        switch (requestCode){
            case REQ_ALL_PERMISSION:
                if (allGranted) { // 全部权限操作已经完成
                    // startRun goes on to the Bluetooth check and then starts the service.
                    startRun();
                } else { // 申请权限时间
                    // Stamping the refusal time makes the following checkPermission take the
                    // info-only branch, since now minus 48 hours is below the stored time.
                    Settings.get().set("PermissionTime", System.currentTimeMillis());
                    checkPermission();
                }
                break;
            case REQ_BLE:
                if (allGranted) {
                    // Starts the service directly, skipping the Bluetooth-enabled check done in
                    // startRun.
                    startBle();
                }
                break;
            case REQ_AIRKISS:
                if (allGranted) {
                    // On approval the request is re-sent as a UI event, which handleUIEvent turns
                    // into the airkiss fragment.
                    XApp.sendEvent(EventDispatcherEnum.UI_START_AIRKISS);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setting:
                showPopupMenu(v);
                break;
            case R.id.btn_home:
                // Created here if missing; the fragment is then put on the back stack like any
                // other replacement.
                if (myLightsFragment == null) {
                    myLightsFragment = MyLightsFragment.newInstance();
                }
                replaceFragment(myLightsFragment);
                setTitle(R.string.title_lights);
                break;
            default:
                break;
        }
    }

    // 延时关闭BLE服务
    public Runnable runStopBle = new Runnable() {
        @Override
        public void run() {
            if (bleInService && waitDelayStop) {
                XLog.d(TAG, "关闭服务-onStop-delay-" +TIME_KEEPALIVE);
                bleInService = false;
                bles.stopService();
            }
        }
    };

    /**
     * True from startBle until one of the stop paths clears it. It is read and written in
     * lifecycle callbacks and in a Handler bound to the main looper, so all accesses run on the
     * main thread.
     */
    public  boolean  bleInService = false;
}
