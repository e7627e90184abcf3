/*
 * Turns a raw CoreFoundation reference into the matching Java wrapper. It asks the native library
 * for the reference's runtime type id and compares that id with the id each known wrapper reports.
 * fromPeer first wraps the pointer in a plain CFType so the id can be queried, then hands it to
 * cast.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Casts CFTypes to their concrete wrapper classes by their type id.
*
*/
public class CFTypeCaster {

    /** debugging */
    private static Logger logger = LoggerFactory.getLogger(CFTypeCaster.class.getName());

    public static CFType fromPeer(Pointer peer) {
        if (peer == null) {
            return null;
        }
        logger.debug("Casting peer {}", peer);
        return cast(new CFType(peer));
    }

    public static CFType cast(CFType cfNoType) {
        if(cfNoType == null) {
            return null;
        }

        Pointer peer = cfNoType.getPointer();

        long typeID = cfNoType.getTypeID();

        // Each comparison makes a fresh native call for that wrapper's id, and the first match
        // wins. The new wrapper shares the same peer without retaining it, so ownership stays with
        // the caller.
        if (CFString.getCFStringTypeID() == typeID) {
            return new CFString(peer);
        }
        if (CFData.getCFDataTypeID() == typeID) {
            return new CFData(peer);
        }
        if (CFDictionary.getCFDictionaryTypeID() == typeID) {
            return new CFDictionary(peer);
        }
        if (CFNumber.getCFNumberTypeID() == typeID) {
            return new CFNumber(peer);
        }

        if (CFRunLoop.getCFRunLoopTypeID() == typeID) {
            return new CFRunLoop(peer);
        }
        if (CFURL.getCFURLTypeID() == typeID) {
            return new CFURL(peer);
        }
        if (CFBoolean.getCFBooleanTypeID() == typeID) {
            return new CFBoolean(peer);
        }
        if (CFUUID.getCFUUIDTypeID() == typeID) {
            return new CFUUID(peer);
        }

        if (CFArray.getCFArrayTypeID() == typeID) {
            return new CFArray(peer);
        }

        // Reached when the id matches none of the nine wrapper types checked above.
        throw new IllegalArgumentException(
                "unknown type of native pointer. Type (" + typeID + ")");
    }

}
