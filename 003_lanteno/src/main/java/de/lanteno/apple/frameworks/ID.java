/*
 * JNA pointer wrapper that can be viewed as any subclass by copying its native pointer into a
 * fresh instance of that subclass.
 */
package de.lanteno.apple.frameworks;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class ID extends PointerType {

    public ID() {
        // empty
    }

    public ID(Pointer pointer) {
        super(pointer);
    }

    /**
     * cls needs an accessible no-argument constructor, and reflection failures are rethrown as
     * RuntimeException. The result shares this object's native address.
     */
    public <T extends ID> T as(Class<T> cls) {
        try {
            T result = cls.newInstance();
            result.setPointer(getPointer());
            return result;
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
