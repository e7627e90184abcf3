package de.lanteno.apple.frameworks.foundation;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;

/**
 * JNA binding of the Objective-C runtime entry points that the Foundation wrappers use. Loaded
 * when the interface is first used; where no Foundation library exists the first use fails.
 */
public interface Foundation extends Library {

    String LIB_NAME = "Foundation";

    Foundation INSTANCE = Native.load(LIB_NAME, Foundation.class);

    Pointer objc_getClass(String className);

    Pointer sel_registerName(String selectorName);

    void objc_msgSend_stret(Structure result, Pointer receiver, Selector selector, Object... args);

    void NSLog(Pointer format, Pointer arg);

    /**
     * A registered Objective-C selector.
     */
    class Selector extends PointerType {

        public Selector() {
            super();
        }

        public Selector(Pointer pointer) {
            super(pointer);
        }

        public static Selector selector(String name) {
            return new Selector(INSTANCE.sel_registerName(name));
        }
    }
}
