/*
 * Derives a 20-byte hardware identifier from the platform UUID and from one physical network
 * card's MAC address, read through a Machine that fromFactory opens and closes. getInstance
 * computes the identifier for the current machine once and caches it. fromBytes and fromString
 * rebuild stored identifiers, and matchesCurrentMachine compares them with the cached one.
 * toString produces the base32hex text that fromString parses back.
 */
package de.lanteno.jni.system;

import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.UnsignedBytes;

import de.lanteno.util.HardwareSupport;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MachineId {

    private static Logger log = LoggerFactory.getLogger(MachineId.class);

    /**
     * Sentinels that fromFactory starts from; the final check compares against these exact
     * references.
     */
    static final UUID ALL_ONES_UUID = UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
    static final byte[] ALL_ONES_MAC = new byte[]{(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
    /**
     * Filled on the first getInstance call and reused afterwards.
     */
    private static MachineId cached = null;

    private byte[] bytes;

    private MachineId(byte[] bytes) {
        this.bytes = bytes;
    }

    public static MachineId getInstance() {
        if(cached == null) {
            cached = fromFactory(Machine::getLibraryPrefix);
        }
        return cached;
    }

    /**
     * Each source that fails is logged and skipped, and hashing goes ahead as long as at least one
     * real value was found. An exception from factory.createInstance itself is not caught.
     */
    static MachineId fromFactory(MachineFactory factory) {
        Preconditions.checkNotNull(factory);
        UUID productId = ALL_ONES_UUID;
        byte[] mac = ALL_ONES_MAC;

        // Try-with-resources closes the machine even when a query throws.
        try(Machine machine = factory.createInstance()) {

            try {
                // A null or malformed UUID string throws here, which leaves the sentinel in place.
                productId = UUID.fromString(machine.getPlatformUuid());
            } catch(Exception e) {
                log.warn("Failed to get platform uuid", e);
            }

            List<NIC> physicalNics = Collections.emptyList();
            try {
                physicalNics = machine.getNetworkInterfaces().stream().filter(NIC::isPhysical).collect(Collectors.toList());
            } catch (Exception e) {
                log.warn("Failed to get platform NICs", e);
            }

            // A primary physical NIC with a MAC wins; otherwise the smallest MAC among physical
            // NICs is used.
            NIC primaryNic = physicalNics.stream().filter(NIC::isPrimary).findFirst().orElse(null);
            if(primaryNic != null && primaryNic.getMac() != null) {
                mac = primaryNic.getMac().getBytes();
            } else if(!physicalNics.isEmpty()) {
                 // Compares byte by byte as unsigned values, so 00:1A:… sorts before 3C:…, and a
                 // NIC without a MAC counts as all-ones and sorts last.
                 physicalNics.sort((left,right) -> {
                     MacAddress leftMac = left.getMac();
                     MacAddress rightMac = right.getMac();
                     byte[] leftBytes = leftMac == null ? ALL_ONES_MAC : leftMac.getBytes();
                     byte[] rightBytes = rightMac == null ? ALL_ONES_MAC : rightMac.getBytes();
                     return UnsignedBytes.lexicographicalComparator().compare(leftBytes, rightBytes);
                });
                // If even this first NIC has no MAC, every physical NIC lacks one and the sentinel
                // MAC stays.
                NIC firstNic = physicalNics.get(0);
                if(firstNic.getMac() != null) {
                    mac = firstNic.getMac().getBytes();
                }
            }

        }

        // Fails only when both values are still the sentinels. A real all-ones UUID parsed from
        // the platform is a different object, so it does not trip this check.
        Preconditions.checkState(productId != ALL_ONES_UUID || mac != ALL_ONES_MAC, "Failed to identify hardware");

        //10 bytes from uuid
        byte[] data = Hashing.sha1().newHasher()
                .putLong(productId.getLeastSignificantBits())
                .putLong(productId.getMostSignificantBits())
                .hash()
                .asBytes();
        //10 bytes from mac address
        System.arraycopy(Hashing.sha1().hashBytes(mac).asBytes(),0, data, 10, 10);

        // The result holds the first 10 bytes of the SHA-1 of the UUID (least-significant half
        // first), followed by the first 10 bytes of the SHA-1 of the MAC.
        return new MachineId(data);
    }

    /**
     * The array is copied, so later changes to the caller's array leave this id unchanged.
     */
    public static MachineId fromBytes(@Nonnull byte[] bytes) {
        Preconditions.checkNotNull(bytes);
        Preconditions.checkArgument(bytes.length == 20, "Illegal id value: '%s'", BaseEncoding.base16().encode(bytes));
        return new MachineId(Arrays.copyOf(bytes, bytes.length));
    }

    /**
     * 32 base32hex characters encode 160 bits, which is exactly 20 bytes, so no padding is
     * involved.
     */
    public static MachineId fromString(@Nonnull String s) {
        Preconditions.checkNotNull(s);
        Preconditions.checkArgument(s.length() == 32, "Illegal id value: '%s'", s);
        return new MachineId(BaseEncoding.base32Hex().decode(s));
    }

    /**
     * On Windows only the UUID half (bytes 0–9) is compared, so a changed network card still
     * matches. Other systems need all 20 bytes to match. Triggers getInstance if it has not run
     * yet.
     */
    public boolean matchesCurrentMachine() {
        return HardwareSupport.isWindows() ?
                Arrays.equals(bytes,0,10, getInstance().bytes,0, 10) :
                Arrays.equals(bytes, getInstance().bytes);
    }

    /**
     * Returns a copy, so callers cannot change this id's bytes.
     */
    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof MachineId)) {
            return false;
        }
        MachineId other = (MachineId) o;
        return Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        // 20 bytes give 32 characters, the length fromString requires.
        return BaseEncoding.base32Hex().encode(bytes);
    }

    interface MachineFactory {
        Machine createInstance();
    }
}
