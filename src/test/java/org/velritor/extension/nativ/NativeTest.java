/*
 * Exercises Native's functions under Robolectric, with a fresh MainActivity for each test and a
 * callback that records each name plus its arguments. It covers device and screen values,
 * permission requests answered through the activity, enabled native events, and photo picking with
 * scaling and rotation. It also covers speech recognition, both in process and through the system
 * activity, and the store and settings pages.
 */
package org.velritor.extension.nativ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zenravia.android.pisti.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {

	/**
	 * Each callback is kept as its name followed by Arrays.toString of its parameters.
	 */
	private final List<String> calls = new ArrayList<>();
	private MainActivity activity;

	@Before
	public void start() {
		// The Android id is stored before the activity starts, and getDeviceId is expected to
		// return exactly this value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
			Settings.Secure.ANDROID_ID, "5f3c9a1e");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Registered after setup, so only answers to each test's own calls are recorded.
		Native.registerNativeCallback((name, params) -> calls.add(name + Arrays.toString(params)));
	}

	private List<String> received() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> result = new ArrayList<>(calls);
		calls.clear();
		return result;
	}

	@Test
	public void deviceInfo() {
		assertEquals("5f3c9a1e", Native.getDeviceId());
		// These build values belong to the SDK level the test runs at, 35.
		assertEquals(35, Native.getAndroidBuildVersion());
		assertEquals("15", Native.getOsVersion());
		assertEquals("VANILLA_ICE_CREAM", Native.getOsVersionName());
		assertEquals(1.0, Native.getFontScale(), 0.001);
	}

	@Test
	public void screenSizeWithoutInsets() {
		// The default display is 320x470 in its natural rotation.
		assertEquals(320, Native.getScreenWidth());
		assertEquals(470, Native.getScreenHeight());
		// The default window has no insets, so both sides report 0.
		assertEquals(0, Native.getScreenInsetLeft());
		assertEquals(0, Native.getScreenInsetRight());
	}

	@Test
	public void requestPermissionAnswersEachPermission() {
		// Before the permission is granted or even asked for, checkPermission reports unknown.
		assertEquals(Native.NATIVE_PERMISSION_UNKNOWN, Native.checkPermission(Manifest.permission.RECORD_AUDIO));

		Native.requestPermission(Manifest.permission.RECORD_AUDIO);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request goes out with Native's own fixed request code, and the answers below must
		// carry it.
		assertEquals(39865475, request.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));

		// One grant and one denial for the same request give two callbacks, with 1 for granted and
		// 2 for denied.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[]{PackageManager.PERMISSION_GRANTED});
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[]{PackageManager.PERMISSION_DENIED});
		// An answer with another request code doesn't belong to Native, so it sends nothing.
		activity.onRequestPermissionsResult(1, request.requestedPermissions,
			new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(Arrays.asList("onPermissionResult[android.permission.RECORD_AUDIO, 1]",
			"onPermissionResult[android.permission.RECORD_AUDIO, 2]"), received());

		// Once the app holds the permission, checkPermission reports granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertEquals(Native.NATIVE_PERMISSION_GRANTED, Native.checkPermission(Manifest.permission.RECORD_AUDIO));
	}

	@Test
	public void keyboardSizeIsSentOnlyWhileEnabled() {
		// The event flags are bits OR-ed together, so one call turns on both the keyboard size and
		// the trim memory events.
		Native.enableNativeEvent(Native.NATIVE_EVENT_KEYBOARD_SIZE_CHANGE | Native.NATIVE_EVENT_TRIM_MEMORY);
		// Discards anything sent while enabling, so the next check sees only the layout's answer.
		received();

		RuntimeEnvironment.setQualifiers("h300dp");
		activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
		// With the height set to 300dp, the next global layout reports 470 and 300.
		assertEquals(Arrays.asList("onKeyboardSizeChanged[470, 300]"), received());

		// Disabling one flag leaves the other on: the layout at 200dp sends nothing, while
		// onTrimMemory still sends its level.
		Native.disableNativeEvent(Native.NATIVE_EVENT_KEYBOARD_SIZE_CHANGE);
		RuntimeEnvironment.setQualifiers("h200dp");
		activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
		activity.onTrimMemory(40);
		assertEquals(Arrays.asList("onTrimMemory[40]"), received());
		// Leaves no event enabled after the test.
		Native.disableNativeEvent(Native.NATIVE_EVENT_TRIM_MEMORY);
	}

	/**
	 * Native graphics give real JPEG encoding and decoding, which the size checks depend on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedPhotoIsScaledTurnedUprightAndThumbnailed() throws Exception {
		File file = new File(activity.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 400x200 picture stored with the EXIF orientation that calls for a 90 degree turn.
			out.write(jpegWithOrientation6(400, 200));
		}

		Native.pickPhoto(50, 50, 100, 90);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
		// The picker's result is delivered as if the user had chosen the file.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		List<String> answers = received();
		assertEquals(1, answers.size());
		String json = answers.get(0).substring("onPhotoPicked[".length(), answers.get(0).length() - 1);
		// At 1/4 the 400x200 picture is 100x50, and the turn makes it 50x100; the thumbnail is
		// 50x50.
		JSONObject photo = new JSONObject(json);
		// 400x200 is read at 1/4, then turned by 90 degrees.
		assertSize(50, 100, photo.getString("photo"));
		assertSize(50, 50, photo.getString("thumbnail"));
	}

	@Test
	public void photoPickerAnswersNullOrPermission() {
		Native.pickPhoto(50, 50, 100, 90);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled picker answers null.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		// A file that does not exist also answers null.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
			new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "missing.jpg"))));
		// Registers DeniedProvider under the authority denied, so the next content URI throws
		// SecurityException when it is opened.
		Robolectric.setupContentProvider(DeniedProvider.class, "denied");
		// A SecurityException answers permission instead of null.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
			new Intent().setData(Uri.parse("content://denied/photo.jpg")));
		assertEquals(Arrays.asList("onPhotoPicked[null]", "onPhotoPicked[null]", "onPhotoPicked[permission]"),
			received());
	}

	@Test
	public void speechRecognitionWithRecordAudioRunsInProcess() {
		// With RECORD_AUDIO granted, recognition runs in this process through a SpeechRecognizer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The recognizer id 7 comes back in every event, and the language reaches the recognizer
		// intent as EXTRA_LANGUAGE.
		Native.startSpeechRecognition(7, "tr-TR");
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		ShadowSpeechRecognizer shadow = shadowOf(recognizer);
		assertEquals("tr-TR", shadow.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		shadow.triggerOnReadyForSpeech(new Bundle());
		// Being ready for speech makes recognition active; final results end it.
		assertTrue(Native.isSpeechRecognitionActive());
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("pisti", "pist")));
		// Partial results and final results each send the first candidate, pisti.
		shadow.triggerOnPartialResults(results);
		shadow.triggerOnResults(results);
		assertFalse(Native.isSpeechRecognitionActive());
		// An error that comes after the results is still sent.
		shadow.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		// The callbacks are expected in the order their events were triggered.
		assertEquals(Arrays.asList(
			"onSpeechRecognition[{\"type\":0,\"recognizerId\":7}]",
			"onSpeechRecognition[{\"type\":7,\"recognizerId\":7,\"text\":\"pisti\"}]",
			"onSpeechRecognition[{\"type\":6,\"recognizerId\":7,\"text\":\"pisti\"}]",
			"onSpeechRecognition[{\"type\":5,\"recognizerId\":7}]"), received());

		shadow.triggerOnReadyForSpeech(new Bundle());
		// Stopping after ready leaves recognition inactive.
		Native.stopSpeechRecognition();
		assertFalse(Native.isSpeechRecognitionActive());
		Native.destroySpeechRecognition();
	}

	@Test
	public void speechRecognitionWithoutRecordAudioFallsBackToTheSystemActivity() {
		// Without RECORD_AUDIO, and with no language given, the system recognition activity is
		// started for a result.
		Native.startSpeechRecognition(3, null);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());

		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
			new ArrayList<>(Arrays.asList("kupa")));
		// An OK result sends the first candidate and a cancelled one sends another event type,
		// both carrying recognizer id 3.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, data);
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(
			"onSpeechRecognition[{\"type\":6,\"recognizerId\":3,\"text\":\"kupa\"}]",
			"onSpeechRecognition[{\"type\":5,\"recognizerId\":3}]"), received());
	}

	@Test
	public void storePageOpensTheStoreAppOrFallsBackToTheWeb() {
		// Given null, this store's page starts no activity here.
		Native.openAppStorePageOnHuaweiAppGallery(null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With null, the app's own package is used, and because no store app resolves the page, it
		// opens on the web.
		Native.openAppStorePageOnGooglePlayStore(null);
		assertEquals("https://play.google.com/store/apps/details?id=net.zenravia.android.pisti",
			shadowOf(activity).getNextStartedActivity().getDataString());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.cards"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = "com.android.vending.AssetBrowserActivity";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = "com.android.vending";
		// Registers the store app as a handler of the market URI for com.example.cards.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, info);

		// Now that the market URI resolves, the intent is aimed at the store app's package and
		// carries the market URI.
		Native.openAppStorePageOnGooglePlayStore("com.example.cards");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.vending", started.getComponent().getPackageName());
		assertEquals("market://details?id=com.example.cards", started.getDataString());
	}

	@Test
	public void showAppSettingsOpensTheAppDetails() {
		Native.showAppSettings();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		// The settings intent names the app's own package in a package: URI.
		assertEquals("package:net.zenravia.android.pisti", intent.getDataString());
	}

	/**
	 * Compares width and height as one string, so a failure shows both values.
	 */
	private static void assertSize(int width, int height, String base64) {
		byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	/**
	 * A JPEG with an APP1 segment that holds one EXIF entry: Orientation 6.
	 */
	private static byte[] jpegWithOrientation6(int width, int height) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank bitmap of the given size, compressed at quality 90; its pixels don't matter,
		// only its size and its orientation.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] plain = jpeg.toByteArray();
		byte[] app1 = {
			(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
			'M', 'M', 0, 42, 0, 0, 0, 8,
			0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0,
			0, 0, 0, 0};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The segment goes right after the first two bytes, ahead of every segment the encoder
		// wrote.
		out.write(plain, 0, 2);
		out.write(app1);
		out.write(plain, 2, plain.length - 2);
		return out.toByteArray();
	}

	/**
	 * A provider whose files can't be opened: openFile throws SecurityException, and the other
	 * methods return empty values.
	 */
	public static class DeniedProvider extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			throw new SecurityException("no access to " + uri);
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
