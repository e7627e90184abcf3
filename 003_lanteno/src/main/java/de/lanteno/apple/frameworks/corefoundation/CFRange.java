/*
 * JNA structure for a Core Foundation range, passed by value as a location and a length, each
 * sized as a native long; the nested ByReference variant is passed as a pointer.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("serial")
public class CFRange extends Structure implements Structure.ByValue {
    public NativeLong location = new NativeLong();
    public NativeLong length = new NativeLong();

    public CFRange() {
        super();
    }

    public CFRange(long l, long n) {
        super();
        this.location = new NativeLong(l);
        this.length = new NativeLong(n);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected List getFieldOrder() {
        // The order must match the native struct: location first, then length.
        return Arrays.asList(new String[] { "location", "length" });
    }

    public static class ByReference extends CFRange implements
            Structure.ByReference {
        public ByReference() {
            super();
        }

        public ByReference(long l, long n) {
            super(l, n);
        }
    }
}
