/*
 * Lets a CoreFoundation-side object build the matching Objective-C wrapper for the same native
 * peer by reflectively calling that type's (long, boolean) constructor.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.google.common.base.Throwables;

import de.lanteno.jni.objc.NSObject;

import java.lang.reflect.Constructor;

public interface PeerWrapper<NS extends NSObject> {

    long getPeer();

    Class<NS> getFoundationType();

    /**
     * creates the foundation object wrapping this peer
     */
    default NS createFoundation() {

        try {
            Constructor<NS> c = getFoundationType().getDeclaredConstructor(long.class, boolean.class);
            c.setAccessible(true);
            return c.newInstance(getPeer(), false);
        } catch (Exception e) {
            // Reflection and constructor failures are rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }
}
