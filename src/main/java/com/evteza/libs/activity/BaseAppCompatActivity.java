/*
 * AppCompatActivity whose base context is replaced, before it is attached, by the context that
 * XApp.updateLanguage returns, just as in BaseActivity.
 */
package com.evteza.libs.activity;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.evteza.libs.XApp;

public class BaseAppCompatActivity extends AppCompatActivity {


	@Override
	protected void attachBaseContext(Context newBase) {

		newBase = XApp.self().updateLanguage(newBase);

		super.attachBaseContext(newBase);
	}
}
