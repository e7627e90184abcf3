/*
 * Another release callback, behaving exactly like CFDictionary$2: wrap the pointer and release one
 * reference.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;

class CFDictionary$6 implements CoreFoundation$CFDictionaryReleaseCallBack {
    @Override
    public void release2(CFAllocator allocator, Pointer pointer) {
        new CFType(pointer).release();
    }
}
