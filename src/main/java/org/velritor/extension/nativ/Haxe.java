/*
 * Delivers named callbacks with their arguments to the registered HaxeObject by posting them to
 * the main-looper handler.
 */
package org.velritor.extension.nativ;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

/**
 * Sends Native's callbacks to the HaxeObject registered by Native.registerNativeCallback, posted on
 * Extension.callbackHandler. Nothing is sent while no callback is registered.
 */
public class Haxe {

	public static HaxeObject callback;

	private static void call(final String name, final Object[] params) {
		// The target is read once, so a callback already posted still reaches it even if another
		// target is registered before the post runs.
		final HaxeObject target = callback;

		if (target == null) {
			return;
		}

		Extension.callbackHandler.post(new Runnable() {
			public void run() {
				target.call(name, params);
			}
		});
	}

	public static void call1(String name, Object a) {
		call(name, new Object[]{a});
	}

	public static void call2(String name, Object a, Object b) {
		call(name, new Object[]{a, b});
	}
}
