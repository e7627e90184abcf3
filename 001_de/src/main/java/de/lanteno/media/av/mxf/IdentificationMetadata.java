/*
 * Parses an identification set into a string map keyed by fixed names, reading local tags until
 * the packet's end. Text tags are read as strings of tag.size bytes, and version tags as five
 * unsigned shorts. The timestamp tag is a two-byte year plus six bytes, and the uid tags are 16
 * bytes rendered in hex. The getters look up the map, so each returns null when its tag was
 * absent. An unknown tag makes parse throw.
 */
package de.lanteno.media.av.mxf;

import java.util.HashMap;
import java.util.Map;

import de.lanteno.base.DebugDumps;
import de.lanteno.bits.BitReader;

public class IdentificationMetadata extends BasePacket {

    /**
     * A repeated tag overwrites the earlier value under the same key.
     */
    private Map<String, String> dictionary = new HashMap<>();

    @Override public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);

        while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
            Tag tag = Tag.read(packet.reader);

            switch (tag.tag) {
            case 0x3c01:
                // company name
                dictionary.put("company_name", packet.reader.readString(tag.size));
                break;
            case 0x3c02:
                // product name
                dictionary.put("product_name", packet.reader.readString(tag.size));
                break;
            case 0x3c03:
                // product version
                dictionary.put("product_version", readVersionTuple(packet.reader));
                break;
            case 0x3c04:
                // version string
                dictionary.put("version_string", packet.reader.readString(tag.size));
                break;
            case 0x3c05:
                // product uid
                dictionary.put("product_uid", DebugDumps.toHexString(packet.reader.readBytes(16)));
                break;
            case 0x3c06:
                // modification date
                dictionary.put("modification_date", readTimestamp(packet.reader));
                break;
            case 0x3c07:
                // toolkit version
                dictionary.put("toolkit_version", readVersionTuple(packet.reader));
                break;
            case 0x3c08:
                // application platform
                dictionary.put("application_platform", packet.reader.readString(tag.size));
                break;
            case 0x3c09:
                // "generation UID"
                dictionary.put("generation_uid", DebugDumps.toHexString(packet.reader.readBytes(16)));
                break;
            case 0x3c0a:
                // "uid"
                dictionary.put("uid", DebugDumps.toHexString(packet.reader.readBytes(16)));
                 break;
            default:
                throw new IllegalStateException("unknown tag " + tag);
            }
        }

        return this;
    }

    /**
     * Reads five unsigned two-byte values, ten bytes in all, and joins them with dots. For
     * example, 1, 2, 0, 7, 3 become "1.2.0.7.3".
     */
    private String readVersionTuple(BitReader bitReader) {
        int major = bitReader.readUnsignedShort();
        int minor = bitReader.readUnsignedShort();
        int patch = bitReader.readUnsignedShort();
        int build = bitReader.readUnsignedShort();
        int release = bitReader.readUnsignedShort();
        return String.format("%d.%d.%d.%d.%d", major, minor, patch, build, release);
    }

    /**
     * Consumes eight bytes: a two-byte year, then month, day, hour, minute and second as single
     * unsigned bytes, then one more byte.
     */
    private String readTimestamp(BitReader bitReader) {
        int year = bitReader.readUnsignedShort();
        byte[] rest = bitReader.readBytes(6);
        // The last byte is multiplied by 4 to give milliseconds, e.g. 25 prints as .100. Masking
        // with 0xFF keeps bytes above 127 positive.
        return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", year,
                rest[0] & 0xFF, rest[1] & 0xFF, rest[2] & 0xFF,
                rest[3] & 0xFF, rest[4] & 0xFF, (rest[5] & 0xFF) * 4);
    }

    public String getCompanyName() {
        return dictionary.get("company_name");
    }

    public String getProductName() {
        return dictionary.get("product_name");
    }

    public String getProductVersion() {
        return dictionary.get("product_version");
    }

    public String getApplicationPlatform() {
        return dictionary.get("application_platform");
    }

    public String getGenerationUID() {
        return dictionary.get("generation_uid");
    }

    public String getUID() {
        return dictionary.get("uid");
    }

    @Override public String toString() {
        return "IdentificationMetadata{" +
                "dict=" + dictionary +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
