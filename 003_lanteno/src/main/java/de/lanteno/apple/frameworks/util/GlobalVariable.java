/*
 * Lazily reads a native global symbol from a named library and wraps it in a Java type that has a
 * Pointer constructor. The result is cached after the first successful read.
 */
package de.lanteno.apple.frameworks.util;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

public class GlobalVariable<V> {

    private V value;
    private final Class<V> type;
    private final String symbol;
    private final String libraryName;

    private GlobalVariable(String libraryName, String symbol, Class<V> type) {
        this.libraryName = libraryName;
        this.symbol = symbol;
        this.type = type;
    }

    public synchronized V getValue() {

        // Loads under the lock at most once per success; later calls return the cached object. A
        // failed load leaves value null, so the next call tries again.
        if (this.value == null) {

            // get the global variable's address
            Pointer ptr = NativeLibrary.getInstance(this.libraryName).getGlobalVariableAddress(this.symbol);

            // check if the symbol is a structure
            if (Structure.class.isAssignableFrom(this.type) && Structure.ByValue.class.isAssignableFrom(this.type)) {
                try {
                    // cast the symbol and read out the value
                    this.value = this.type.getConstructor(Pointer.class).newInstance(ptr);
                    ((Structure) this.value).read();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                // cast the symbol and read out the value
                try {
                    // Otherwise the symbol holds a pointer, so it is dereferenced at offset 0 and
                    // the target address is wrapped.
                    this.value = this.type.getConstructor(Pointer.class).newInstance(ptr.getPointer(0));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return this.value;
    }

    public final static <V> GlobalVariable<V> of(String libraryName, String symbol, Class<V> type) {
        return new GlobalVariable<>(libraryName, symbol, type);
    }
}
