/*
 * Builds a message dialog as a FrameLayout that fills an Activity. It picks one of four layouts
 * from the title and negative text, or takes a given layout, then fills title, content and button
 * text from a DialogInfo. Clicks on the confirm or cancel view run the matching listener from the
 * info, optionally finish the host Activity, and 20 ms later broadcast a positive or negative
 * popup event carrying popType.
 */
package com.evteza.lights.component.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evteza.libs.XApp;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.utils.HandlerUtils;
import com.evteza.lights.R;

import java.io.Serializable;

public class XinDialog extends FrameLayout implements View.OnClickListener {
    /**
     * Settings read once by initView for texts, and again on each click for listeners, close flags
     * and popType.
     */
    public static class DialogInfo implements Serializable {
        public String title;
        public String content;
        public String positive;
        public String neutral;
        public String negative;
        public OnPositiveButtonClickListener onPositiveButtonClickListener;
        public OnNegativeButtonClickListener onNegativeButtonClickListener;
        public String positive_action;
        public String negative_action;
        public Object data;
        public Serializable serializableData;
        public boolean isPClickClose = true; // 点击确定是否关闭dialog
        public boolean isNClickClose = true; // 点击取消是否关闭dialog
        public boolean isCloseOnBack = false; // 是否在点击返回键时关闭dialog
        public boolean isCloseOnTouchOutside = false; // 是否在点击dialog之外时关闭dialog
        /**
         * Sent unchanged as the payload of both popup click events.
         */
        public int popType = 0;
    }
    protected DialogInfo info;
    protected TextView tv_title;
    protected TextView tv_content;
    protected TextView btn_positive;
    protected TextView btn_negative;

    public XinDialog(Context context) {
        super(context);
    }

    public XinDialog(Context context, DialogInfo info) {
        super(context);
        this.info = info;
        // With no info nothing is inflated and initView is skipped, leaving every view field null;
        // the setters below then do nothing.
        if (this.info == null) {
            return;
        }
        // Layout choice: an empty title and empty negative give dialog_no_title_one_btn; title
        // "Tip" with negative "Cancel" gives dialog_contains_title_two_btn. A null string counts
        // as empty.
        if (TextUtils.isEmpty(info.title)) {
            if (TextUtils.isEmpty(info.negative)) {
                View.inflate(getContext(), R.layout.dialog_no_title_one_btn, this);
            } else {
                View.inflate(getContext(), R.layout.dialog_no_title_two_btn, this);
            }
        } else {
            if (TextUtils.isEmpty(info.negative)) {
                View.inflate(getContext(), R.layout.dialog_contains_title_one_btn, this);
            } else {
                View.inflate(getContext(), R.layout.dialog_contains_title_two_btn, this);
            }
        }
        initView();
    }

    public XinDialog(Context context, int layout_id, DialogInfo info) {
        super(context);
        this.info = info;
        if (this.info == null) {
            return;
        }
        View.inflate(getContext(), layout_id, this);
        initView();
    }

    /**
     * Each view is looked up by id and skipped when absent, so a layout without a title, content
     * or cancel view still works; info is assumed non-null, as both callers return early
     * otherwise.
     */
    private void initView() {
        tv_title = findViewById(R.id.title);
        if (null != tv_title) {
            if (info != null && info.title != null) {
                // Newlines become <br> before HTML parsing, since Html.fromHtml treats raw
                // newlines as spaces; "A\nB" shows on two lines.
                String origin = info.title.replace("\n", "<br>");
                tv_title.setText(Html.fromHtml(origin));
            }
        }

        tv_content = findViewById(R.id.content);
        if (null != tv_content) {
            if (info != null && info.content != null) {
                String str = info.content.replace("\n", "<br>");
                tv_content.setText(Html.fromHtml(str));
            }
        }

        btn_positive = findViewById(R.id.ensure);
        if (null != btn_positive) {
            // An empty or null label keeps whatever text the layout defines.
            if (!TextUtils.isEmpty(info.positive)) {
                btn_positive.setText(info.positive);
            }
            btn_positive.setOnClickListener(this);
        }

        btn_negative = findViewById(R.id.cancel);
        if (null != btn_negative) {
            if (!TextUtils.isEmpty(info.negative)) {
                btn_negative.setText(info.negative);
            }
            btn_negative.setOnClickListener(this);
        }
    }

    public void setContentTextSize(int unit, float size){
        if(tv_content != null){
            tv_content.setTextSize(unit, size);
        }
    }

    /**
     * Right refers to the positive (ensure) view, left to the negative (cancel) one.
     */
    public void setRightTextColor(int color) {
        if (btn_positive != null) {
            btn_positive.setTextColor(color);
        }
    }

    public void setLeftTextColor(int color) {
        if (btn_negative != null) {
            btn_negative.setTextColor(color);
        }
    }

    @Override
    public void onClick(View v) {
        if (info == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.cancel:
                if (info.onNegativeButtonClickListener != null) {
                    info.onNegativeButtonClickListener.onNegativeButtonClick();
                }
                // Finish only applies when the dialog sits in an Activity context; with
                // isNClickClose false the host stays open and only the listener and event run.
                if (info.isNClickClose && getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
                // The event is posted 20 ms later on the shared handler rather than sent inline,
                // so it goes out after this click, the listener and any finish call have returned;
                // info is read when the runnable runs.
                HandlerUtils.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        XApp.sendEvent(EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK, info.popType);
                    }
                }, 20);
                break;
            case R.id.ensure:
                if (info.onPositiveButtonClickListener != null) {
                    info.onPositiveButtonClickListener.onPositiveButtonClick();
                }
                if (info.isPClickClose && getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
                HandlerUtils.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        XApp.sendEvent(EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK, info.popType);
                    }
                }, 20);
                break;
        }
    }

    /**
     * Set through DialogInfo; called before the host Activity is finished.
     */
    public interface OnPositiveButtonClickListener {
        void onPositiveButtonClick();
    }

    public interface OnNegativeButtonClickListener {
        void onNegativeButtonClick();
    }
}
