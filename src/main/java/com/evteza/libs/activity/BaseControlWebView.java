package com.evteza.libs.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.Global;
import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.audio.MediaService;
import com.evteza.libs.audio.MusicSearch;
import com.evteza.libs.audio.Song;
import com.evteza.libs.audio.XRecorder;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.bluetooth.BleCallBack;
import com.evteza.libs.bluetooth.BleFilter;
import com.evteza.libs.bluetooth.BleUtils;
import com.evteza.libs.bluetooth.MyBTDevice;
import com.evteza.libs.ddp.SendMessage;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.remoteapi.engine.VersionCheckEngine;
import com.evteza.libs.remoteapi.entity.VersionInfo;
import com.evteza.libs.utils.Base64;
import com.evteza.libs.utils.DeviceUtils;
import com.evteza.libs.utils.FileCache;
import com.evteza.libs.utils.FileUtil;
import com.evteza.libs.utils.WebviewHackUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must call init after their layout holding the WebView is in place, and must show the
 * dialogs that showCommonDialog and showVersionDialog ask for.
 */
public abstract class BaseControlWebView extends AppCompatActivity implements UIEventListener, BleCallBack, SensorEventListener {

    /**
     * Request codes passed to startActivityForResult, requestPermissions and showCommonDialog;
     * onActivityResult and onDialogClick tell the flows apart by these values, so they must stay
     * distinct.
     */
    public static final int FILECHOOSER_RESULTCODE = 100;
    public static final int SELF_FILECHOOSER_RESULTCODE = 101;
    public static final int REQUEST_CAMERA = 102;
    public static final int IMAGE_REQUEST_CODE = 103;                            // 相册
    public static final int REQ_OPEN_LOCATION = 104;
    public static final int REQ_OPEN_BT = 105;
    public static final int REQ_PERMISSION_BT = 106;
    public static final int REQ_PERMISSION_audio = 107;
    public static final int REQ_PERMISSION_storage = 108;
    public static final int REQ_PERMISSION_MANU = 109;
    /**
     * 5 × 60 × 1000 = 300000 milliseconds, that is five minutes.
     */
    public static final long TIME_KEEPALIVE = 5 * 60 * 1000;
    byte[] TakephotoBuffer;
    private String lastPhotofile;

    /**
     * Pending file-chooser callback from the page; it must be answered exactly once, with URIs or
     * null, and is cleared after each answer.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private WebView webView;

    /**
     * Page loaded by init, and also the site that shouldOverrideUrlLoading compares navigation
     * targets with.
     */
    String mCtrlUri = "";
    boolean mCacheEnabled = true;
    /**
     * Raw resource id served in place of an image missing from the cache; set it with
     * setLoadingGifId before such requests arrive.
     */
    int loadingGifId = 0;

    private PermissionRequest myRequest;

    public XRecorder recorder;
    String remote_cb;
    public boolean online = true;
    boolean inPhoto = false;
    boolean blueGranted = false;
    boolean audioGranted = false;
    boolean storageGranted = false;
    public Context mContext;
    /**
     * Location permissions requested in place of the Bluetooth set below Android 12, where BLE
     * scanning needs location access.
     */
    private final String[] PERMISSIONS_BLUETOOTH_30 =
            new String[]{
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION",
            };
    /**
     * Runtime Bluetooth permissions used from Android 12 (API level S) on.
     */
    private final String[] PERMISSIONS_BLUETOOTH =
            new String[]{
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_ADVERTISE",
                    "android.permission.BLUETOOTH_CONNECT",
            };

    private final String[] PERMISSIONS_AUDIO =
            new String[]{
                    "android.permission.RECORD_AUDIO",
                    "android.permission.MODIFY_AUDIO_SETTINGS",

            };

    private final String[] PERMISSIONS_STORAGE =
            new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
            };

    String tag = "CTRLWEB";
    BleUtils bles = null;
    /**
     * True only between bles.startService in checkAllPermission and bles.stopService in onDestroy;
     * most BLE bridge calls and the BLE_BUFF_SEND event do nothing while it is false.
     */
    boolean bleInService = false;
    boolean waitDelayStop = false;

    /**
     * Names of page functions to call with the photo URI once the camera or album returns; they
     * are filled from START_CAMERA and START_ALBUM events.
     */
    public String camera_cb = "";
    public String album_cb = "";

    /**
     * Time of the last accepted back press, used by onBackPressed to drop repeats.
     */
    private long backPressTime = 0;

    /**
     * 重力感应器感应获得变化数据
     */
    SensorManager sensorManager;
    Sensor sensorAcclerometer;
    /**
     * Compared against deltaStep in onSensorChanged, which is the summed axis change scaled by
     * 10000 over the sample interval.
     */
    static final int SHAKE_THRESHOLD = 100;// 摇晃检测阈值，决定了对摇晃的敏感程度，越小越敏感
    /**
     * Time of the last shake sample, and the acceleration readings of the previous sensor event.
     */
    long shakeLastTime = 0;
    float shake_last_x = 0;
    float shake_last_y = 0;
    float shake_last_z = 0;

    /**
     * Counts samples over the threshold; only every second one is reported to the page.
     */
    int shake_step = 0;
    /**
     * Set and cleared only from the page through startShake and stopShake.
     */
    boolean shake_checking = false;
    Handler mainHandler;
    List<Song> localSongs;
    /**
     * Makes onStart schedule the permission check only on the first start after creation;
     * onDestroy clears it.
     */
    boolean hasInited = false;

    /**
     * 手机返回键的回调
     */
    @Override
    public void onBackPressed() {
        // A press within 1000 ms of the last accepted one is ignored. super is never called, so
        // the activity does not close on back; the page's backKeyPressed handler decides what
        // happens.
        long _backTime = System.currentTimeMillis();
        if (_backTime - backPressTime < 1000) {
            return;
        }
        backPressTime = _backTime;
        runJS("backKeyPressed()");
    }

    /**
     * @param filter 设置蓝牙过滤选项
     */
    public void setBleFilter(BleFilter filter) {
        // bles is assigned in init, so this must not run before init.
        bles.setFilter(filter);
    }

    /**
     * Called with REQ_OPEN_LOCATION, REQ_OPEN_BT or REQ_PERMISSION_MANU; the subclass shows the
     * matching dialog and is expected to report the button through onDialogClick.
     */
    public abstract void showCommonDialog(int id);

    public abstract void showVersionDialog(VersionInfo mVersion);

    /**
     * evaluateJavascript has to run on the WebView's thread, so the call is posted to the main
     * looper; this makes runJS usable from the JavaScript bridge thread and from the BLE
     * callbacks.
     */
    public void runJS(String function) {
        mainHandler.post(new Runnable() {
            public void run() {
                webView.evaluateJavascript(function, null);
            }
        });

    }

    @Override
    public void ble_recv(byte[] buff) {
        mainHandler.post(new Runnable() {
            public void run() {
                // Bytes are Base64-encoded so they fit inside a single-quoted JavaScript string;
                // the page receives bleRecv('<base64>').
                String msg = "bleRecv('" + new String(Base64.encode(buff)) + "')";
                webView.evaluateJavascript(msg, null);
            }
        });

    }

    @Override
    public void ble_online(MyBTDevice dev) {
        mainHandler.post(new Runnable() {
            public void run() {
                // Produces a call such as ble_online("SN","name",-60, 0, false, 32, 16). Strings
                // are quoted with JSONObject.quote so quotes inside names cannot break the script.
                String msg = String.format("ble_online(%s,%s,%d, %d, %b, %d, %d)", org.json.JSONObject.quote(dev.sn),
                        org.json.JSONObject.quote(dev.db.name),
                        dev.db.rssi,  dev.db.runMode, dev.db.runAsLeader, dev.mfd.width,  dev.mfd.height);
                XLog.d(tag, msg);
                webView.evaluateJavascript(msg, null);
            }
        });
    }

    @Override
    public void ble_offline(String devId) {
        mainHandler.post(new Runnable() {
            public void run() {
                String msg = String.format("ble_offline(%s)", org.json.JSONObject.quote(devId));
                XLog.d(tag, msg);
                webView.evaluateJavascript(msg, null);

            }
        });
    }

    @Override
    public void ble_connect(DeviceBean db) {
        mainHandler.post(new Runnable() {
            public void run() {
                // Connection and disconnection reuse the page's ble_ready and ble_offline
                // handlers, so a disconnect looks the same to the page as a device going offline.
                String msg = String.format("ble_ready(%s)", org.json.JSONObject.quote(db.deviceId));
                webView.evaluateJavascript(msg, null);
            }
        });

    }

    @Override
    public void ble_disConnect(String devId) {
        mainHandler.post(new Runnable() {
            public void run() {
                String msg = String.format("ble_offline(%s)", org.json.JSONObject.quote(devId));
                XLog.d(tag, msg);
                webView.evaluateJavascript(msg, null);

            }
        });
    }

    /**
     * The early returns come before the last x, y and z are saved. After the page calls
     * startShake, the first delta is therefore measured against whatever reading was stored before
     * checking stopped.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        /**
         * 使用shake_checking作为状态变量，在js里只有调用stopShake时才会取消
         */
        if (!shake_checking) {
            return;
        }
        //获得x,y,z坐标
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Only events more than 100 ms after the last sample are measured. The stored x, y and z
        // below are still updated on every event, so the delta covers only the change since the
        // previous event.
        long currentUpdateTime = System.currentTimeMillis();
        long timeInterval = currentUpdateTime - shakeLastTime;
        if (timeInterval > 100) { // 每100ms取样一次
            shakeLastTime = currentUpdateTime;

            //计算加速度
            float deltaX = x - shake_last_x;
            float deltaY = y - shake_last_y;
            float deltaZ = z - shake_last_z;

            // Worked example: deltas of 0.6, 0.5 and 0.4 over a 120 ms interval give a sum of 1.5,
            // and 1.5 / 120 × 10000 = 125. That is above 100, so it counts; a sum of 1.0 gives
            // about 83 and is ignored. The axis deltas are added before abs, so opposite movements
            // can cancel out.
            float sum = Math.abs(deltaX + deltaY + deltaZ);
            float deltaStep = sum / timeInterval * 10000;
            if (deltaStep > SHAKE_THRESHOLD){
                shake_step ++ ;
                // The first qualifying sample brings shake_step to 1 and is not reported; the
                // second brings it to 2 and calls onShake(deltaStep, x, y, z) with two decimals
                // each.
                if (shake_step % 2 == 0){
                    Log.d("TEST","摇一摇，摇啊摇：X=" + deltaX + ",Y=" + deltaY + ",Z=" + deltaZ);
                    String msg = String.format("onShake(%.2f,%.2f,%.2f,%.2f)", deltaStep, x,y, z);
                    webView.evaluateJavascript(msg,null);
                }
            }
        }

        shake_last_z = z;
        shake_last_x = x;
        shake_last_y = y;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Unlike runJS, these branches call evaluateJavascript directly. Events that onStart registers
     * but that have no case here, UI_EVENT_BACKGROUND and MUSIC_INFO, are ignored.
     */
    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case EventDispatcherEnum.UI_EVENT_FORGROUND:
                webView.evaluateJavascript("ui_reset()", null);
                break;
            case EventDispatcherEnum.BLE_BUFF_SEND:
                if (!bleInService) return;
                // arg1 carries the data type given to sendBinData, matching the type argument of
                // bleAgentBuff.
                bles.sendBinData((byte[]) msg.obj, msg.arg1);
                break;
            case EventDispatcherEnum.GET_REMOTE_FILE:
                // msg.obj is an id string, which is passed to the function named in remote_cb.
                String newId = (String) msg.obj;
                String js = remote_cb + "('" + newId + "')";
                webView.evaluateJavascript(js, null);
                break;
            case EventDispatcherEnum.UDP_RECV:
                SendMessage udpMessage = (SendMessage) msg.obj;
                String data = new String(Base64.encode(udpMessage.data));
                // Builds udpRecv('ip',port,'<base64>') from the SendMessage fields.
                String _msg = "udpRecv('" + udpMessage.ip + "'," + udpMessage.port + ",'" + data + "')";
                webView.evaluateJavascript(_msg, null);
                break;
            case EventDispatcherEnum.SEND_BUFFER:
                byte[] _data = (byte[]) msg.obj;
                String buffMsg = "recvBuff('" + new String(Base64.encode(_data)) + "')";
                webView.evaluateJavascript(buffMsg, null);
                break;
            case EventDispatcherEnum.MUSIC_ONSTART:
                Song song = (Song) msg.obj;
                // The song name is quoted with JSONObject.quote; duration is inserted as a bare
                // number.
                String s = "musicCB({'op':'start', 'duration':" + song.duration + ",'name':" + org.json.JSONObject.quote(song.song) + "})";
                webView.evaluateJavascript(s, null);
                break;
            case EventDispatcherEnum.MUSIC_ONEND:
                webView.evaluateJavascript("musicCB({'op':'end'})", null);
                break;
            case EventDispatcherEnum.MUSIC_FFT:
                byte[] fft = (byte[]) msg.obj;
                runJS("music_fft('" + new String(Base64.encode(fft)) + "')");
                break;

            // These events come from the bridge methods of the same names; here they run in the
            // activity, where startActivityForResult is called. The callback name is kept for
            // onActivityResult.
            case EventDispatcherEnum.START_CAMERA:
                camera_cb = (String) msg.obj;
                startCamera();
                break;
            case EventDispatcherEnum.START_ALBUM:
                album_cb = (String) msg.obj;
                startAlbum();
                break;
            case EventDispatcherEnum.GET_SSID:
                // msg.obj is the callback name passed to ssid(); when the SSID is empty, no
                // callback is made at all.
                String ssid = DeviceUtils.getAP();
                if (!ssid.isEmpty()) {
                    webView.evaluateJavascript(msg.obj + "(" + org.json.JSONObject.quote(ssid) + ")", null);
                }
                break;
            case EventDispatcherEnum.BLE_SYNC:
                // Produces ble_sync(arg1,'<base64 of msg.obj>').
                String sync = "ble_sync(" + msg.arg1 + ",'" + new String(Base64.encode((byte[]) msg.obj)) + "')";
                webView.evaluateJavascript(sync, null);
                break;
            case EventDispatcherEnum.UI_EVENT_IMAGE_CACHED:
                String sfn = (String) msg.obj;
                // The file name is inserted between single quotes without escaping.
                String toCall = String.format("localImgSaved('%s')", sfn);
                webView.evaluateJavascript(toCall, null);
                XLog.d(tag, toCall);
        }

    }


    /**
     * The id is read lazily by the images branch of shouldInterceptRequest.
     */
    public void setLoadingGifId(int gid) {
        this.loadingGifId = gid;
    }

    /**
     * The order matters. mContext is set before initSetting because the bridge object is built
     * from it. The BLE callback and mainHandler exist before the page loads, since BLE callbacks
     * post to mainHandler. The WebView is configured before loadUrl so the settings and AppJS
     * apply to the first page.
     */
    public void init(String appName, int wvId, String uri, boolean cacheEnable) {
        Global.setAppName(appName);
        mCacheEnabled = cacheEnable;
        mContext = this;
        mCtrlUri = uri;

        // Registers this activity as the receiver of ble_recv, ble_online and the other BLE
        // callbacks.
        bles = BleUtils.getInstance();
        bles.setCallback(this);
        mainHandler = new Handler(getMainLooper());
        webView = (WebView) findViewById(wvId);
        initSetting();
        webView.loadUrl(mCtrlUri);
        online = true;

        recorder = new XRecorder();

        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);//获取传感器管理服务
        sensorAcclerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//加速度传感器
        // onResume registers the same listener again and onPause unregisters it, so shake sampling
        // only runs while the activity is in the foreground.
        sensorManager.registerListener(this, sensorAcclerometer, SensorManager.SENSOR_DELAY_NORMAL);//注册
    }

    @Override
    protected void onStart() {
        XLog.d(tag, "onStart");
        super.onStart();
        // Every listener added here is removed in onStop. Events sent while the activity is
        // stopped are not delivered to it.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_BUFF_SEND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UDP_RECV, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_INFO, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_ONEND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_ONSTART, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.SEND_BUFFER, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.START_ALBUM, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.START_CAMERA, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_FFT, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_IMAGE_CACHED, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.GET_SSID, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_SYNC, this);
        // Only on the first start is the permission chain begun, 500 ms later. Later starts rely
        // on the dialog and result callbacks to continue it.
        if (hasInited == false) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    checkAllPermission();
                }
            }, 500);
        }
        hasInited = true;
        // Clears the flag that startCamera and startAlbum set, in case returning to the foreground
        // skipped onActivityResult.
        inPhoto = false;

    }

    /**
     * From KitKat on, any LOCATION_MODE other than OFF counts as enabled, and a missing setting
     * counts as disabled. Older systems count as enabled when the allowed-providers string is not
     * empty.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
    /**
     * Lowercases the manufacturer and falls back to "unknown" when it is null or empty.
     */
    public String getPhoneBrand(){
        String brand = Build.MANUFACTURER;
        if (brand == null || brand.length() <= 0){
            return "unknown";
        }
        return brand.toLowerCase();
    }

    /**
     * Tests for substrings of the lowercased manufacturer; a true result makes checkAllPermission
     * check location services even on Android 12 and later.
     */
    public boolean isHuaWei(){
        String brand = getPhoneBrand();
        if (brand.contains("HUAWEI") || brand.contains("OCE") || brand.contains("huawei") || brand.contains("honor")){
            return true;
        }
        return false;
    }

    /**
     * 这两个事件是弹出对话框后 用户点击确认之后的回调
     *
     * @param ReqId
     * @param clickId 如果点击的是确认 clickId = 1
     */
    public void onDialogClick(int ReqId, int clickId) {
        // Permission dialogs re-run the whole check chain whatever was clicked, so the chain asks
        // again for whatever is still missing.
        XLog.d("CheckPermission", "onDialogClick:" + ReqId + "," + clickId);
        if (ReqId == REQ_PERMISSION_MANU || ReqId == REQ_PERMISSION_audio || ReqId == REQ_PERMISSION_BT
                || ReqId == REQ_PERMISSION_storage) {
            checkAllPermission();
            return;
        }
        // DialogInterface.BUTTON_POSITIVE is -1, so this branch and the clickId == 1 branches
        // below respond to different values. With -1 the chain simply re-runs; with 1 the matching
        // system screen is opened and onActivityResult re-runs the chain when it returns.
        if ((ReqId == REQ_OPEN_BT || ReqId == REQ_OPEN_LOCATION) && clickId == DialogInterface.BUTTON_POSITIVE) {
            checkAllPermission();
            return;
        }
        if (ReqId == REQ_OPEN_LOCATION && clickId == 1) {
            XLog.d("CheckPermission", "准备开启定位");
            Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(mIntent, REQ_OPEN_LOCATION);
            return;
        }
        if (ReqId == REQ_OPEN_BT && clickId == 1) {
            XLog.d("CheckPermission", "准备开启蓝牙");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQ_OPEN_BT);
            return;
        }

    }

    /**
     * Returns false at the first permission not granted, so later entries are not checked; an
     * empty array returns true.
     */
    public boolean checkPermission(String[] requestPermisssion) {
        for (int i = 0; i < requestPermisssion.length; i++) {
            XLog.d("CheckPermission", "at checkPermission:" + requestPermisssion[i]);
            if (ContextCompat.checkSelfPermission(this, requestPermisssion[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        XLog.d("CheckPermission", "OK");
        return true;
    }

    /**
     * Steps run in a fixed order: Bluetooth permissions, audio, storage, location service,
     * Bluetooth adapter, BLE service start, version check. Each failing step starts a request or
     * dialog and returns false. The request's callback calls this method again, so it is
     * re-entered until every step passes, and only then is true returned.
     */
    public boolean checkAllPermission() {
        XLog.d("checkAllPermission", "in...");

        // Android 12 and later use the new Bluetooth permissions; older versions use the location
        // permissions that BLE scanning needs there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            XLog.d("checkAllPermission", "PERMISSIONS_BLUETOOTH -新版本蓝牙");
            boolean btPermssion = checkPermission(PERMISSIONS_BLUETOOTH);
            if (!btPermssion) {
                XLog.d("checkAllPermission", "BLUETOOTH, not granted");
                ActivityCompat.requestPermissions(this, PERMISSIONS_BLUETOOTH, REQ_PERMISSION_BT);
                return false;
            }
        } else {
            XLog.d("checkAllPermission", "PERMISSIONS_BLUETOOTH_30 老版本蓝牙");
            boolean btPermssion = checkPermission(PERMISSIONS_BLUETOOTH_30);
            if (!btPermssion) {
                XLog.d("checkAllPermission", "BLUETOOTH, not granted");
                ActivityCompat.requestPermissions(this, PERMISSIONS_BLUETOOTH_30, REQ_PERMISSION_BT);
                return false;
            }
        }


        XLog.d("checkAllPermission", "PERMISSIONS_AUDIO");
        boolean audioPermssion = checkPermission(PERMISSIONS_AUDIO);
        if (!audioPermssion) {
            XLog.d("checkAllPermission", "PERMISSIONS_AUDIO not granted");
            ActivityCompat.requestPermissions(this, PERMISSIONS_AUDIO, REQ_PERMISSION_audio);
            return false;
        }

        XLog.d("checkAllPermission", "PERMISSIONS_STORAGE");
        // 检查 存储权限 是否开启
        boolean storagePermssion = checkPermission(PERMISSIONS_STORAGE);
        if (!storagePermssion) {
            XLog.d("checkAllPermission", "PERMISSIONS_STORAGE not granted");
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQ_PERMISSION_storage);
            return false;
        }


        XLog.d("checkAllPermission", "All granted");

        // Location services are checked on versions below Android 12 and on devices that match
        // isHuaWei.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isHuaWei()) {
            XLog.d("checkAllPermission", "checkLocService is enabled");
            // 检查定位服务是否开启
            boolean locEnable = isLocationEnabled();
            if (!locEnable) {
                XLog.d("checkAllPermission", "定位尚未开启 is Not enabled");
                showCommonDialog(REQ_OPEN_LOCATION);
                return false;
            }

        }

        XLog.d("checkAllPermission", "check bluetooth is enabled");
        // 检查蓝牙是否开启

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // BluetoothAdapter.getDefaultAdapter is expected to return an adapter here; when Bluetooth
        // is off, the REQ_OPEN_BT dialog is shown.
        if (!mBluetoothAdapter.isEnabled()) {
            XLog.d("checkAllPermission", "蓝牙尚未开启，is not enabled");
            showCommonDialog(REQ_OPEN_BT);
            return false;
        }

        XLog.d(tag, "授权完成，准备启动服务-" + bleInService);

        // The flag keeps repeated passes through this chain from starting the BLE service more
        // than once.
        if (!bleInService) {
            XLog.d(tag, "启动BLES服务");
            bleInService = true;
            bles.startService();
        } else {
            XLog.d(tag, "BLES服务已存在，无需重启");
        }

        // Version info is read from VersionCheckEngine with false passed; checkVersion shows a
        // dialog only for a higher versionCode.
        VersionInfo v = VersionCheckEngine.getInstance().getVersion(false);
        if (v != null) checkVersion(v);
        return true;


    }


    /**
     * All results granted re-runs the chain for the next step. An empty grantResults array, as
     * when the request is interrupted, also leaves granted true. Any denial asks the subclass for
     * the REQ_PERMISSION_MANU dialog, whose click re-runs the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        for (int res : grantResults) {
            if (res != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        if (granted) {
            checkAllPermission();
            return;
        }
        showCommonDialog(REQ_PERMISSION_MANU);
    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            myRequest = request;
        }

        public void onProgressChanged(WebView view, int newProgress) {
        }

        public void onReceivedTitle(WebView view, String title) {

        }

        // Geolocation is granted to every origin without being retained (last argument false), so
        // the prompt is answered again each time the page asks.
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // 允许网页定位
            callback.invoke(origin, true, false);
        }


        // Returning true commits to calling filePathCallback later; onActivityResultAboveL does
        // this with the chosen URIs or null.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            XLog.d("WEBVIEW:onShowFileChooser");
            // A callback still waiting from an earlier chooser is answered with null first, so no
            // callback is left unanswered when it is replaced.
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }

            uploadMessageAboveL = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null && acceptTypes.length > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
            } else if (acceptTypes != null && acceptTypes.length == 1) {
                intent.setType(acceptTypes[0]);
            } else {
                intent.setType("*/*");
            }
            // XApp.runMode is set to 1 before leaving for the chooser, as showFileChooser also
            // does.
            XApp.runMode = 1;
            startActivityForResult(Intent.createChooser(intent,
                    "ChooseFile"), FILECHOOSER_RESULTCODE);
            return true;
        }


    };

    /**
     * inPhoto is cleared in onActivityResult and onStart. The result arrives with REQUEST_CAMERA.
     */
    private void startCamera() {
        inPhoto = true;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Picks from the shared image store; the result arrives with IMAGE_REQUEST_CODE.
     */
    private void startAlbum() {
        inPhoto = true;

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, IMAGE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        inPhoto = false;
        super.onActivityResult(requestCode, resultCode, data);
        // 打开定位或蓝牙之后的回调
        if (REQ_OPEN_LOCATION == requestCode || requestCode == REQ_OPEN_BT) {
            XLog.d("checkAllPermission", "开启定位或蓝牙：" + REQ_OPEN_LOCATION + ",CODE=" + resultCode);
            checkAllPermission();
            return;
        }

        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == uploadMessageAboveL) {
                return;
            }
            // The answer is delegated so the chooser callback is answered and cleared in one
            // place.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            }
            return;
        }
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            Bitmap image = data.getParcelableExtra("data");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            TakephotoBuffer = baos.toByteArray();

            XLog.d(tag, "CAMERA CB:" + lastPhotofile);
            String takephotoUri = "local://takephoto/" + System.currentTimeMillis();
            String js = String.format("%s('%s')", camera_cb, takephotoUri);
            runJS(js);
        }

        // On any failure, such as a null cursor or an undecodable image, the exception is printed
        // and the page's album callback is never called.
        if ( requestCode == IMAGE_REQUEST_CODE ) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri originalUri = data.getData(); // 获得图片的uri
                    String[] proj = { MediaStore.Images.Media.DATA };
                    // 查询多媒体数据库中图片的文件路径
                    Cursor cursor = getContentResolver().query(originalUri, proj, null,
                            null, null);
                    // 将光标移至开头 ，这个很重要，不小心很容易引起越界
                    cursor.moveToFirst();
                    // 最后根据索引值获取图片路径
                    String filePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                    // The file path comes from the DATA column; the cursor is closed before
                    // decoding.
                    cursor.close();


                    // decodeFile returns null when the path is null or unreadable; the picture is
                    // then decoded from the content URI's stream instead, and that stream is
                    // closed by try-with-resources.
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    // 没有文件路径（或路径读不到）时，从选中图片的 uri 读取
                    if (bitmap == null) try (InputStream in = getContentResolver().openInputStream(originalUri)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Same encoding as the camera branch: JPEG at quality 60 into TakephotoBuffer,
                    // with the page called through album_cb.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                    TakephotoBuffer = baos.toByteArray();

                    XLog.d(tag, "ALBUM CB:" + lastPhotofile);
                    String takephotoUri = "local://takephoto/" + System.currentTimeMillis();
                    String js = String.format("%s('%s')", album_cb, takephotoUri);
                    runJS(js);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }


    /**
     * Only a strictly greater remote versionCode triggers the dialog; equal or lower codes, or
     * null, do nothing.
     */
    void checkVersion(VersionInfo v) {
        if (v == null) {
            return;
        }
        int versionCode = Global.getAppVersionCode();
        if (v.versionCode > versionCode) {
            showVersionDialog(v);
        }
    }

    private void initSetting() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        // An empty language from the app's settings falls back to the system locale's language
        // code.
        String lang = com.evteza.libs.Settings.get().getLang();
        if (lang.isEmpty()) {
            lang = getResources().getConfiguration().locale.getLanguage();
        }
        String my_UA = "";

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        // Any exception here is swallowed and info stays null; the reads below then depend on it
        // having been found.
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        }catch ( Exception e){

        }
        String version = info.versionName;
        int versionCode = info.versionCode;
        // The tag appended to the user agent has the form "/DNAPP Android
        // VERSION=lang@manufacturer@brand@model@release@sdkInt@versionName@versionCode", with all
        // eight fields joined by @.
        String ver = String.format("%s@%s@%s@%s@%s@%d@%s@%d", lang, android.os.Build.MANUFACTURER, android.os.Build.BRAND, android.os.Build.MODEL,
                android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT, version, versionCode);
        my_UA = "/DNAPP " + "Android " + "VERSION=" + ver;
        String oldAgent = webSettings.getUserAgentString();
        String newAgent = oldAgent + my_UA;
        webSettings.setUserAgentString(newAgent);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // mCacheEnabled decides the cache mode (LOAD_DEFAULT or LOAD_NO_CACHE) and universal
        // access from file URLs. The later setAppCacheEnabled(true) runs after this branch and
        // turns the app cache on in both cases.
        if (mCacheEnabled) {
            webSettings.setAppCacheEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setAppCacheEnabled(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // Pages loaded over HTTPS cannot load HTTP subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Exposes the bridge to page scripts as window.AppJS; its annotated methods run on the
        // WebView's bridge thread, not the main thread.
        webView.addJavascriptInterface(new JavaScriptObject(mContext), "AppJS");
        WebView.setWebContentsDebuggingEnabled(true);

        // 设置背景色
        webView.setBackgroundColor(Color.parseColor("#121A2A"));

        // setPluginsEnabled is looked up by reflection, so on systems that lack it the stack trace
        // is printed and setup goes on.
        Class<?> c = webSettings.getClass();
        try {
            Method m = c.getMethod("setPluginsEnabled", boolean.class);
            if (null != m) {
                m.invoke(webSettings, true);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Only SecurityException is printed; the other reflection failures are ignored silently
        // and setup continues.
        try {
            Method m = webSettings.getClass().getMethod("setDomStorageEnabled", new Class[]{boolean.class});
            if (null != m) {
                m.invoke(webSettings, true);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
        }

        // The app-cache and database files share one directory from FileUtil.
        webSettings.setAppCachePath(FileUtil.getWebViewCacheDir());
        webSettings.setDatabasePath(FileUtil.getWebViewCacheDir());
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(new MyWebViewClient());

    }


    private void setSupportZoom(boolean isEanable) {
        if (null != webView) {
            WebSettings ws = webView.getSettings();
            ws.setSupportZoom(isEanable);
        }

    }

    private boolean supportWebViewFullScreen() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        waitDelayStop = false;
        XLog.d(tag, "onResume");
        // Before init there is no WebView, and sensorManager is also unset, so the method stops
        // here.
        if (webView == null) {
            return;
        }
        try {
            // enablePlatformNotifications is static, so it is invoked with a null receiver. Any
            // failure, including a missing method, is printed and ignored.
            Method m = WebView.class.getMethod("enablePlatformNotifications");
            if (null != m) {
                m.invoke(null);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        callHiddenWebViewMethod("onResume");
        // 摇一摇的传感器在 onPause 里注销，回到前台再注册
        sensorManager.registerListener(this, sensorAcclerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

	/**
	 * Calls a public no-argument WebView method by name. Lookup or call failures are ignored
	 * silently, and nothing happens while webView is null.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: platform notifications are disabled, the WebView is paused and shake
        // sampling stops.
        super.onPause();
        XLog.d(tag, "onPause");
        if (webView == null) {
            return;
        }
        try {
            Method m = WebView.class.getMethod("disablePlatformNotifications");
            if (null != m) {
                m.invoke(null);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        callHiddenWebViewMethod("onPause");
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        XLog.d(tag, "onStop");

        // Removes the listeners added in onStart, so no handleUIEvent call reaches the WebView
        // while the activity is stopped.
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UDP_RECV, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.GET_REMOTE_FILE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_BUFF_SEND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_INFO, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_ONEND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_ONSTART, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.SEND_BUFFER, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.START_ALBUM, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.START_CAMERA, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_FFT, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_IMAGE_CACHED, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.GET_SSID, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_SYNC, this);


    }

    @Override
	protected void onDestroy() {
        XLog.d(tag, "onDestroy");
        // Stops the BLE service only if checkAllPermission started it, then resets the flags so a
        // new instance starts cleanly.
        if (bleInService) {
            XLog.d(tag, "准备关闭服务-onDestroy");
            bles.stopService();
            bleInService = false;
        }
        hasInited = false;
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        // Children are removed first. The WebView is then hidden, stopped, its history cleared and
        // destroyed, and errors from these calls are printed rather than thrown.
        webView.removeAllViews();
        try {
            webView.setVisibility(View.GONE);
            webView.stopLoading();
            webView.clearHistory();
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, final String url) {
            XLog.d("TEST", "onPageFinished  " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            XLog.d("TEST", "onPageStarted  " + url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if ("local".equalsIgnoreCase(request.getUrl().getScheme())) {
                // The header is attached to the images, effect, takephoto and music responses;
                // JavaScript responses are returned without it.
                Map<String, String> headList = new HashMap<>();
                headList.put("Access-Control-Allow-Origin", "*");
                String kind = request.getUrl().getHost();
                String fname = request.getUrl().getLastPathSegment();
                if ("js".equalsIgnoreCase(kind)) {
                    InputStream jsFileStream = null;
                    try {
                        jsFileStream = FileCache.getJS(fname);
                    } catch (Exception e) {

                    }
                    // A missing script is answered with a stub script defining empty(), so a
                    // script tag still loads without error.
                    if (jsFileStream == null) {
                        jsFileStream = new ByteArrayInputStream("function empty(){}".getBytes());
                    }
                    return new WebResourceResponse("application/javascript", "utf-8", jsFileStream);
                }
                if ("images".equalsIgnoreCase(kind)) {
                    InputStream image = null;
                    try {
                        // Images are looked up by the whole path, not just the last segment, and
                        // the loading resource is served when the lookup fails.
                        image = FileCache.getImageFile(request.getUrl().getPath());
                    } catch (Exception e) {

                    }
                    if (image == null) {
                        image = getResources().openRawResource(loadingGifId);
                    }
                    WebResourceResponse response = new WebResourceResponse("images/gif", "utf-8", image);
                    response.setResponseHeaders(headList);
                    return response;
                }
                if ("effect".equalsIgnoreCase(kind)) {
                    InputStream f = null;
                    int status = 200;
                    try {
                        long _effectId = Long.parseLong(fname);
                        if (_effectId > 0) {
                            f = FileCache.loadEffects(_effectId);
                        } else {
                            f = null;
                        }
                        if (f == null) {
                            status = 208;
                        }
                    } catch (Exception e) {
                        status = 404;
                    }

                    WebResourceResponse response = null;
                    if (status == 200) {
                        response = new WebResourceResponse("application/octet-stream", "utf-8", f);
                        response.setResponseHeaders(headList);
                    } else {
                        response = new WebResourceResponse("application/octet-stream", "utf-8", null);
                        response.setStatusCodeAndReasonPhrase(404, "Loading Failed");
                    }
                    return response;
                }
                if ("takephoto".equalsIgnoreCase(kind)) {
                    InputStream image = null;
                    try {
                        // Before any photo is taken TakephotoBuffer is null; the
                        // ByteArrayInputStream constructor then throws, image stays null and the
                        // response becomes a 404.
                        image = new ByteArrayInputStream(TakephotoBuffer);
                    } catch (Exception e) {
                    }
                    WebResourceResponse response = new WebResourceResponse("images/jpg", "utf-8", image);
                    response.setResponseHeaders(headList);
                    if (image == null) {
                        response.setStatusCodeAndReasonPhrase(404, "Loading Failed");
                    }
                    return response;
                }
                if ("music".equalsIgnoreCase(kind)) {
                    InputStream audio = null;
                    int musicId = -1;
                    try {
                        // A segment that fails to parse leaves musicId at -1, which fails the
                        // range check below.
                        musicId = Integer.parseInt(fname);

                    } catch (Exception e) {
                    }
                    if (musicId >= 0 && localSongs != null && localSongs.size() > musicId) {
                        Song localSong = localSongs.get(musicId);
                        if (localSong != null) {
                            try {
                                audio = new FileInputStream(localSong.path);
                            } catch (Exception e) {
                            }
                        }
                    }
                    WebResourceResponse response = new WebResourceResponse("audio", "utf-8", audio);
                    response.setResponseHeaders(headList);
                    if (audio == null) {
                        response.setStatusCodeAndReasonPhrase(404, "Loading Failed");
                    }
                    return response;
                }
                return null;
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            XLog.d("TEST", "shouldOverrideUrlLoading  " + url);
            // An empty URL returns false, leaving navigation to the WebView.
            if (TextUtils.isEmpty(url)) return false;
            // 只在本页所在的站点（协议和主机相同）里跳转，站外的网址不在带 AppJS 的 WebView 里打开
            if ((url.startsWith("http") || url.startsWith("https")) && WebviewHackUtils.sameSite(url, mCtrlUri)) return super.shouldOverrideUrlLoading(view, url);
            return true;

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            XLog.d("TEST", "onReceivedSslError:" + error.getUrl() + ">>>" + error.toString());
            // The default WebViewClient cancels the request, so pages with certificate errors do
            // not load; only a log line is added.
            super.onReceivedSslError(view, handler, error);
        }


    }


    /**
     * With several items the chooser returns ClipData; a single result comes as the data string.
     * When both are present the data string replaces the ClipData list. A cancelled or empty
     * result sends null, which the WebView takes as no file chosen.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILECHOOSER_RESULTCODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is cleared after answering, since the WebView accepts only one answer per
        // chooser.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Starts a chooser for any file type under SELF_FILECHOOSER_RESULTCODE; when no activity can
     * handle it, a short toast is shown instead.
     */
    public void showFileChooser() {
        XApp.runMode = 1;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "ChooseFile"), SELF_FILECHOOSER_RESULTCODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(XApp.self(), "NOFileChooser", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Methods marked with JavascriptInterface are callable from the page. They run off the main
     * thread, so work touching the WebView is posted to mainHandler, and work needing the activity
     * goes through XApp events.
     */
    public class JavaScriptObject {
        Context mContext;

        public JavaScriptObject(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void ssid(final String cb) {
            // The callback name travels in the event; handleUIEvent reads the SSID and calls it.
            XApp.sendEvent(EventDispatcherEnum.GET_SSID, cb);
        }

        @JavascriptInterface
        public void bleAgent(String _data) {
            if (!bleInService) return;
            // An empty decoded payload is dropped without sending.
            byte[] target = Base64.decode(_data);
            if (target.length == 0) return;
            bles.sendDdpData(target);
        }

        @JavascriptInterface
        public void bleAgentBuff(int type, String _data) {
            if (!bleInService) return;
            byte[] target = null;
            if (_data != null && _data.length() > 0)
                target = Base64.decode(_data);
            if (target == null) return;
            bles.sendBinData(target, type);
        }
        @JavascriptInterface
        public void bleUpload(String _data){
            if (!bleInService) return;
            byte[] target = null;
            if (_data != null && _data.length() > 0)
                target = Base64.decode(_data);
            if (target == null) return;
            bles.sendUploadData(target);
        }


        @JavascriptInterface
        public void getDeviceInfo(String bleId) {
            if (!bleInService) return;
            XLog.d(tag, "getDeviceInfo");
            // The notify bytes are fed to ble_recv, so the page gets them through its usual
            // bleRecv handler.
            byte[] msg = bles.getDeviceInfoNotify(bleId);
            if (msg == null) return;
            ble_recv(msg);
        }

        @JavascriptInterface
        public void udpAgent(String ip, final int port, String _data) {
            // Sent as a UDP_SEND event; replies come back through UDP_RECV as udpRecv calls.
            byte[] target = Base64.decode(_data);
            if (target.length == 0) return;
            XApp.sendEvent(EventDispatcherEnum.UDP_SEND, new SendMessage(ip, port, target));
        }

        @JavascriptInterface
        public void udpstart() {
        }

        @JavascriptInterface
        public void airKiss() {
            ((Activity) mContext).finish();
            XApp.sendEvent(EventDispatcherEnum.UI_START_AIRKISS);
        }

        @JavascriptInterface
        public void checkBleReady() {
            // ble_ready is called only when there is a current device; otherwise the page gets no
            // answer.
            if (!bleInService) return;
            String bleId = bles.getCurrentDeviceId();
            if (bleId != null) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        String msg = String.format("ble_ready(%s)", org.json.JSONObject.quote(bleId));
                        webView.evaluateJavascript(msg, null);
                    }
                });

            }
        }

        @JavascriptInterface
        public void connectToDevice(String devId) {
            if (!bleInService) return;
            bles.connectTo(devId);
        }

        @JavascriptInterface
        public void startscan(String devId) {
            if (!bleInService) return;
            bles.startForceScan(devId);
        }

        @JavascriptInterface
        public void closeWebView() {
        }
        @JavascriptInterface
        public void bleDisconnect(String bleId){
            if (!bleInService) return;
            bles.disConnect(bleId);
        }

        @JavascriptInterface
        public void resetBleService(){
        }
        @JavascriptInterface
        public void log(String message, String param1, String param2){
            if (param1 != null){
                message = message + " " + param1;
            }
            if (param2 != null){
                message += (" " + param2);
            }
            XLog.d(">>>" + message);

        }
        @JavascriptInterface
        public String getConnBle(){
            // Unlike most bridge methods this does not check bleInService; it returns "" when no
            // device is current.
            String bleId = bles.getCurrentDeviceId();
            if (bleId != null){
                return bleId;
            }
            return "";
        }
        @JavascriptInterface
        public void setMusicModeId(int modeId){
            // The mode goes to both the media service and the recorder, so player and microphone
            // output use the same display mode.
            MediaService.setMusicShowMode(modeId);
            recorder.setMusicShowMode(modeId);
        }
        @JavascriptInterface
        public void musicStart(String uri, int fftSize, int showMode){
            // fftSize and showMode travel in the event's two integer arguments, with the URI as
            // its object.
            XApp.sendEvent(EventDispatcherEnum.MUSIC_START, fftSize, showMode, uri);
        }
        @JavascriptInterface
        public String musicLocalList(){
            localSongs = MusicSearch.getMusicData(mContext);
            JSONArray ll = new JSONArray();
            if (localSongs != null && localSongs.size() > 0){
                int idx = 0;
                for (Song s : localSongs){
                    JSONObject sone = new JSONObject();
                    sone.put("idx", idx ++);
                    sone.put("name", s.song);
                    sone.put("uri", s.path);
                    sone.put("singer", s.singer);
                    sone.put("duration", s.duration);
                    ll.add(sone);
                }
            }
            return ll.toJSONString();
        }

        @JavascriptInterface
        public void musicPause(){
            XApp.sendEvent(EventDispatcherEnum.MUSIC_PAUSE);
        }
        @JavascriptInterface
        public void musicPlay(){
            XApp.sendEvent(EventDispatcherEnum.MUSIC_PLAY);
        }
        @JavascriptInterface
        public void musicStop(){
            XApp.sendEvent(EventDispatcherEnum.MUSIC_STOP);
        }
        @JavascriptInterface
        public int musicCurrentPos(){
            return MediaService.getPlayPosition();
        }
        @JavascriptInterface
        public String bleList(){
            // Devices not seen within the last 15 seconds are skipped, along with null entries.
            // showTime is the last-seen time as HH:mm:ss, and connect is true for the current
            // device.
            List<MyBTDevice> devList = bles.getDeviceList();
            long onlineSince = System.currentTimeMillis() - 15*1000;
            String _devId = bles.getCurrentDeviceId();
            JSONArray jLst = new JSONArray();
            for (MyBTDevice di : devList) {
                if (di == null || di.lastOnlineTime < onlineSince) continue;
                JSONObject one = new JSONObject();
                one.put("name", di.db.name);
                one.put("devId", di.sn);
                one.put("mac", di.db.mac);
                one.put("showTime", new SimpleDateFormat("HH:mm:ss").format(new Date(di.lastOnlineTime)));
                one.put("width" , di.mfd.width);
                one.put("height", di.mfd.height);
                one.put("connect", di.sn.equals(_devId));
                // A runMode above zero makes the device a leader or follower according to
                // runAsLeader; zero or less is "normal".
                if (di.db.runMode > 0){
                    if (di.db.runAsLeader){
                        one.put("role", "leader");
                    }else {
                        one.put("role", "follower");
                    }
                }else{
                    one.put("role", "normal");
                }
                one.put("rssi", di.db.rssi);
                jLst.add(one);

            }
            return jLst.toJSONString();
        }
        @JavascriptInterface
        public void musicSetMute(boolean mute){
            // arg1 carries the mute state: 1 mutes and 2 unmutes.
            if (mute){
                XApp.sendEvent(EventDispatcherEnum.MUSIC_MUTE, 1, 0, null);
            }else {
                XApp.sendEvent(EventDispatcherEnum.MUSIC_MUTE, 2, 0, null);
            }
        }
        @JavascriptInterface
        public void musicSetPos(int pos){
            XApp.sendEvent(EventDispatcherEnum.MUSIC_SEEK, pos, 0, null);
        }
        @JavascriptInterface
        public void startShake(){
            // Only toggles the flag that onSensorChanged reads; the sensor listener itself stays
            // registered while the activity is in the foreground.
            shake_checking = true;
        }
        @JavascriptInterface
        public void stopShake(){
            shake_checking = false;
        }
        @JavascriptInterface
        public void startCamera(String cb) {
            // Goes through an event so startCamera runs in handleUIEvent, where the callback name
            // is kept for the photo URI.
            XApp.sendEvent(EventDispatcherEnum.START_CAMERA, cb);
        }

        @JavascriptInterface
        public void startAlbum(String cb) {
            XApp.sendEvent(EventDispatcherEnum.START_ALBUM, cb);
        }
        @JavascriptInterface
        public void startMicrophone() {
            // Music playback is stopped before recording starts, so the two do not run together.
            XApp.sendEvent(EventDispatcherEnum.MUSIC_STOP);
            recorder.startRecord();
        }
        @JavascriptInterface
        public void stopMicrophone() {
            recorder.stopRecord();
        }
        @JavascriptInterface
        public void clearCache() {
            // Both caches are cleared on the main thread, since WebView.clearCache must run there.
            mainHandler.post(new Runnable() {
                public void run() {
                    webView.clearCache(true);
                FileCache.clearCache();
                }
            });
        }
        @JavascriptInterface
        public  String checkCached(){
            return  FileCache.checkCached();
        }

        @JavascriptInterface
        public void  openUrl(String _uri ){
            Uri uri = Uri.parse(_uri );
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);

            // When some app can handle the URI the user gets a chooser; otherwise a direct start
            // is tried, and its ActivityNotFoundException is printed.
            if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, ""));
            } else {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace(); // 没有能打开这个网址的应用
                }
            }
        }
    }

    public interface WebChromeClientListener {
        Activity getActivity();

        void onProgressChanged(WebView view, int newProgress);

        void onReceivedTitle(WebView view, String title);
    }

}
