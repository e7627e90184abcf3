/*
 * Runnable marked @NativeClass, so Block.block picks it as the callback interface of a Runnable
 * callback.
 */
package de.lanteno.jni;

@NativeClass
public interface BlockRunnable extends Runnable {

}
