/*
 * Splits a license blob into payload and signature, hands both to a subclass's verify, then parses
 * the payload as a sequence of tagged elements into a LicenseData. The blob ends with a two-byte
 * big-endian trailer length that covers the signature plus those two bytes, so the payload is
 * everything before the signature. decodeUnverified runs the same split and parse without verify.
 * Any failure while parsing, including an unknown tag, is rethrown as a RuntimeException.
 */
package de.lanteno.inject.license;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

/**
 * Implementation knows how to verify the license signature.
 */
public abstract class LicenseDecoder {

    /**
     * Tag byte written before each element; fromCode maps an unsigned tag back to its constant by
     * linear search and rejects unknown codes.
     */
    public static enum ElementType2 {

        VERSION(0),
        UID(1),
        EMAIL(2),
        NAME(3),
        ISSUED(4),
        END_OF_UPDATES(5),
        EXPIRES(6),
        FLAGS(7),
        HARDWARE_ID(8);

        // reader
        public final byte code;

        ElementType2(int code) {
            this.code = (byte) code;
        }

        public static ElementType2 fromCode(int code) {
            for (ElementType2 value : ElementType2.values()) {
                if (value.code == code) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown type value: " + code);
        }
    }

    protected abstract void verify(byte[] licenseData, byte[] signature);

    public License decode(byte[] bytes) {
        byte[] data = extractPayload(bytes);
        byte[] signature = extractSignature(bytes);
        // verify returns nothing, so it can only stop decoding by throwing; parsing starts after
        // it returns.
        verify(data, signature);
        return parseElements(data, signature);
    }

    public License decodeUnverified(byte[] bytes) {
        return parseElements(extractPayload(bytes), extractSignature(bytes));
    }

    private License parseElements(byte[] data, byte[] signature) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            LicenseData.Builder builder = LicenseData.Builder.fromBytes(signature);
            // sign not included in elements
            builder.setSignature(signature);
            // Elements may come in any order and may repeat. A repeated element overwrites the
            // earlier value, except FLAGS, where the builder keeps the first.
            while (dis.available() > 0) {
                ElementType2 type = ElementType2.fromCode(dis.readUnsignedByte());
                switch (type) {
                    case VERSION:
                        builder.setVersion(readVersion(dis));
                        break;
                    case UID:
                        builder.setUid(readUid(dis));
                        break;
                    case EMAIL:
                        builder.setEmail(readString(dis));
                        break;
                    case NAME:
                        builder.setName(readString(dis));
                        break;
                    case ISSUED:
                        builder.setIssued(readInstant(dis));
                        break;
                    case EXPIRES:
                        builder.setExpires(readInstant(dis));
                        break;
                    case FLAGS:
                        builder.setFlags(readByteBlock(dis));
                        break;
                    case HARDWARE_ID:
                        builder.setHardwareId(readShortBytes(dis));
                        break;
                    // Reached for END_OF_UPDATES, which has a code but no case, so a payload
                    // containing it fails to decode.
                    default:
                        throw new IllegalArgumentException("Unknown element type: " + type);
                }
            }
            return builder.build();
        } catch (Exception ex) {
            throw new RuntimeException("Failed decoding license", ex);
        }
    }

    private byte[] extractPayload(byte[] bytes) {
        // Example: 100 bytes ending in 0x00 0x42 give a trailer of 66, payload bytes 0 to 33, and
        // a 64-byte signature from 34 to 97.
        return Arrays.copyOfRange(bytes, 0, bytes.length - trailerLength(bytes));
    }

    private byte[] extractSignature(byte[] bytes) {
        return Arrays.copyOfRange(bytes, bytes.length - trailerLength(bytes), bytes.length - 2);
    }

    // unsigned 16 bit length stored in the last two bytes
    private int trailerLength(byte[] bytes) {
        // Masking with 0xff00 and 0xff undoes sign extension of the byte values; e.g. 0x01 0xF0
        // yields 256 + 240 = 496.
        return ((bytes[bytes.length - 2] << 8) & 0xff00) + (bytes[bytes.length - 1] & 0xff);
    }

    private int readVersion(DataInputStream dis) throws IOException {
        return dis.readUnsignedShort();
    }

    private UUID readUid(DataInputStream dis) throws IOException {
        long uidMost = dis.readLong();
        long uidLeast = dis.readLong();
        return new UUID(uidMost, uidLeast);
    }

    private byte[] readShortBytes(DataInputStream dis) throws IOException {
        int size = dis.readUnsignedShort();
        byte[] bytes = new byte[size];
        dis.read(bytes);
        return bytes;
    }

    private byte[] readByteBlock(DataInputStream dis) throws IOException {
        // Flag blocks carry a one-byte length, so at most 255 bytes, which holds feature indices
        // below 2040.
        int size = dis.readUnsignedByte();
        byte[] bytes = new byte[size];
        dis.read(bytes);
        return bytes;
    }

    private String readString(DataInputStream dis) throws IOException {
        int size = dis.readUnsignedShort();
        byte[] strBytes = new byte[size];
        dis.read(strBytes);
        // Length-prefixed UTF-8 with an unsigned 16-bit byte count, not the modified UTF-8 of
        // DataInputStream.readUTF.
        return new String(strBytes, "utf-8");
    }

    private Instant readInstant(DataInputStream dis) throws IOException {
        // Whole seconds since the Unix epoch, stored as a signed 64-bit value.
        long issuedSeconds = dis.readLong();
        return Instant.ofEpochSecond(issuedSeconds);
    }

}
