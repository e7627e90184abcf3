/*
 * Derives a 20-byte host identifier from the platform UUID and a physical network card's permanent
 * MAC address, read through a SystemInfo obtained from an InstanceFactory. compute hashes each
 * source separately with SHA-1 and splices the results: bytes 0 to 9 come from the UUID hash and
 * bytes 10 to 19 from the MAC hash. current() computes once through the native SystemInfo and
 * caches the result. Ids round-trip through raw bytes or 32-character base32hex text, and
 * matchesCurrent compares against the cached current id.
 */
package de.lanteno.jni.system;

import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.UnsignedBytes;

import de.lanteno.process.Platform;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a fairly unique identifier for the current host.
 */
public final class MachineId
{

    private static Logger logger = LoggerFactory.getLogger( MachineId.class );

    /**
     * Sentinels for a missing UUID or MAC; compute tests them by reference to see whether a lookup
     * succeeded.
     */
    static final UUID EMPTY_UUID = UUID.fromString( "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF" );
    static final byte[] EMPTY_MAC = new byte[] {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };

    private static MachineId cached;

    private byte[] bytes;

    private MachineId( byte[] bytes )
    {
        this.bytes = bytes;
    }

    /**
     * Returns the cached machine id value for the current machine.
     */
    public static MachineId current()
    {
        if (cached == null)
        {
            // If compute throws, cached stays null and the next call tries again.
            cached = compute( ( ) -> SystemInfo.create() );
        }
        return cached;
    }

    static MachineId compute( InstanceFactory factory )
    {
        Preconditions.checkNotNull( factory );

        UUID componentId = EMPTY_UUID;
        byte[] macAddress = EMPTY_MAC;

        // The SystemInfo is closed before hashing; an exception from createInstance itself is not
        // caught and propagates.
        try (SystemInfo systemInfo = factory.createInstance())
        {
            try
            {
                // A missing or malformed UUID string throws here and leaves the sentinel in place.
                componentId = UUID.fromString( systemInfo.getPlatformUuid() );
            }
            catch ( Exception ex )
            {
                logger.warn( "Failed to get platform uuid", ex );
            }

            List<NIC> interfaces = Collections.emptyList();
            try
            {
                interfaces = systemInfo.getNetworkInterfaces()
                                       .stream()
                                       .filter( NIC::isPhysical )
                                       .collect( Collectors.toList() );
            }
            catch ( Exception ex )
            {
                logger.warn( "Failed to get platform NICs", ex );
            }

            // The first choice is the first physical interface flagged primary; if it has no
            // permanent MAC, the fallback below runs.
            NIC primaryInterface = interfaces.stream().filter( NIC::isPrimary ).findFirst().orElse( null );
            if ( primaryInterface != null && primaryInterface.getPermanentMac() != null )
            {
                macAddress = primaryInterface.getPermanentMac().getBytes();
            }
            else
            {
                // check all known interfaces, return the lowest one
                if ( !interfaces.isEmpty() )
                {
                    // Comparison is unsigned, so 0x80 ranks above 0x7F; a missing MAC counts as
                    // all 0xFF and sorts last, so element 0 has a MAC whenever any interface does.
                    interfaces.sort( ( NIC o1, NIC o2 ) -> {
                        MacAddress permanentMac1 = o1.getPermanentMac();
                        MacAddress permanentMac2 = o2.getPermanentMac();
                        byte[] bytes1 = permanentMac1 == null ? EMPTY_MAC : permanentMac1.getBytes();
                        byte[] bytes2 = permanentMac2 == null ? EMPTY_MAC : permanentMac2.getBytes();
                        return UnsignedBytes.lexicographicalComparator().compare( bytes1, bytes2 );
                    } );
                    NIC nic = interfaces.get( 0 );
                    if ( nic.getPermanentMac() != null )
                    {
                        macAddress = nic.getPermanentMac().getBytes();
                    }
                }
            }
        }

        // Fails with IllegalStateException only when neither lookup produced a value.
        Preconditions.checkState( componentId != EMPTY_UUID || macAddress != EMPTY_MAC,
                "Failed to identify hardware" );

        byte[] combinedId = Hashing.sha1().newHasher()
                                   .putLong( componentId.getLeastSignificantBits() )
                                   .putLong( componentId.getMostSignificantBits() )
                                   .hash().asBytes();

        // Overwrites the second half: the first 10 bytes of the MAC hash land at offsets 10 to 19.
        System.arraycopy( Hashing.sha1().hashBytes( macAddress ).asBytes(), 0, combinedId, 10, 10 );

        return new MachineId( combinedId );
    }

    public static MachineId fromBytes( @Nonnull byte[] bytes )
    {
        Preconditions.checkNotNull( bytes );
        Preconditions.checkArgument( bytes.length == 20, "Illegal id value: '%s'", BaseEncoding.base16().encode( bytes ) );
        // Copied so later changes to the caller's array do not alter this id.
        return new MachineId( Arrays.copyOf( bytes, bytes.length ) );
    }

    public static MachineId fromString( @Nonnull String value )
    {
        Preconditions.checkNotNull( value );
        // 32 base32hex characters carry exactly 160 bits, the 20 id bytes, with no padding.
        Preconditions.checkArgument( value.length() == 32, "Illegal id value: '%s'", value );

        return new MachineId( BaseEncoding.base32Hex().decode( value ) );
    }

    public boolean matchesCurrent()
    {
        if ( Platform.isWindows() )
        {
            // On Windows only the UUID-derived first 10 bytes must match.
            return Arrays.equals( bytes, 0, 10, current().bytes, 0, 10 );
        }
        else
        {
            return Arrays.equals( bytes, current().bytes );
        }
    }

    public byte[] toBytes()
    {
        return Arrays.copyOf( bytes, bytes.length );
    }

    @Override
    public boolean equals( Object o )
    {
        if ( !( o instanceof MachineId ) )
        {
            return false;
        }

        MachineId other = (MachineId) o;
        return Arrays.equals( bytes, other.bytes );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( bytes );
    }

    @Override
    public String toString()
    {
        return BaseEncoding.base32Hex().encode( bytes );
    }

}
