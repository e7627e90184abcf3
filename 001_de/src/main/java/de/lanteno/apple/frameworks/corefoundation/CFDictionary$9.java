/*
 * Hash callback: wraps the raw pointer in a CFType and returns its hash as the platform-sized
 * native long.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

class CFDictionary$9 implements CoreFoundation$CFDictionaryHashCallBack {
    @Override
    public NativeLong hash2(Pointer pointer) {
        return new CFType(pointer).hash();
    }
}
