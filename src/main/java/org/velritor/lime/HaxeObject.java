/*
 * Takes a callback as a method name plus its arguments in order.
 */
package org.velritor.lime;

/**
 * Handle of a Haxe object that the game hands in; the game side implements it.
 */
public interface HaxeObject {

	void call(String name, Object[] params);
}
