package h;

import android.app.Activity;

/**
 * Stand-in for an outside permission-request helper that can't be had under this name. It hands
 * the request on to the Android framework.
 */
public class f_2 {

	/**
	 * The request code that Native.onRequestPermissionsResult answers to.
	 */
	private static final int PERMISSION_REQUEST = 39865475;

	public static void s(Activity activity, String[] permissions) {
		activity.requestPermissions(permissions, PERMISSION_REQUEST);
	}
}
