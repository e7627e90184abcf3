/*
 * Resolves a named global variable of a native library on the first get call and caches the Java
 * wrapper for later calls. Structure by-value types wrap the variable's own address and copy its
 * fields in. All other types read the pointer stored in the variable and wrap its target. The
 * wrapped type must offer a public constructor that takes a Pointer.
 */
package de.lanteno.apple.frameworks.util2;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.lang.reflect.Constructor;

/**
 * Lazily resolved global variable of a native library.
 */
public class LazyGlobal<V> {

    private V value;
    private final Class<V> type;
    private final String name;
    private final String library;

    private LazyGlobal(String library, String name, Class<V> type) {
        this.library = library;
        this.name = name;
        this.type = type;
    }

    public synchronized V get() {
        // get is synchronized, so concurrent first calls resolve the symbol once; if construction
        // throws, value stays null and the next call retries.
        if (value == null) {
            Pointer data = NativeLibrary.getInstance(library).getGlobalVariableAddress(name);
            if (Structure.class.isAssignableFrom(type) && Structure.ByValue.class.isAssignableFrom(type)) {
                try {
                    // It is by-value
                    Constructor<V> c = type.getConstructor(Pointer.class);
                    value = c.newInstance(data);
                    ((Structure)value).read();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                try {
                    data = data.getPointer(0);

                    Constructor<V> c = type.getConstructor(Pointer.class);
                    value = c.newInstance(data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return value;
    }

    public static final <V> LazyGlobal<V> create(String library, String name, Class<V> type) {
        return new LazyGlobal<V>(library, name, type);
    }
}
