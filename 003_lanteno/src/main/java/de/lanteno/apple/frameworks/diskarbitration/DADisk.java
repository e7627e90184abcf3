/*
 * Wraps a Disk Arbitration disk reference. It covers lookup by BSD name, reading the description
 * dictionary, asynchronous unmount and eject, and a text dump of selected description fields.
 * Unmount and eject hand anonymous JNA callbacks to native code and park them in a shared static
 * set until native code calls back, so they are not collected while the operation is pending.
 * unmountAndEject chains the two steps: the eject starts only from inside the unmount callback.
 */
package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.util.GlobalVariable;
import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFBoolean;
import de.lanteno.apple.frameworks.corefoundation.CFData;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFType;
import de.lanteno.apple.frameworks.corefoundation.CFURL;
import de.lanteno.apple.frameworks.corefoundation.CFUUID;
import de.lanteno.base.TextUtils;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DADisk extends CFType {

    // Callbacks stay referenced here until native code has invoked them.
    private static final Set<Object> PENDING_CALLBACKS = Collections.synchronizedSet( new HashSet<Object>() );

    public DADisk() {
    }

    public DADisk( Pointer pointer ) {
        super( pointer );
    }

    // DADiskRef DADiskCreateFromBSDName( CFAllocatorRef allocator, DASessionRef session, const char * name )
    public static DADisk createFromBSDName( DASession session, String bsdName ) {
        return DiskArbitration.INSTANCE.DADiskCreateFromBSDName( CFAllocator.DEFAULT, session, bsdName );
    }

    // CFDictionaryRef DADiskCopyDescription( DADiskRef disk )
    public CFDictionary copyDiskDescription() {
        return DiskArbitration.INSTANCE.DADiskCopyDescription( this );
    }

    // const char * DADiskGetBSDName( DADiskRef disk )
    public String getBSDName() {
        return DiskArbitration.INSTANCE.DADiskGetBSDName( this );
    }

    public int copyIOMedia() {
        return DiskArbitration.INSTANCE.DADiskCopyIOMedia( this );
    }

    @Override
    public String toString() {
        // Each call queries the native library for the BSD name; the pointer part identifies the
        // underlying reference.
        return "DADisk<bsd name=" + getBSDName() + " " + getPointer() + ">";
    }

    // void DADiskUnmount( DADiskRef disk, DADiskUnmountOptions options, DADiskUnmountCallback callback, void * context )
    public void unmountAndEject() {
        // Unmounts with default options and a null context. The result arrives later through the
        // callback, so this method returns before the unmount finishes.
        DiskArbitration.INSTANCE.DADiskUnmount( this, DiskArbitration.kDADiskUnmountOptionDefault, new DiskArbitration.DADiskUnmountCallback() {
            {
                // The instance initializer runs while the anonymous callback is constructed, so
                // the callback is in the set before native code receives it.
                PENDING_CALLBACKS.add( this );
            }

            @Override
            public void onUnmountComplete( DADisk disk, DADissenter dissenter, Pointer context ) {
                // Removed before anything else, so the entry is dropped even if the eject below
                // throws.
                PENDING_CALLBACKS.remove( this );
                // A null dissenter or status 0 (kDAReturnSuccess) counts as success. Any other
                // status, for example kDAReturnBusy, skips the eject, and the failure is not
                // reported anywhere.
                if( dissenter == null || dissenter.getStatus() == 0 ) {
                    // Ejects the disk handed to the callback, which starts a second asynchronous
                    // operation with its own pending callback.
                    disk.eject();
                }
            }
        }, null );
    }

    // void DADiskEject( DADiskRef disk, DADiskEjectOptions options, DADiskEjectCallback callback, void * context )
    public void eject() {
        DiskArbitration.INSTANCE.DADiskEject( this, DiskArbitration.kDADiskEjectOptionDefault, new DiskArbitration.DADiskEjectCallback() {
            {
                PENDING_CALLBACKS.add( this );
            }

            @Override
            public void onEjectComplete( DADisk disk, DADissenter dissenter, Pointer context ) {
                // The outcome, including any dissenter, is discarded; the only work is releasing
                // the reference held in the set.
                PENDING_CALLBACKS.remove( this );
                // ignore
            }
        }, null );
    }

    public String getDebugInfo() {
        StringBuilder result = new StringBuilder();
        // May be null; in that case only the BSD name and pointer lines appear.
        CFDictionary diskDescription = copyDiskDescription();
        result.append( "bsdName = " + getBSDName() );
        // Header lines use the platform line separator, while each description entry below ends in
        // "\n".
        result.append( TextUtils.getLineSeparator() );
        result.append( "pointer = " + getPointer() );
        if( diskDescription != null ) {
            result.append( TextUtils.getLineSeparator() );
            // Each helper casts the value to the type the key is expected to hold and returns null
            // when the key is absent, which prints as "null". A value of another type would throw
            // ClassCastException.
            result.append( "volumeName = " + getString( diskDescription, DiskArbitration.DADiskDescriptionVolumeNameKey ) + "\n" );
            result.append( "volumePath = " + getURL( diskDescription, DiskArbitration.DADiskDescriptionVolumePathKey ) + "\n" );
            result.append( "deviceGUID = " + getData( diskDescription, DiskArbitration.DADiskDescriptionDeviceGUIDKey ) + "\n" );
            result.append( "volumeUUID = " + getUUID( diskDescription, DiskArbitration.DADiskDescriptionVolumeUUIDKey ) + "\n" );
            result.append( "mediaName = " + getString( diskDescription, DiskArbitration.DADiskDescriptionMediaNameKey ) + "\n" );
            result.append( "mediaKind = " + getString( diskDescription, DiskArbitration.DADiskDescriptionMediaKindKey ) + "\n" );
            result.append( "volumeKind = " + getString( diskDescription, DiskArbitration.DADiskDescriptionVolumeKindKey ) + "\n" );
            result.append( "deviceProtocol = " + getString( diskDescription, DiskArbitration.DADiskDescriptionDeviceProtocolKey ) + "\n" );
            result.append( "mediaPath = " + getString( diskDescription, DiskArbitration.DADiskDescriptionMediaPathKey ) + "\n" );
            result.append( "mediaUID = " + getUUID( diskDescription, DiskArbitration.DADiskDescriptionMediaUUIDKey ) + "\n" );
            result.append( "mediaWhole = " + getBoolean( diskDescription, DiskArbitration.DADiskDescriptionMediaWholeKey ) + "\n" );
            result.append( "mediaLeaf = " + getBoolean( diskDescription, DiskArbitration.DADiskDescriptionMediaLeafKey ) + "\n" );
            result.append( "volumeMountable = " + getBoolean( diskDescription, DiskArbitration.DADiskDescriptionVolumeMountableKey ) + "\n" );
            result.append( "volumeNetwork = " + getBoolean( diskDescription, DiskArbitration.DADiskDescriptionVolumeNetworkKey ) + "\n" );
            result.append( "mediaWritable = " + getBoolean( diskDescription, DiskArbitration.DADiskDescriptionMediaWritableKey ) + "\n" );
            result.append( "deviceInternal = " + getBoolean( diskDescription, DiskArbitration.DADiskDescriptionDeviceInternalKey ) + "\n" );
            result.append( "mediaEjectable = " + getBoolean( diskDescription, DiskArbitration.DADiskDescriptionMediaEjectableKey ) + "\n" );
            result.append( "mediaRemovable = " + getBoolean( diskDescription, DiskArbitration.DADiskDescriptionMediaRemovableKey ) + "\n" );
        }
        return result.toString();
    }

    /**
     * Returns a boxed Boolean so a missing key stays null instead of reading as false.
     */
    private static Boolean getBoolean( CFDictionary diskDescription, GlobalVariable<CFString> key ) {
        CFBoolean value = (CFBoolean)diskDescription.getValue( key.getValue() );
        if( value == null ) {
            return null;
        }
        return value.get();
    }

    private static String getString( CFDictionary diskDescription, GlobalVariable<CFString> key ) {
        CFString value = (CFString)diskDescription.getValue( key.getValue() );
        if( value == null ) {
            return null;
        }
        return value.get();
    }

    private static String getData( CFDictionary diskDescription, GlobalVariable<CFString> key ) {
        CFData value = (CFData)diskDescription.getValue( key.getValue() );
        if( value == null ) {
            return null;
        }
        byte[] bytes = value.get();
        // Each byte becomes two hex characters, so the builder is sized to exactly the output
        // length.
        StringBuilder sb = new StringBuilder( bytes.length * 2 );
        for( byte b : bytes ) {
            // Masking with 0xff maps the signed byte to 0..255 before formatting. For example,
            // byte -1 becomes 255 and prints "ff", and 0x0A prints "0a".
            sb.append( String.format( "%02x", b & 0xff ) );
        }
        return sb.toString();
    }

    private static String getUUID( CFDictionary diskDescription, GlobalVariable<CFString> key ) {
        CFUUID value = (CFUUID)diskDescription.getValue( key.getValue() );
        if( value == null ) {
            return null;
        }
        return value.asString();
    }

    private static URL getURL( CFDictionary diskDescription, GlobalVariable<CFString> key ) {
        CFURL value = (CFURL)diskDescription.getValue( key.getValue() );
        if( value == null ) {
            return null;
        }
        return value.get();
    }

}
