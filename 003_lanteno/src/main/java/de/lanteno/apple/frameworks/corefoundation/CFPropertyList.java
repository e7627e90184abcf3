/*
 * Base for Core Foundation property list objects, checking whether an object can be written in the
 * OpenStep, XML or binary format and serialising it to XML data.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;

public class CFPropertyList extends CFType {
    /**
     * Format codes passed to the native validation and serialisation calls.
     */
    public interface PropertyListFormat {
        int OPEN_STEP = 1;
        int XML = 100;
        int BINARY = 200;
    }

    public CFPropertyList() {
    }

    public CFPropertyList(Pointer ptr) {
        super(ptr);
    }

    public boolean isValidXML() {
        return CoreFoundation.INSTANCE.CFPropertyListIsValid(this,
                PropertyListFormat.XML) != 0;
    }

    public boolean isValidBinary() {
        return CoreFoundation.INSTANCE.CFPropertyListIsValid(this,
                PropertyListFormat.BINARY) != 0;
    }

    public boolean isValidOpenStep() {
        return CoreFoundation.INSTANCE.CFPropertyListIsValid(this,
                PropertyListFormat.OPEN_STEP) != 0;
    }

    public CFData createXMLData() {
        // Option flags are zero and the error slot is null, so a failure shows only as a null
        // result.
        return CoreFoundation.INSTANCE.CFPropertyListCreateData(
                CFAllocator.DEFAULT, this, PropertyListFormat.XML, 0L, null);
    }
}
