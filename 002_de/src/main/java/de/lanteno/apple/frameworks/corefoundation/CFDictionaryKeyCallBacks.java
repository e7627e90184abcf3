/*
 * JNA Structure laid out like the native key-callback record that CoreFoundation reads.
 * getFieldOrder fixes the memory order, so the slots must keep that sequence. version starts at 0,
 * and ByReference makes JNA pass the record as a pointer.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class CFDictionaryKeyCallBacks extends Structure implements Structure.ByReference {

    /**
     * Version field written first in the native layout; it stays 0 unless changed.
     */
    public NativeLong version = new NativeLong( 0 );
    public CoreFoundation.CFDictionaryRetainCallBack retain;
    public CoreFoundation.CFDictionaryReleaseCallBack release;
    public CoreFoundation.CFDictionaryCopyDescriptionCallBack copyDescription;
    public CoreFoundation.CFDictionaryEqualCallBack equal;
    public CoreFoundation.CFDictionaryHashCallBack hash;

    public CFDictionaryKeyCallBacks() {
    }

    public CFDictionaryKeyCallBacks(Pointer ptr) {
        super(ptr);
    }

    /**
     * Leaves version at its default of 0 and fills the five callback slots in layout order.
     */
    public CFDictionaryKeyCallBacks(CoreFoundation.CFDictionaryRetainCallBack retain, CoreFoundation.CFDictionaryReleaseCallBack release, CoreFoundation.CFDictionaryCopyDescriptionCallBack copyDescription, CoreFoundation.CFDictionaryEqualCallBack equal, CoreFoundation.CFDictionaryHashCallBack hash) {
        this.retain = retain;
        this.release = release;
        this.copyDescription = copyDescription;
        this.equal = equal;
        this.hash = hash;
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("version", "retain", "release", "copyDescription", "equal", "hash");
    }

}
