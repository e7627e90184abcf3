/*
 * A thin id subclass whose (long, boolean) constructor lets id.cast build it reflectively.
 */
package de.lanteno.jni.objc;

public class NSObject extends id {
    protected NSObject(long pointer, boolean retain) {
        super(pointer, retain);
    }
}
