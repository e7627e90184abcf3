/*
 * Wraps a Disk Arbitration dissenter, which carries a status code and an optional message for a
 * disk operation, and defines the status codes as Java ints. Status and message are fetched
 * through native calls on each access rather than cached.
 */
package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFType;

public class DADissenter extends CFType {

    /**
     * Only zero means success. The other codes share the high bits 0xF8DA and differ in the low
     * bits, and as Java int literals above Integer.MAX_VALUE they are negative.
     */
    public static final int kDAReturnSuccess = 0;
    public static final int kDAReturnError = 0xF8DA0001;
    public static final int kDAReturnBusy = 0xF8DA0002;
    public static final int kDAReturnBadArgument = 0xF8DA0003;
    public static final int kDAReturnExclusiveAccess = 0xF8DA0004;
    public static final int kDAReturnNoResources = 0xF8DA0005;
    public static final int kDAReturnNotFound = 0xF8DA0006;
    public static final int kDAReturnNotMounted = 0xF8DA0007;
    public static final int kDAReturnNotPermitted = 0xF8DA0008;
    public static final int kDAReturnNotPrivileged = 0xF8DA0009;
    public static final int kDAReturnNotReady = 0xF8DA000A;
    public static final int kDAReturnNotWritable = 0xF8DA000B;
    public static final int kDAReturnUnsupported = 0xF8DA000C;

    public DADissenter() {
    }

    public DADissenter( Pointer pointer ) {
        super( pointer );
    }

    DADissenter create( int status, String statusString ) {
        // A null message stays null. Otherwise a temporary CFString is created and released in the
        // finally block after the native call returns, whether or not that call throws.
        CFString cfStatusString = ( statusString == null ) ? null : CFString.create( statusString );
        try {
            return DiskArbitration.INSTANCE.DADissenterCreate( null, status, cfStatusString );
        } finally {
            if( cfStatusString != null ) {
                cfStatusString.release();
            }
        }
    }

    int getStatus() {
        return DiskArbitration.INSTANCE.DADissenterGetStatus( this );
    }

    String getStatusString() {
        // A null result means the dissenter has no message, and the method then returns null.
        CFString cfStatusString = DiskArbitration.INSTANCE.DADissenterGetStatusString( this );
        if( cfStatusString != null ) {
            return cfStatusString.get();
        }
        return null;
    }

    @Override
    public String toString() {
        // %x prints all 32 bits of the status in hex, so kDAReturnBusy shows as "f8da0002". A
        // missing message prints as "null".
        return String.format( "DADissenter: %s (%x)", getStatusString(), getStatus() );
    }

}
