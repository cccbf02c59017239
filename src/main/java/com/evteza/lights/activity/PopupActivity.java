/*
 * Activity that fills the window with a tinted overlay holding one dialog view, chosen from a
 * serialized DialogInfo in the launching Intent. handleIntent runs from both onCreate and
 * onNewIntent. It resets the layout, records which buttons exist and the close rules, builds a
 * view through SimpleDialogViewBuild or ProgressDialogViewBuild, and hands it to showView. onStart
 * and onStop add and remove this activity on XApp's event controller for back and outside-click
 * events, and for the button and list events that the has* flags enable. Those flags must
 * therefore already be set when onStart runs. While alive, the activity is also registered with
 * XApp.setTabActivity.
 */
package com.evteza.lights.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.evteza.libs.XApp;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.utils.ToastUtil;
import com.evteza.libs.utils.ViewUtils;
import com.evteza.lights.R;
import com.evteza.lights.component.dialog.AgreementDialog;
import com.evteza.lights.component.dialog.BrowserDialog;
import com.evteza.lights.component.dialog.LanguageDialog;
import com.evteza.lights.component.dialog.XinDialog;
import com.evteza.lights.component.dialog.XinProgressDialog;

public class PopupActivity extends Activity implements View.OnClickListener, UIEventListener {

    private RelativeLayout mRootView;
    /**
     * Comes from the DialogInfo's popType, or otherwise from the POP_TYPE extra with
     * POP_SIMPLE_ALERT as default. It decides which view is built and how the back key behaves.
     */
    private int mPopType = 0;
    private Object dialogData;
    private String action = null;

    /**
     * Set only in handleIntent. Read by onStart and onStop to decide which button events to listen
     * for.
     */
    private boolean hasPositiveBtn = false;
    private boolean hasNegativeBtn = false;
    private boolean hasNeutralBtn = false;
    private boolean hasListItem = false;
    /**
     * Read by onKeyDown to decide whether back closes the popup.
     */
    private boolean isCloseOnBack = false;
    private boolean isCloseOnTouchOutside = false;

    public static final String POP_DATA = "pop_data";
    public static final String POP_TYPE = "pop_type";
    /**
     * Base for getAutoType, so generated types start at 100001, above the fixed values 0 to 23.
     */
    public static final int POP_TYPE_MAX = 100000;

    public final static int POP_SIMPLE_ALERT = 0;
    public static final int POP_ACTION_DIALOG = POP_SIMPLE_ALERT + 1;
    public static final int POP_VERSION_UPDATE = POP_SIMPLE_ALERT + 2;
    public static final int POP_LOGOUT = POP_SIMPLE_ALERT + 3;

    public static final int POP_PAY_PASSWORD_ERROR = POP_SIMPLE_ALERT + 7;
    public static final int POP_PAY_PERMISSION_GUIDE = POP_SIMPLE_ALERT + 8;


    public static final int POP_LOGIN = POP_SIMPLE_ALERT + 19;

    public static final int POP_AIRKISS = POP_SIMPLE_ALERT + 20;

    //选择语言
    public static final int POP_LANGUAGE = POP_SIMPLE_ALERT + 21;

    public static final int POP_BROWSER = POP_SIMPLE_ALERT + 22;

    public static final int POP_AGREEMENT = POP_SIMPLE_ALERT + 23;

    /**
     * Valued 15, between the other offsets, though declared after 23. Every popType value must
     * stay distinct, because the switch and the back-key test compare against them.
     */
    public static final int POP_AD = POP_SIMPLE_ALERT + 15;
    public static final String KEY_AD_LAST_SHOW_URL = "last_show_ad";

    /**
     * Static, so the counter is shared by every instance for the life of the process.
     */
    private static int mAutoType = POP_TYPE_MAX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        ToastUtil.dismissToast();
        // Paired with setTabActivity(null) in onDestroy.
        XApp.setTabActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with XApp's language settings before anything reads resources, so
        // strings resolve in the chosen language.
        super.attachBaseContext(XApp.self().updateLanguage(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repaints the translucent background color on every start. mRootView is already set,
        // because handleIntent runs in onCreate.
        setTranslucent(false);
        // Back and outside-click listeners are always added. onStop removes the same set, using
        // the flags' values at that time.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_BACK_PRESS, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_OUTSIDE_CLICK, this);
        if (hasPositiveBtn) {
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK, this);
        }
        if (hasNegativeBtn) {
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK, this);
        }
        if (hasNeutralBtn) {
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEUTRAL_BUTTON_CLICK, this);
        }
        if (hasListItem) {
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_LIST_ITEM_CLICK, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_BACK_PRESS,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_OUTSIDE_CLICK, this);
        if (hasPositiveBtn) {
            XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK,this);
        }
        if (hasNegativeBtn) {
            XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK,this);
        }
        if (hasNeutralBtn) {
            XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEUTRAL_BUTTON_CLICK,this);
        }
        if (hasListItem) {
            XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_LIST_ITEM_CLICK, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XApp.setTabActivity(null);
    }

    private void handleIntent(Intent intent) {
        // Every call inflates the layout again, so a new intent replaces the whole content. The
        // window is stretched to fill the screen so the root covers everything behind the dialog.
        setContentView(R.layout.dialog_layout);
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mRootView = (RelativeLayout) findViewById(R.id.dialog_root);
        mRootView.setOnClickListener(this);

        // If the extra is missing or of another type, mPopType falls back to the POP_TYPE extra
        // and nothing is shown. The has* flags then keep their earlier values.
        Object obj = intent.getSerializableExtra(POP_DATA);
        if (obj instanceof XinDialog.DialogInfo) {
            XinDialog.DialogInfo dialogInfo = (XinDialog.DialogInfo) obj;
            // TextUtils.isEmpty is true for null or "", so a button counts only when its label is
            // non-empty.
            hasPositiveBtn = !TextUtils.isEmpty(dialogInfo.positive);
            hasNegativeBtn = !TextUtils.isEmpty(dialogInfo.negative);
            hasNeutralBtn = !TextUtils.isEmpty(dialogInfo.neutral);
            isCloseOnBack = dialogInfo.isCloseOnBack;
            isCloseOnTouchOutside = dialogInfo.isCloseOnTouchOutside;
            mPopType = dialogInfo.popType;
            showView(SimpleDialogViewBuild(dialogInfo));
        } else if (obj instanceof XinProgressDialog.DialogInfo) {
            XinProgressDialog.DialogInfo dialogInfo = (XinProgressDialog.DialogInfo) obj;
            hasPositiveBtn = !TextUtils.isEmpty(dialogInfo.positive);
            hasNegativeBtn = !TextUtils.isEmpty(dialogInfo.negative);
            hasNeutralBtn = !TextUtils.isEmpty(dialogInfo.neutral);
            isCloseOnBack = dialogInfo.isCloseOnBack;
            isCloseOnTouchOutside = dialogInfo.isCloseOnTouchOutside;
            mPopType = dialogInfo.popType;
            showView(ProgressDialogViewBuild(dialogInfo));
        } else {
            mPopType = intent.getIntExtra(POP_TYPE, POP_SIMPLE_ALERT);
        }
    }

    /**
     * Only the language, browser and agreement types build a view. Each also keeps dialogInfo.data
     * in dialogData.
     */
    private XinDialog SimpleDialogViewBuild(XinDialog.DialogInfo dialogInfo) {
        XinDialog simpleDialog = null;
        // Only the language, browser and agreement types build a view; any other popType returns
        // null, and showView then closes the popup.
        switch (mPopType) {
            case POP_LANGUAGE:
                dialogData = dialogInfo.data;
                simpleDialog = new LanguageDialog(this, dialogInfo);
                break;
            case POP_BROWSER:
                dialogData = dialogInfo.data;
                simpleDialog = new BrowserDialog(this, dialogInfo);
                break;
            case POP_AGREEMENT:
                dialogData = dialogInfo.data;
                simpleDialog = new AgreementDialog(this, dialogInfo);
                break;
        }
        return simpleDialog;
    }

    private XinProgressDialog ProgressDialogViewBuild(XinProgressDialog.DialogInfo dialogInfo) {
        // A popType of -1 builds nothing, and showView then closes the popup.
        if (mPopType == -1) {
            return null;
        }
        return new XinProgressDialog(this, dialogInfo);
    }

    @Override
    public boolean setTranslucent(boolean overlay) {
        // false gives the bg_translucent color and true gives full transparency. The argument is
        // returned unchanged.
        if (!overlay) {
            mRootView.setBackgroundColor(ViewUtils.getColor(this,R.color.bg_translucent));
        } else {
            mRootView.setBackgroundColor(Color.TRANSPARENT);
        }
        return overlay;
    }

    public void showView(View view) {
        if (view != null) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Clearing first keeps at most one dialog view in the root.
            mRootView.removeAllViews();
            mRootView.addView(view, params);
        } else {
            // A null view means no dialog could be built for this popType, so the activity closes.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A version-update popup swallows back entirely, with no event and no close.
            if (mPopType == POP_VERSION_UPDATE) {
                return true;
            }
            // When back may close the popup, the event is sent, the activity finishes, and the key
            // still goes to the superclass. Otherwise only the event is sent and the key is
            // consumed, so the popup stays open for a listener to handle.
            if (isCloseOnBack) {
                XApp.sendEvent(EventDispatcherEnum.UI_EVENT_POPUP_BACK_PRESS, mPopType);
                finish();
                return super.onKeyDown(keyCode, event);
            }
            XApp.sendEvent(EventDispatcherEnum.UI_EVENT_POPUP_BACK_PRESS, mPopType);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void handleUIEvent(Message msg) {
    }

    @Override
    public void onClick(View v) {
    }

    public static int getAutoType() {
        // Pre-increment makes the first call return 100001, and each later call returns a new
        // value.
        return ++mAutoType;
    }
}
