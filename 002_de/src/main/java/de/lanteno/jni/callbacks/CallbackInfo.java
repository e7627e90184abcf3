/*
 * Records a TypedPointer subclass used as a callback type, with the names gathered for it, and
 * derives class names from it. Names keep their insertion order, and duplicates are dropped.
 */
package de.lanteno.jni.callbacks;

import com.google.common.base.Preconditions;

import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.codegen.JniType;

import java.util.LinkedHashSet;
import java.util.Set;

public class CallbackInfo {
    private Set<String> names = new LinkedHashSet<>();

    private final Class<? extends TypedPointer> type;

    public CallbackInfo(Class<? extends TypedPointer> type) {
        Preconditions.checkNotNull(type);
        this.type = type;
    }

    public JniType getTypeInfo() {
        return new JniType(type);
    }

    public void addName(String name) {
        this.names.add(name);
    }

    public Set<String> getNames() {
        return names;
    }

    public String getSimpleName() {
        return type.getSimpleName();
    }

    public String getInternalName() {
        // Puts the binary class name in slash form, e.g. a.b.Cb becomes a/b/Cb; a nested class
        // keeps its '$'.
        return type.getName().replace('.', '/');
    }
}
