/*
 * Bridges the Android activity and Haxe code: static methods called from Haxe read device and
 * screen facts, check or request permissions, open store or settings pages, pick a photo and run
 * speech recognition, while the Extension lifecycle hooks send the asynchronous answers back
 * through Haxe.call1 and Haxe.call2 under event names such as "onPhotoPicked" and
 * "onSpeechRecognition". State is shared through static fields: pickPhoto stores the photo sizes
 * that onActivityResult later reads, the layout listener set up in onCreate feeds the keyboard
 * heights, and the speech methods share one lazily created recognizer with its status flags.
 * getDeviceId returns null until onCreate has run.
 */
package org.velritor.extension.nativ;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;
import org.json.JSONException;
import org.json.JSONObject;

public class Native extends Extension {


	/**
	 * Permission status codes sent to Haxe; checkPermission yields only GRANTED or UNKNOWN, while
	 * DENIED comes only from onRequestPermissionsResult.
	 */
	public static final int NATIVE_PERMISSION_UNKNOWN = 0;
	public static final int NATIVE_PERMISSION_GRANTED = 1;
	public static final int NATIVE_PERMISSION_DENIED = 2;

	/**
	 * Bit flags combined in _enabledEvents, so several can be passed together, e.g. 1 | 2 = 3.
	 */
	public static final int NATIVE_EVENT_KEYBOARD_SIZE_CHANGE = 1;
	public static final int NATIVE_EVENT_TRIM_MEMORY = 2;

	/**
	 * Store selectors for _openAppPage, where any value other than STORE_HUAWEI_APP_GALLERY
	 * behaves as Google Play.
	 */
	private static final int STORE_GOOGLE_PLAY_STORE = 0;
	private static final int STORE_HUAWEI_APP_GALLERY = 1;

	/**
	 * Request codes let onActivityResult and onRequestPermissionsResult tell their own results
	 * apart, so they must stay distinct from each other.
	 */
	private static final int PHOTO_REQUEST = 39865476;
	private static final int SPEECH_RECOGNIZER_REQUEST_CODE = 39865477;
	/**
	 * Values sent as the "type" field of the JSON built by sendSpeechRecognizerEvent.
	 */
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_READY_FOR_SPEECH = 0;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_BEGINNING_OF_SPEECH = 1;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_RMS_CHANGED = 2;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_BUFFER_RECEIVED = 3;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_END_OF_SPEECH = 4;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_ERROR = 5;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_RESULT = 6;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_PARTIAL_RESULT = 7;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_EVENT = 8;

	public static final String TAG = "EXTENSION-NATIVE-TRACE";

	private static final int PERMISSION_REQUEST = 39865475;

	/**
	 * Refilled by updateScreenSize on each getScreenWidth or getScreenHeight call, so both return
	 * the current rotation's size.
	 */
	private static final Point _screenSize = new Point(); // The size of display

	/**
	 * Filled once in onCreate.
	 */
	private static String ANDROID_ID = null;

	/**
	 * Bit mask of NATIVE_EVENT_* flags; it starts at 0, so no keyboard events are posted until
	 * enableNativeEvent sets the bit.
	 */
	private static int _enabledEvents; // Collection of events
	/**
	 * Last visible frame height passed to onKeyboardSizeChanged, kept so that repeated layout
	 * passes with the same height are dropped.
	 */
	private static int _lastViewHeight; // Last view height
	/**
	 * Root view height taken on the first layout pass; 0 means not yet known, and once set it is
	 * never changed.
	 */
	private static int _screenHeight; // Initial screen height
	/**
	 * Set by pickPhoto and read when the picker result arrives, so a second pickPhoto before that
	 * result replaces the first call's values.
	 */
	private static int _thumbnailWidth, _thumbnailHeight, _maxPhotoSize, _jpegQuality; // Photo picker data

	/**
	 * Created on the UI thread by startSpeechRecognition and reused until stop or destroy sets it
	 * back to null.
	 */
	private static SpeechRecognizer _speechRecognizer;
	/**
	 * Echoed in every speech event, so events from an earlier session that arrive after a new
	 * start carry the new id.
	 */
	private static int _speechRecognizerId = 0;
	/**
	 * True from startListening until a result, an error or teardown; used to cancel a running
	 * session before the next one starts.
	 */
	private static boolean _speechRecognizerWorking = false;
	/**
	 * True only between onReadyForSpeech and end of speech, result or error.
	 */
	private static boolean _speechRecognizerListening = false;

	/**
	 * Open store page by store id
	 * */
	private static void _openAppPage(final int store, String appId) {
		final String scheme = store == STORE_HUAWEI_APP_GALLERY ? "appmarket" : "market";
		final String appStorePackage = store == STORE_HUAWEI_APP_GALLERY ? "com.huawei.appmarket" : "com.android.vending";

		Context context = mainContext;

		// A null or empty id opens this app's own page.
		if (appId == null || appId.isEmpty()) {
			appId = context.getPackageName();
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://details?id=" + appId));

		PackageManager packageManager = context.getPackageManager();
		// Lists every activity able to open the link, so the loop can pin the intent to the chosen
		// store's own app rather than let another handler take it.
		List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

		for (ResolveInfo resolveInfo: resolveInfoList) {
			if (resolveInfo.activityInfo.applicationInfo.packageName.equals(appStorePackage)) {
				ComponentName name = new ComponentName(
					resolveInfo.activityInfo.applicationInfo.packageName,
					resolveInfo.activityInfo.name
				);

				// Starting with FLAG_ACTIVITY_NEW_TASK lets the store open in its own task even
				// when the context is not an activity.
				intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
					Intent.FLAG_ACTIVITY_CLEAR_TOP
				);
				intent.setComponent(name);

				context.startActivity(intent);
				return;
			}
		}

		// When the store app is missing, only Google Play falls back to its web page; for the
		// Huawei store nothing opens.
		if (store != STORE_HUAWEI_APP_GALLERY) {
			context.startActivity(new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + appId)
			));
		}
	}

	/**
	 * Check permission
	 * @param permission Permission name
	 * @return Permission status
	 * */
	public static int checkPermission(String permission)
	{
		// Before API 23 permissions are granted at install time, so they are reported as granted.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return NATIVE_PERMISSION_GRANTED;
		}

		if (mainActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return NATIVE_PERMISSION_GRANTED;
		}

		// Both a denied permission and one never asked for end up here.
		return NATIVE_PERMISSION_UNKNOWN;
	}

	/**
	 * Destroy speech recognition
	 * */
	public static void destroySpeechRecognition() {
		// SpeechRecognizer must be used from the main thread, so the work is posted there; until
		// it runs, isSpeechRecognitionActive may still report true.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_speechRecognizer != null) {
					_speechRecognizerListening = false;
					// Flags are cleared before destroy, so a throwing destroy still leaves the
					// state reset.
					_speechRecognizerWorking = false;

					try {
						_speechRecognizer.destroy();
					} catch (Exception ignored) {}
					_speechRecognizer = null;
				}
			}
		});
	}

	/**
	 * Disable events
	 * @param events Events collection
	 * */
	public static void disableNativeEvent(int events) {
		// Clears only the given bits, e.g. mask 3 with events 1 leaves 2.
		_enabledEvents = _enabledEvents & ~events;
	}

	/**
	 * Enable events
	 * @param events Events collection
	 * */
	public static void enableNativeEvent(int events) {
		_enabledEvents = _enabledEvents | events;

		// Posts the current heights at once, provided the baseline height is known, so the caller
		// gets a value without waiting for the next layout change.
		if ((events & NATIVE_EVENT_KEYBOARD_SIZE_CHANGE) != 0 && _screenHeight > 0) {
			postKeyboardHeight();
		}
	}

	/**
	 * Get android build version
	 * @return Android build version
	 * */
	public static int getAndroidBuildVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Get android device id
	 * @return Device ID
	 * */
	public static String getDeviceId() {
		return ANDROID_ID;
	}

	/**
	 * Get device language
	 * @return Device language
	 * */
	public static String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Get device manufacturer
	 * @return Device manufacturer
	 * */
	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * Get device model
	 * @return Device model
	 * */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Get font scale
	 * @return The scale factor applied to fonts.
	 * */
	public static double getFontScale() {
		return mainActivity.getResources().getConfiguration().fontScale;
	}

	/**
	 * Get OS version
	 * */
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Get OS version name
	 * */
	public static String getOsVersionName() {
		// Scans the public int constants of VERSION_CODES and returns the name of the first one
		// equal to SDK_INT, or null if none matches.
		for (Field field : Build.VERSION_CODES.class.getFields()) {
			try {
				if (field.getInt(null) == Build.VERSION.SDK_INT) {
					return field.getName();
				}
			} catch (Exception ignored) {}
		}
		return null;
	}

	/**
	 * Get display cutout
	 * @return The logical root view display cutout
	 * */
	private static DisplayCutout getRootViewDisplayCutout() {
		// Display cutouts exist from API 28, so older systems get null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowInsets insets = getRootViewWindowInsets();

			if (insets == null) {
				return null;
			}

			return insets.getDisplayCutout();
		}

		return null;
	}

	/**
	 * Get window insets
	 * @return The logical root view window insets
	 * */
	private static WindowInsets getRootViewWindowInsets() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Root window insets stay null until the view is attached, which callers handle by
			// returning null or 0.
			View rootView = mainActivity.getWindow().getDecorView().getRootView();

			if (rootView == null) {
				return null;
			}

			return rootView.getRootWindowInsets();
		}

		return null;
	}

	/**
	 * Get screen area height
	 * @return Screen height in pixels
	 * */
	public static int getScreenHeight() {
		updateScreenSize();
		return _screenSize.y;
	}

	/**
	 * Get the area insets from the left edge of the screen
	 * @return The left inset in pixels
	 * */
	public static int getScreenInsetLeft() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowInsets insets = getRootViewWindowInsets();

			if (insets == null) {
				return 0;
			}

			DisplayCutout cutout = insets.getDisplayCutout();

			// With no cutout the result is 0, even when a stable inset such as a navigation bar
			// exists.
			if (cutout == null) {
				return 0;
			}

			// Takes the larger of the cutout's safe inset and the stable inset, e.g. a 80px cutout
			// and a 0px bar give 80.
			return Math.max(cutout.getSafeInsetLeft(), insets.getStableInsetLeft());
		}

		return 0;
	}

	/**
	 * Get the area insets from the right edge of the screen
	 * @return The right inset in pixels
	 * */
	public static int getScreenInsetRight() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowInsets insets = getRootViewWindowInsets();

			if (insets == null) {
				return 0;
			}

			DisplayCutout cutout = insets.getDisplayCutout();

			if (cutout == null) {
				return 0;
			}

			return Math.max(cutout.getSafeInsetRight(), insets.getStableInsetRight());
		}

		return 0;
	}

	/**
	 * Get screen area width
	 * @return Screen width in pixels
	 * */
	public static int getScreenWidth() {
		updateScreenSize();
		return _screenSize.x;
	}

	/**
	 * Returns if speech recognition is active
	 * @return Active status
	 * */
	public static boolean isSpeechRecognitionActive() {
		// Reports listening, not merely a created recognizer, so it is false between sessions.
		if (_speechRecognizer == null)
			return false;

		return _speechRecognizerListening;
	}

	/**
	 * Posting keyboard size change
	 * @param viewHeight Current view window height
	 * */
	private static void onKeyboardSizeChanged(int viewHeight) {
		// Global layout fires on many passes; only a changed height is posted, e.g. 2000 then 1200
		// after the keyboard opens posts once with 1200.
		if (viewHeight == _lastViewHeight) {
			return;
		}

		_lastViewHeight = viewHeight;
		postKeyboardHeight();
	}

	/**
	 * Open store page on google play
	 * @param appId App id
	 * */
	public static void openAppStorePageOnGooglePlayStore(String appId) {
		_openAppPage(STORE_GOOGLE_PLAY_STORE, appId);
	}

	/**
	 * Open store page on huawei app gallery
	 * @param appId App id
	 * */
	public static void openAppStorePageOnHuaweiAppGallery(String appId) {
		_openAppPage(STORE_HUAWEI_APP_GALLERY, appId);
	}

	/**
	 * Pick photo from gallery
	 * @param thumbnailWidth Thumbnail width
	 * @param thumbnailHeight Thumbnail height
	 * @param maxPhotoSize Photo max size
	 * @param jpegQuality JPEG quality
	 * */
	public static void pickPhoto(
		int thumbnailWidth,
		int thumbnailHeight,
		int maxPhotoSize,
		int jpegQuality
	) {
		_thumbnailWidth = thumbnailWidth;
		_thumbnailHeight = thumbnailHeight;
		_maxPhotoSize = maxPhotoSize;
		_jpegQuality = jpegQuality;

		// From API 33 the system photo picker is used; older systems use the generic pick action.
		// The answer arrives in onActivityResult under PHOTO_REQUEST.
		Intent i = new Intent(
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
			MediaStore.ACTION_PICK_IMAGES :
			Intent.ACTION_PICK
		);

		i.setType("image/*");

		mainActivity.startActivityForResult(i, PHOTO_REQUEST);
	}

	/**
	 * Post calculated keyboard height
	 * */
	private static void postKeyboardHeight() {
		// The keyboard event bit is the only gate here; both the initial full height and the
		// current visible height are sent, so the receiver can work out the covered part.
		if ((_enabledEvents & NATIVE_EVENT_KEYBOARD_SIZE_CHANGE) == 0) {
			return;
		}

		Haxe.call2("onKeyboardSizeChanged", _screenHeight, _lastViewHeight);
	}

	/**
	 * Quit from app
	 * */
	public static void quitApplication() {
		if (mainActivity != null) {
			// Finishes every activity of this task affinity, then exits the process with status 0.
			mainActivity.finishAffinity();
		}

		System.exit(0);
	}

	/**
	 * Register native callback
	 * @param callback HaxeObject callback
	 * */
	public static void registerNativeCallback(HaxeObject callback) {
		Haxe.callback = callback;
	}

	/**
	 * Request permission
	 * @param permission Permission name
	 * @return 1 if the request was sent, 0 on systems without runtime permissions
	 * */
	public static int requestPermission(String permission) {
		// The result reuses the permission constants: 0 means no runtime permissions exist, and 1
		// means the request was sent, not that it was granted.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return NATIVE_PERMISSION_UNKNOWN;
		}

		// The user's answer arrives later in onRequestPermissionsResult under PERMISSION_REQUEST.
		Extension.mainActivity.requestPermissions(new String[]{permission}, PERMISSION_REQUEST);
		return NATIVE_PERMISSION_GRANTED;
	}

	private static void sendSpeechRecognizerEvent(int type) {
		sendSpeechRecognizerEvent(type, null);
	}

	/**
	 * Post data from speech recognition
	 * */
	private static void sendSpeechRecognizerEvent(int type, String text) {
		// Builds, for example, {"type":6,"recognizerId":3,"text":"hello"}; org.json drops a key
		// whose value is null, so events without text have no "text" field.
		try {
			JSONObject output = new JSONObject();

			output.put("type", type);
			output.put("recognizerId", _speechRecognizerId);
			output.put("text", text);

			Haxe.call1("onSpeechRecognition", output.toString());
		} catch (JSONException ignored) {}
	}

	/**
	 * Opens app details settings
	 * */
	public static void showAppSettings() {
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		final Uri uri = Uri.fromParts("package", mainContext.getPackageName(), null);

		intent.setData(uri);
		mainActivity.startActivity(intent);
	}

	/**
	 * Start speech recognition
	 * @param recognizerId Recognizer ID
	 * @param lang Active language
	 * */
	public static void startSpeechRecognition(int recognizerId, final String lang) {
		// The id is stored first, so every event from this session, including the fallback
		// activity's result, carries it.
		_speechRecognizerId = recognizerId;

		final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		intent.putExtra(
			RecognizerIntent.EXTRA_LANGUAGE_MODEL,
			RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
		);

		if (lang != null && !lang.isEmpty()) {
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
		}

		// Without RECORD_AUDIO the system recognition activity is launched instead; its result
		// arrives in onActivityResult, and a failed launch is ignored.
		if (checkPermission(Manifest.permission.RECORD_AUDIO) != NATIVE_PERMISSION_GRANTED) {
			try {
				_speechRecognizerWorking = true;
				mainActivity.startActivityForResult(intent, SPEECH_RECOGNIZER_REQUEST_CODE);
			} catch (Exception ignored) {}
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Partial results are requested only for the in-app recognizer, which forwards
				// them as PARTIAL_RESULT events.
				intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

				SpeechRecognizer recognizer = _speechRecognizer;

				// The listener is bound once, when the recognizer is created, so later sessions
				// reuse it and read the shared static fields.
				if (recognizer == null) {
					recognizer = SpeechRecognizer.createSpeechRecognizer(mainContext);
					recognizer.setRecognitionListener(new RecognitionListener() {
						@Override
						public void onBeginningOfSpeech() {
							sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_BEGINNING_OF_SPEECH);
						}

						@Override
						public void onBufferReceived(byte[] buffer) {}

						@Override
						public void onEvent(int eventType, Bundle result) {}

						@Override
						public void onEndOfSpeech() {
							_speechRecognizerListening = false;
							sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_END_OF_SPEECH);
						}

						@Override
						public void onError(int error) {
							// An error ends both working and listening before the event is sent,
							// so Haxe sees consistent status if it queries in response.
							_speechRecognizerWorking = false;
							_speechRecognizerListening = false;

							sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_ERROR);
						}

						@Override
						public void onPartialResults(Bundle result) {
							if (result == null) {
								return;
							}

							final ArrayList<String> matches =
								result.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

							if (matches == null || matches.isEmpty()) {
								return;
							}

							// Only the first hypothesis is forwarded, and empty text is skipped.
							String text = matches.get(0);

							if (text.isEmpty()) {
								return;
							}

							sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_PARTIAL_RESULT, text);
						}

						@Override
						public void onReadyForSpeech(Bundle params) {
							_speechRecognizerListening = true;
							sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_READY_FOR_SPEECH);
						}

						@Override
						public void onResults(Bundle result) {
							if (result != null) {
								final ArrayList<String> matches =
									result.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

								if (matches != null && !matches.isEmpty()) {
									String text = matches.get(0);

									if (!text.isEmpty()) {
										sendSpeechRecognizerEvent(
											SPEECH_RECOGNIZER_EVENT_TYPE_RESULT, text
										);
									}
								}
							}

							// Flags are reset after any result, including one with no usable text,
							// which sends no event.
							_speechRecognizerWorking = false;
							_speechRecognizerListening = false;
						}

						@Override
						public void onRmsChanged(float rmsdB) {}
					});

					_speechRecognizer = recognizer;
				}

				// A running session is cancelled before restarting, so two sessions never overlap
				// on the shared recognizer.
				if (_speechRecognizerWorking) {
					recognizer.cancel();
				}

				try {
					_speechRecognizerWorking = true;
					recognizer.startListening(intent);
				} catch (Exception error) {
					_speechRecognizerWorking = false;
					_speechRecognizerListening = false;

					sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_ERROR);
				}
			}
		});
	}

	/**
	 * Stop speech recognition
	 * */
	public static void stopSpeechRecognition() {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same teardown as destroySpeechRecognition, but the flags are reset after
				// destroy; the caught exception still lets them reset.
				if (_speechRecognizer != null) {
					try {
						_speechRecognizer.destroy();
					} catch (Exception ignored) {}
					_speechRecognizer = null;

					_speechRecognizerListening = false;
					_speechRecognizerWorking = false;
				}
			}
		});
	}

	/**
	 * Update display size
	 * */
	private static void updateScreenSize() {
		Point displaySize = new Point();

		// Reads the default display through the application context's window manager.
		WindowManager windowManager = (WindowManager) (mainActivity
			.getApplicationContext()
			.getSystemService(Context.WINDOW_SERVICE));
		Display defaultDisplay = windowManager.getDefaultDisplay();
		// getSize already gives the size in the current rotation.
		defaultDisplay.getSize(displaySize);

		_screenSize.x = displaySize.x;
		_screenSize.y = displaySize.y;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean success = false;

		if (requestCode == PHOTO_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					Uri uri = data.getData();

					// Util decodes the image downsampled toward _maxPhotoSize and turns it upright
					// from its EXIF orientation, giving null if it cannot be read.
					Bitmap photo = Util.decodeBitmapAndApplyExifRotation(uri, _maxPhotoSize);

					if (photo != null) {
						// Util crops the centre of the photo to the thumbnail's aspect ratio and
						// scales it to the requested width and height.
						Bitmap thumbnail = Util.createThumbnail(
							photo,
							_thumbnailWidth,
							_thumbnailHeight
						);

						if (thumbnail != null) {
							ByteArrayOutputStream thumbnailBytes = new ByteArrayOutputStream();
							ByteArrayOutputStream photoBytes = new ByteArrayOutputStream();

							// Both images must compress; if the thumbnail fails, the photo is not
							// compressed and the result is null.
							if (thumbnail.compress(
								Bitmap.CompressFormat.JPEG,
								_jpegQuality,
								thumbnailBytes
							) && photo.compress(
								Bitmap.CompressFormat.JPEG,
								_jpegQuality,
								photoBytes
							)) {
								// Sends {"thumbnail":…, "photo":…} as Base64 JPEG, with NO_WRAP
								// keeping line breaks out of the strings.
								JSONObject json = new JSONObject();

								json.put("thumbnail", Base64.encodeToString(
									thumbnailBytes.toByteArray(),
									Base64.NO_WRAP
								));
								json.put("photo", Base64.encodeToString(
									photoBytes.toByteArray(),
									Base64.NO_WRAP
								));

								Haxe.call1("onPhotoPicked", json.toString());

								success = true;
							}

							// Pixel memory is released once the bytes are encoded, whether or not
							// compression succeeded.
							thumbnail.recycle();
						}

						photo.recycle();
					}
				} catch (SecurityException error) {
					// A SecurityException while reading the picked image is reported as the string
					// "permission" instead of null.
					Haxe.call1("onPhotoPicked", "permission");

					success = true;
				} catch (Exception error) {}

				// Every other failure, a null decode or a caught exception, sends null, so Haxe
				// gets exactly one answer per pick.
				if (!success) {
					Haxe.call1("onPhotoPicked", null);
				}
			} else {
				Haxe.call1("onPhotoPicked", null);
			}
		} else if (requestCode == SPEECH_RECOGNIZER_REQUEST_CODE) {
			// The fallback recognition activity returns its matches in EXTRA_RESULTS; the first
			// non-empty one becomes a RESULT event.
			if (data != null && resultCode == Activity.RESULT_OK) {
				final ArrayList<String> matches =
					data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				if (matches != null && !matches.isEmpty()) {
					String text = matches.get(0);

					if (!text.isEmpty()) {
						sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_RESULT, text);
						success = true;
					}
				}
			}

			// A cancelled activity or empty matches becomes an ERROR event.
			if (!success) {
				sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_ERROR);
			}
		}

		// Returns true for every request code, including ones this class does not handle.
		return true;
	}

	@SuppressLint("HardwareIds")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Window rootWindow = mainActivity.getWindow();
		final View rootView = rootWindow.getDecorView().getRootView();

		// Every layout pass, including resizing for the on-screen keyboard, runs this listener,
		// which feeds onKeyboardSizeChanged.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Save screen size
					if (_screenHeight == 0) {
						// The first pass's root height becomes the full-screen baseline used in
						// keyboard events.
						_screenHeight = rootView.getHeight();
					}

					Rect visibleRegion = new Rect();
					View decorView = rootWindow.peekDecorView();

					if (decorView != null) {
						// The visible frame excludes the area hidden by the keyboard and system
						// bars, so its height shrinks when the keyboard opens.
						decorView.getWindowVisibleDisplayFrame(visibleRegion);
					} else {
						return;
					}

					onKeyboardSizeChanged(visibleRegion.height());
				}
			}
		);

		// Read once here; getDeviceId returns this cached value.
		ANDROID_ID = Settings.Secure.getString(mainContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST) {
			// Each permission is reported on its own, paired with the grant result at the same
			// index.
			if (permissions.length > 0) {
				for (int i = 0; i < permissions.length; i++) {
					Haxe.call2(
						"onPermissionResult",
						permissions[i],
						grantResults[i] == PackageManager.PERMISSION_GRANTED ?
						NATIVE_PERMISSION_GRANTED :
						NATIVE_PERMISSION_DENIED
					);
				}
			}
		}

		return true;
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// The memory level is forwarded whatever the state of _enabledEvents.
		Haxe.call1("onTrimMemory", level);
	}

	@Override
	public void onDestroy() {}
	@Override
	public void onPause() {}
	@Override
	public void onRestart() {}
	@Override
	public void onResume() {}
	@Override
	public void onStart() {}
	@Override
	public void onStop() {}
}
