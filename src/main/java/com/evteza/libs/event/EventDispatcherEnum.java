/*
 * Flat table of int event ids, grouped by comment into numeric bands: UI events near 10000 to
 * 20000, dispatcher events from 11000, a cache band at 30000 to 40000, plus dialog, BLE, music and
 * AirKiss ids. Values within a group are not in declaration order, so a new id has to be checked
 * against every constant in the class before use.
 */
package com.evteza.libs.event;

/**
 * UI 事件消息id枚举 定义在此类文件中
 */
public class EventDispatcherEnum {
    //UI事件范围:10000~20000
    public static final int UI_EVENT_BEGIN = 10000;// 起始标志
    /**
     * BEGIN and END are only markers; nothing here enforces them, and the 11000 band also lies
     * inside these UI bounds.
     */
    public static final int UI_EVENT_END = 20000;// 结束标志
    public static final int UI_EVENT_SYSTEM_ERROR = 10260;// 系统错误
    public static final int UI_EVENT_NETWORK_ERROR = 10261;// 网络错误
    /**
     * Foreground and background use 10101 and 10102 here; the 11009 and 11010 pair further down
     * are different values, so a listener for one pair never sees the other.
     */
    public static final int UI_EVENT_APP_GOFRONT = 10101;// 自身应用切换至前台
    public static final int UI_EVENT_APP_GOBACKGROUND = 10102;// 自身应用切换至后台
    public static final int UI_EVENT_LOGIN = 10119;
    /**
     * Each permission takes four consecutive ids in the order granted, denied, none,
     * should-show-rationale: camera 10500 to 10503, call 10504 to 10507, contacts 10508 to 10511,
     * storage 10512 to 10515, coarse location 10516 to 10519.
     */
    public static final int UI_EVENT_CAMERA_PERMISSION_GRANTED = 10500;// 相机权限通过
    public static final int UI_EVENT_CAMERA_PERMISSION_DENIED = 10501;//  相机权限拒绝
    public static final int UI_EVENT_CAMERA_PERMISSION_NONE = 10502;// 相机权限不需要
    public static final int UI_EVENT_CAMERA_PERMISSION_SHOULD_SHOW_RATIONALE = 10503;// 相机权限询问
    public static final int UI_EVENT_CALL_PERMISSION_GRANTED = 10504;// 通话权限通过
    public static final int UI_EVENT_CALL_PERMISSION_DENIED = 10505;// 通话权限拒绝
    public static final int UI_EVENT_CALL_PERMISSION_NONE = 10506;// 通话权限不需要
    public static final int UI_EVENT_CALL_PERMISSION_SHOULD_SHOW_RATIONALE = 10507;// 通话权限询问
    public static final int UI_EVENT_READ_CONTACT_PERMISSION_GRANTED = 10508;// 读联系人权限通过
    public static final int UI_EVENT_READ_CONTACT_PERMISSION_DENIED = 10509;// 读联系人权限拒绝
    public static final int UI_EVENT_READ_CONTACT_PERMISSION_NONE = 10510;// 读联系人权限不需要
    public static final int UI_EVENT_READ_CONTACT_PERMISSION_SHOULD_SHOW_RATIONALE = 10511;// 读联系人权限询问
    public static final int UI_EVENT_READ_EXTERNAL_STORAGE_PERMISSION_GRANTED = 10512;// 外部读权限通过
    public static final int UI_EVENT_READ_EXTERNAL_STORAGE_PERMISSION_DENIED = 10513;// 外部读权限拒绝
    public static final int UI_EVENT_READ_EXTERNAL_STORAGE_PERMISSION_NONE = 10514;// 外部读权限不需要
    public static final int UI_EVENT_READ_EXTERNAL_STORAGE_PERMISSION_SHOULD_SHOW_RATIONALE = 10515;// 外部读权限询问
    public static final int UI_EVENT_ACCESS_COARSE_LOCATION_PERMISSION_GRANTED = 10516;// 广域定位权限通过
    public static final int UI_EVENT_ACCESS_COARSE_LOCATION_PERMISSION_DENIED = 10517;// 广域定位权限拒绝
    public static final int UI_EVENT_ACCESS_COARSE_LOCATION_PERMISSION_NONE = 10518;// 广域定位权限不需要
    public static final int UI_EVENT_ACCESS_COARSE_LOCATION_PERMISSION_SHOULD_SHOW_RATIONALE = 10519;// 广域定位权限询问
    /**
     * SMS send has only granted and denied, 10520 and 10521, with no none or rationale ids.
     */
    public static final int UI_EVENT_SMS_SEND_PERMISSION_GRANTED = 10520;// 发送短信权限通过
    public static final int UI_EVENT_SMS_SEND_PERMISSION_DENIED = 10521;// 发送短信权限拒绝
    public static final int UI_EVENT_SELFUPDATE_UPDATE = 10110;// 自升级收到
    public static final int UI_EVENT_IMAGE_FILE_WRITE_COMPLETE = 10456;// 写图片文件到本地成功的通知
    public static final int UI_EVENT_ACTIVITIES_GET_FAILED = 10442;// 活动列表获取失败
    public static final int UI_EVENT_DISCOVERY_GET_SUCCEED = 10441;// 发现列表获取成功

    //eventdispatcher消息:11000~12000
    public static final int E131_DEV_ONLINE = 11001;//设备上线
    public static final int E131_DEV_OFFLINE = 11002;//设备下线
    public static final int UI_START_MUSIC = 11003;//开始播放音乐
    public static final int UI_START_AIRKISS = 11004;//开始airkiss
    public static final int UI_MAIN_RESTART = 11005;//重新进主页 重设配网状态
    public static final int UI_DOODING = 11006;// 涂鸦 更新灯色剩余配网次数
    public static final int REC_DATA = 11006;//接受到灯组消息
    public static final int E131_DEV_APLIST = 11008;//获取到配网路由列表
    public static final int UI_EVENT_APSCAN = 11011;// 启动APSCAN
    public static final int UI_EVENT_BACKGROUND = 11010;//切换到后台
    public static final int UI_EVENT_FORGROUND = 11009;//切换到前台
    public static final int UI_START_APLIST = 11007;//开始apconfig
    public static final int UI_GO_BACK = 11018;//退回上一级界面


    //设备云相关消息ID
    public static final int UDP_SYNC = 11026;// UDP重新配置后重连
    public static final int DEVICE_ONLINE = 11027;// 设备上线
    public static final int DEVICE_UPDATE = 11028;// 设备更新
    public static final int DEVICE_OFFLINE = 11029;// 设备下线
    public static final int UDP_RECV = 11030;//UDP收包
    public static final int UDP_SEND = 11031;// UDP发包
    public static final int DEVICE_NETPOOR = 11032;// udp网络不通
    public static final int HOME = 11033;// 返回首页
    public static final int SERVICE_DP_NOTIFY = 11035;// 竞品状态分发通知
    public static final int GET_LASTAP = 11034;// 获取SSID[服务获取当前连接的wifi]


    /**
     * BLE service lifecycle ids, spread between 11043 and 11078 rather than contiguous.
     */
    public static final int BLE_START_SCAN = 11043;// 启动服务后执行的BLE扫描
    public static final int BLE_STOP_SCAN = 11056;// 扫描结束
    public static final int BLE_CHECK_STATE = 11062;// 检查BLE状态
    public static final int BLE_SERVICE_STOP = 11078;// 服务停止

    /**
     * AP Wi-Fi and web page open and close ids fill 11023 to 11025, just below the device cloud
     * band.
     */
    public static final int UI_AP_WIFI = 11023;
    public static final int UI_WEB = 11024;// 打开DEMO界面WebPager
    public static final int CLOSE_WEB = 11025;


    // 音乐模块消息
    public static final int MUSIC_FFT = 11081;
    public static final int MUSIC_SEEK = 11076;
    public static final int MUSIC_DATA = 11050;
    public static final int MUSIC_PLAY = 11064;  // 播放命令
    public static final int MUSIC_START = 11065; // 播放中指令
    public static final int MUSIC_PAUSE = 11066; // 暂停音乐
    public static final int MUSIC_STOP = 11067;  // 结束音乐
    public static final int MUSIC_INFO = 11068;  // 音乐相关信息
    public static final int MUSIC_ONEND = 11069; // 音乐播放结束
    public static final int MUSIC_ONSTART = 11070; // 执行音乐开始播放命令
    public static final int MUSIC_FILE_READY = 11071; // 执行音乐文件处理好准备发送
    public static final int MUSIC_MUTE  = 11075; // 静音处理

    /**
     * Privacy agree and refuse take 11060 and 11061, version check success and failure take 11058
     * and 11059.
     */
    public static final int PRIVACY_AGREE = 11060;//同意隐私协议
    public static final int PRIVACY_REFUSE = 11061;//拒绝隐私协议
    public static final int UI_VERSION_CHECKED = 11058;//sdk检测到版本更新
    public static final int UI_VERSION_CHECKED_FAIL = 11059;//sdk版本检测失败




    /**
     * GET_SSID 11047 is a separate id from GET_LASTAP 11034 above.
     */
    public static final int GET_SSID = 11047; //获取SSID

    public static final int GET_REMOTE_FILE = 11051; // 从服务器获取本地音乐


    /**
     * SEND_BUFFER, camera, album and local music list ids take 11072 and 11077 to 11080.
     */
    public static final int SEND_BUFFER = 11072; // 发送BUFFER（大杀器）
    public static final int START_CAMERA = 11079; // 打开相机
    public static final int START_ALBUM = 11080; // 打开相册
    public static final int MUSIC_LOCAL_FILE = 11077;//传递本地音乐列表到I50

    /**
     * The cache band 30000 to 40000 lies outside both the UI and dispatcher bands.
     */
    public static final int CACHE_EVENT_START = 30000; //缓存模块事件起始点
    public static final int CACHE_EVENT_END = 40000;   //缓存模块结束点
    //缓存更新消息
    public static final int UI_EVENT_CACHE_UPDATE = 19998; //缓存更新
    public static final int UI_EVENT_IMAGE_CACHED = 11082;  //图片下载完成事件

    //Dialog事件
    public static final int UI_EVENT_PROGRESS_FINISH = 19906; //下拉框事件相关 popup click id
    public static final int UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK = 19900; //下拉框事件相关 popup click id
    public static final int UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK = 19901; //下拉框事件相关 popup click id
    public static final int UI_EVENT_POPUP_NEUTRAL_BUTTON_CLICK = 19902; //下拉框事件相关 popup click id
    public static final int UI_EVENT_POPUP_LIST_ITEM_CLICK = 19903; //下拉框事件相关 popup click id
    public static final int UI_EVENT_POPUP_BACK_PRESS = 19904; //下拉框事件相关 popup click id
    public static final int UI_EVENT_POPUP_OUTSIDE_CLICK = 19905; //下拉框事件相关 popup click id

    //BLE事件
    public static final int BLE_BUFF_SEND = 11046;
    public static final int BLE_OFFLINE = 11045;
    public static final int BLE_IDLE = 11057;
    public static final int BLE_SYNC = 11044;
    public static final int BLE_CONNECT = 11041;// ble连接
    public static final int BLE_RECV = 11039;
    public static final int BLE_SEND = 11040;
    public static final int BLE_DEVICE_ONLINE = 11037;
    public static final int BLE_DEVICE_OFFLINE = 11038;
    public static final int BLE_DISCONN = 11049;
    public static final int BLE_ENABLED = 11055;
    public static final int BLE_READY =11053;
    public static final int PLAY_LOCAL_MUSIC = 11048;

    /**
     * AirKiss results error, timeout, success and cancel take 10200 to 10203, inside the UI bounds
     * rather than next to UI_START_AIRKISS 11004.
     */
    public static final int AIRKISS_ERROR = 10200;
    public static final int AIRKISS_TIMEOUT = 10201;
    public static final int AIRKISS_SUCCESS = 10202;
    public static final int AIRKISS_CANCEL = 10203;

    /**
     * BLE stop and start are 11073 and 11074, with BLE_LIST 11063 apart from them.
     */
    public static final int BLE_STOP = 11073;
    public static final int BLE_START = 11074;
    public static final int BLE_LIST = 11063; // 发送列表信息

    //实景主题
    //震撼
    public static final int AUTO_COLOR = 11020;
    public static final int UI_AP_OFFLINE = 11021;//ap离线
    public static final int UI_AP_DEVICE = 11022; //ap离线切换设备云
    public static final int SHOW_CTRL = 11017;//显示控制栏
    public static final int SHOW_H5 = 11016;//显示H5页面
    public static final int RESP_MY_LIGHTS = 11015;//收到获取自己分享的响应
    public static final int REQ_MY_LIGHTS = 11014;//请求自己的列表
    public static final int REQ_LOCAL_DEVICE = 11012;//主页面请求获取I50IP列表
    public static final int RESP_LOCAL_DEVICE = 11013;//控制页面回复I50IP列表给主页面
    public static final int SET_TITLE = 11019;//设置显示标题
}
