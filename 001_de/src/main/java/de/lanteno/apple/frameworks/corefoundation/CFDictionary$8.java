/*
 * Another equality callback, behaving exactly like CFDictionary$4: compares both wrapped pointers
 * with CFEqual and returns its byte.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;

class CFDictionary$8 implements CoreFoundation$CFDictionaryEqualCallBack {
    @Override
    public byte isEqual(Pointer pointer, Pointer pointer2) {
        return CoreFoundation.INSTANCE.CFEqual(new CFType(pointer), new CFType(pointer2));
    }
}
