/*
 * Runs one smoke test that asserts nothing. It grants the app's runtime permissions, switches
 * Bluetooth on and brings MainActivity to resumed. It then reports the loaded URL and the AppJS
 * binding, waits about three seconds, and lists each script PageRecorder caught.
 */
package com.evteza.lights;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.webkit.WebView;

import com.evteza.lights.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as Android would: XApp from the manifest, then the launcher
 * screen taken to resumed, and prints what the page receives. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // These are granted before the activity is built, so any check it makes during setup
        // already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothAdapter.getDefaultAdapter().enable();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

        // setup() runs create, start, postCreate, resume and visible, so the state printed next
        // should read RESUMED.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Activity: " + c.get().getClass().getName() + " " + c.get().getLifecycle().getCurrentState());
        ShadowWebView wv = shadowOf((WebView) c.get().findViewById(R.id.my_wv));
        System.out.println("Page loaded: " + wv.getLastLoadedUrl());
        System.out.println("AppJS bound: " + wv.getJavascriptInterface("AppJS"));
        // Sleeping gives background threads real time to post to the main looper, and each idle
        // runs what they posted. Thirty rounds of 100 ms make about three seconds.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Sent to the page:");
        for (String call : PageRecorder.CALLS) {
            System.out.println("  " + call);
        }
        // This walks the activity through the rest of its lifecycle, so its teardown code runs
        // too.
        c.pause().stop().destroy();
    }
}
