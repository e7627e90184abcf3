/*
 * Retain callback for dictionary entries: wraps the raw pointer in a CFType, retains it and
 * returns its pointer.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;

class CFDictionary$1 implements CoreFoundation$CFDictionaryRetainCallBack {
    @Override
    public Pointer retain2(CFAllocator allocator, Pointer pointer) {
        return new CFType(pointer).retain().getPointer();
    }
}
