/*
 * Shows a progress layout as the content of an Activity and finishes that Activity when a
 * progress-finish UI event arrives while the view is attached. It has no buttons or click
 * handling; its DialogInfo is separate from XinDialog's and is only stored here.
 */
package com.evteza.lights.component.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.evteza.libs.XApp;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.lights.R;

import java.io.Serializable;

public class XinProgressDialog extends FrameLayout implements UIEventListener {
    private DialogInfo info;

    public XinProgressDialog(Context context, DialogInfo info) {
        super(context);
        this.info = info;
        // A null info leaves the view empty, but attaching still registers the finish listener.
        if (this.info == null) {
            return;
        }
        View.inflate(getContext(), R.layout.progress_dialog_no_progress, this);

        initView();
    }

    public XinProgressDialog(Context context, int layout_id, DialogInfo info) {
        super(context);
        this.info = info;
        if (this.info == null) {
            return;
        }
        View.inflate(getContext(), layout_id, this);
        initView();
    }

    private void initView() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to the window lifetime: added on attach and removed on detach, so
        // the event controller drops this view once it leaves the screen, and an event arriving
        // before or after does nothing here.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_PROGRESS_FINISH, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_PROGRESS_FINISH, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case EventDispatcherEnum.UI_EVENT_PROGRESS_FINISH:
                // Only an Activity context can be finished; in any other context the event is
                // ignored.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
                break;
        }
    }

    public static class DialogInfo implements Serializable {
        public String title;
        public String content;
        public String positive;
        public String neutral;
        public String negative;
        public String positive_action;
        public String negative_action;
        public Object data;
        public boolean isPClickClose = true; // 点击确定是否关闭dialog
        public boolean isNClickClose = true; // 点击取消是否关闭dialog
        public boolean isCloseOnBack = false; // 是否在点击返回键时关闭dialog
        public boolean isCloseOnTouchOutside = false; // 是否在点击dialog之外时关闭dialog
        public int popType = 0;
    }
}
