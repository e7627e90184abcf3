/*
 * Turns a wrapper's native peer into a Foundation object by reflectively calling the foundation
 * type's (long, boolean) constructor with the peer and false. setAccessible lets non-public
 * constructors be used, and any reflection failure is rethrown unchecked.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.google.common.base.Throwables;

import de.lanteno.jni.objc.NSObject;

import java.lang.reflect.Constructor;

public interface PeerWrapper<NS extends NSObject> {
    long getPeer();

    Class<NS> getFoundationType();

    default NS toFoundationObject() {
        try {
            Constructor<NS> constructor = getFoundationType().getDeclaredConstructor(long.class, boolean.class);
            constructor.setAccessible(true);
            return constructor.newInstance(getPeer(), false);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }
}
