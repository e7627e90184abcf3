/*
 * Another description callback, behaving exactly like CFDictionary$3: returns the copied
 * description of the wrapped pointer.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;

class CFDictionary$7 implements CoreFoundation$CFDictionaryCopyDescriptionCallBack {
    @Override
    public CFString describe(Pointer pointer) {
        return new CFType(pointer).copyDescription();
    }
}
