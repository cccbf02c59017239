/*
 * Shown at launch to ask for the privacy agreement while the "runFirst" flag is set in the
 * "GuideActivity" preferences; otherwise it goes straight to MainActivity. The popup reports the
 * choice through EventController. Agreeing clears the flag and opens MainActivity; refusing closes
 * this screen and leaves the flag set, so the next launch asks again. Listeners are held only
 * between onStart and onStop.
 */
package com.evteza.lights.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.evteza.libs.XApp;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.lights.R;
import com.evteza.lights.component.dialog.XinDialog;
import com.evteza.lights.utils.IntentUtils;

/**
 * Opened after the agreement was refused: while runFirst is set in the "GuideActivity"
 * preferences it asks for the agreement again, else it goes on to the launcher screen.
 */
public class GuideActivity extends Activity implements UIEventListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing flag reads as false, so when it was never set the screen goes straight to
        // MainActivity.
        if (getSharedPreferences("GuideActivity", MODE_PRIVATE).getBoolean("runFirst", false)) {
            XinDialog.DialogInfo dInfo = new XinDialog.DialogInfo();
            dInfo.title = getString(R.string.agreement);
            dInfo.popType = PopupActivity.POP_AGREEMENT;
            dInfo.isPClickClose = false;
            // The answer comes back later as a PRIVACY_AGREE or PRIVACY_REFUSE event, handled in
            // handleUIEvent.
            IntentUtils.forward2PopupActivity(this, dInfo);
        } else {
            goMain();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added in onStart and removed in onStop, so events that arrive while the screen is
        // stopped are not received. Repeated starts do not add duplicates.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.PRIVACY_AGREE, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.PRIVACY_REFUSE, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.PRIVACY_AGREE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.PRIVACY_REFUSE, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case EventDispatcherEnum.PRIVACY_AGREE:
                // Clearing the flag makes the next onCreate skip the agreement.
                getSharedPreferences("GuideActivity", MODE_PRIVATE).edit().putBoolean("runFirst", false).apply();
                goMain();
                break;
            case EventDispatcherEnum.PRIVACY_REFUSE:
                // The flag is left as it is, so the agreement is asked for again on the next
                // launch.
                finish();
                break;
        }
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing this screen means Back from MainActivity does not return here.
        finish();
    }
}
