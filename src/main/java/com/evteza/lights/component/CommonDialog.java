/*
 * Shows a modal prompt whose layout depends on which texts are set. DialogInfo carries the texts
 * and the click listener into the constructor, and onCreate inflates one of four layouts and fills
 * it. Title and content are rendered as HTML, and either button calls the matching listener method
 * and then cancels the dialog. The view fields stay null until onCreate has run, so the text-size
 * and colour setters only take effect after the dialog is shown.
 */
package com.evteza.lights.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evteza.lights.R;

import java.io.Serializable;

/**
 * 通用弹窗
 *
 */
public class CommonDialog extends Dialog implements View.OnClickListener {

    //左右按钮文字颜色
    protected TextView tv_title;
    protected TextView tv_content;
    protected TextView btn_positive;
    protected TextView btn_negative;
    Context context;
    OnCommonDialogListener listener = null;

    DialogInfo info;

    /**
     * Shows an empty dialog with one button.
     */
    public CommonDialog(Context context) {
        super(context);
        // All DialogInfo texts are null here, so onCreate picks the no-title, one-button layout,
        // and with no listener a click only cancels.
        this.info = new DialogInfo();
    }

    /**
     * info must not be null, because its listener is read at once and its texts are read in
     * onCreate.
     */
    public CommonDialog(Context context, DialogInfo info) {
        super(context);

        this.info = info;

        // The listener is copied now, so assigning info.listener after construction has no effect
        // on clicks.
        this.listener = info.listener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The choice is made on emptiness, not null. Title "Hi" with negative "" gives the titled
        // one-button layout, and title null with negative "No" gives the untitled two-button
        // layout.
        if (TextUtils.isEmpty(info.title)) {
            if (TextUtils.isEmpty(info.negative)) {
                setContentView(View.inflate(getContext(), R.layout.dialog_no_title_one_btn, null));
            } else {
                setContentView(View.inflate(getContext(), R.layout.dialog_no_title_two_btn, null));
            }
        } else {
            if (TextUtils.isEmpty(info.negative)) {
                setContentView(View.inflate(getContext(), R.layout.dialog_contains_title_one_btn, null));
            } else {
                setContentView(View.inflate(getContext(), R.layout.dialog_contains_title_two_btn, null));
            }
        }

        // initialView must follow setContentView, since findViewById searches the layout just
        // inflated.
        initialView();
        initListener();

    }

    private void initialView() {
        tv_title = (TextView) findViewById(R.id.title);
        // findViewById returns null when the inflated layout has no view with this id, and then
        // the title is skipped.
        if (tv_title != null) {
            if (info != null && info.title != null) {
                // Html.fromHtml treats a newline as plain whitespace, so each "\n" is turned into
                // a break first; "a\nb" shows on two lines.
                String title = info.title.replace("\n", "<br>");
                tv_title.setText(Html.fromHtml(title));
            }
        }

        tv_content = (TextView) findViewById(R.id.content);
        if (tv_content != null) {
            if (info != null && info.content != null) {
                String content = info.content.replace("\n", "<br>");
                tv_content.setText(Html.fromHtml(content));
            }
        }

        btn_positive = (TextView) findViewById(R.id.ensure);
        if (btn_positive != null) {
            // An empty positive text keeps whatever text the layout gives the button.
            if (!TextUtils.isEmpty(info.positive)) {
                btn_positive.setText(info.positive);
            }
            btn_positive.setOnClickListener(this);
        }

        btn_negative = (TextView) findViewById(R.id.cancel);
        if (btn_negative != null) {
            if (!TextUtils.isEmpty(info.negative)) {
                btn_negative.setText(info.negative);
            }
            btn_negative.setOnClickListener(this);
        }
    }

    /**
     * This does nothing before onCreate, while tv_content is still null.
     */
    public void setContentTextSize(int unit, float size) {
        if (null != tv_content) {
            tv_content.setTextSize(unit, size);
        }
    }

    //设置左右按钮文字颜色
    public void setRightTextColor(int color) {
        if (null != btn_positive) {
            btn_positive.setTextColor(color);
        }
    }

    /**
     * "Left" is the negative (cancel) button and "right" the positive one. Both setters are no-ops
     * before onCreate.
     */
    public void setLeftTextColor(int color) {
        if (null != btn_negative) {
            btn_negative.setTextColor(color);
        }
    }

    @Override
    public void onClick(View v) {
        // The listener runs before cancel(), so it is called while the dialog is still showing.
        switch (v.getId()) {
            case R.id.ensure: {
                if (listener != null) {
                    listener.onPositiveClick();
                }
                cancel();
                break;
            }
            case R.id.cancel: {
                if (listener != null) {
                    listener.onNegativeClick();
                }
                cancel();
                break;
            }
        }
    }

    private void initListener() {
    }

    public interface OnCommonDialogListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    /**
     * Of these fields, CommonDialog reads title, content, positive, negative and listener; the
     * rest are carried for callers.
     */
    public static class DialogInfo {

        public String title;

        public String content;

        public String positive;

        public String negative;

        public String neutral;

        public String spec = "";

        public boolean isPClickClose = true;

        public boolean isNClickClose = true;

        public boolean isCloseOnBack = true;

        public boolean isCloseOnTouchOutside = true;

        public int popType = 0;

        public OnCommonDialogListener listener;

        public String positive_action;

        public String negative_action;

        public Object data;
        //可序列化对象对象,用户传递自己的类型
        public Serializable serializableData;


        public DialogInfo() {
        }

    }
}
