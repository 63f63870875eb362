/*
 * Bridges the Android activity lifecycle to a list of extensions. onCreate first publishes the
 * activity, its context and a main-looper Handler through Extension's static fields. It then
 * builds the extensions and passes each the creation event. Every later lifecycle, result,
 * permission and memory event is forwarded to each extension in list order.
 */
package net.zenravia.android.pisti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.velritor.extension.Extension;
import org.velritor.extension.nativ.Native;

/**
 * The start that Android launches. It joins the extensions to Android and forwards each activity
 * event to them. The game's renderer is not part of this build, so the activity shows no view of
 * its own.
 */
public class MainActivity extends Activity {

	private final List<Extension> extensions = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The statics are set before any extension exists, so each extension's onCreate and later
		// calls can read them.
		Extension.mainActivity = this;
		Extension.mainContext = this;
		// Built on the main looper, so callbacks posted to it run on the UI thread.
		Extension.callbackHandler = new Handler(getMainLooper());

		extensions.add(new Native());

		for (Extension extension : extensions) {
			extension.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The extensions' boolean answers are ignored, so every extension sees every result, and
		// super runs only after all of them.
		for (Extension extension : extensions) {
			extension.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (Extension extension : extensions) {
			extension.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		for (Extension extension : extensions) {
			extension.onTrimMemory(level);
		}
	}

	@Override
	protected void onDestroy() {
		// Teardown events reach the extensions before super, the reverse of onStart, onResume and
		// onRestart, so extensions do their work while the activity is still fully set up.
		for (Extension extension : extensions) {
			extension.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		for (Extension extension : extensions) {
			extension.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		for (Extension extension : extensions) {
			extension.onRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (Extension extension : extensions) {
			extension.onResume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (Extension extension : extensions) {
			extension.onStart();
		}
	}

	@Override
	protected void onStop() {
		for (Extension extension : extensions) {
			extension.onStop();
		}
		super.onStop();
	}
}
