/*
 * JNA Structure laid out like the native value-callback record, which is the key record without a
 * hash slot. getFieldOrder fixes the memory order. version starts at 0, and ByReference passes the
 * record by pointer.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class CFDictionaryValueCallBacks extends Structure implements Structure.ByReference {

    public NativeLong version = new NativeLong( 0 );
    public CoreFoundation.CFDictionaryRetainCallBack retain;
    public CoreFoundation.CFDictionaryReleaseCallBack release;
    public CoreFoundation.CFDictionaryCopyDescriptionCallBack copyDescription;
    public CoreFoundation.CFDictionaryEqualCallBack equal;

    public CFDictionaryValueCallBacks() {
    }

    public CFDictionaryValueCallBacks(Pointer ptr) {
        super( ptr );
    }

    /**
     * Fills the four callback slots and keeps version at 0.
     */
    public CFDictionaryValueCallBacks(CoreFoundation.CFDictionaryRetainCallBack retain, CoreFoundation.CFDictionaryReleaseCallBack release, CoreFoundation.CFDictionaryCopyDescriptionCallBack copyDescription, CoreFoundation.CFDictionaryEqualCallBack equal) {
        this.retain = retain;
        this.release = release;
        this.copyDescription = copyDescription;
        this.equal = equal;
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList( "version", "retain", "release", "copyDescription", "equal" );
    }

}
