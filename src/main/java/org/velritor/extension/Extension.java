/*
 * Gives every extension default no-op handlers for the events MainActivity forwards, plus static
 * fields that let all extensions share the one running activity.
 */
package org.velritor.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Base class of the extensions. MainActivity sets the static fields and forwards its activity
 * events to each extension; the default bodies do nothing.
 */
public class Extension {

	/**
	 * Null until MainActivity.onCreate runs; every extension reads the same values.
	 */
	public static Activity mainActivity;
	public static Context mainContext;
	/**
	 * Handler on which the callbacks to Haxe run.
	 */
	public static Handler callbackHandler;

	/**
	 * MainActivity ignores the returned value, so true here has no effect.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {}

	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		return true;
	}

	public void onTrimMemory(int level) {}

	public void onDestroy() {}
	public void onPause() {}
	public void onRestart() {}
	public void onResume() {}
	public void onStart() {}
	public void onStop() {}
}
