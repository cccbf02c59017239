package com.evteza.lights.activity;

import android.app.Activity;

public class GuideActivity extends Activity {
}
