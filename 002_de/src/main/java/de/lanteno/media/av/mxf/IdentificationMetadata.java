/*
 * Decodes an identification set from a KLV packet into a string map. parse reads every local tag
 * until the packet ends and converts text, version, timestamp and 16-byte identifier values to
 * strings under fixed keys. The getters look those keys up. Any tag number not listed in parse
 * stops parsing with IllegalStateException.
 */
package de.lanteno.media.av.mxf;

import java.util.HashMap;
import java.util.Map;

import de.lanteno.base.HexUtil;
import de.lanteno.io.bits.BitReader;

public class IdentificationMetadata extends MxfStructure {
    private Map<String, String> properties;

    public IdentificationMetadata() {
        this.properties = new HashMap<>();
    }


    @Override
    public MxfElement parse(KlvPacket klvPacket) {
        setKlvPacket(klvPacket);
        // Stops at the packet's start plus its total length. A repeated tag overwrites the earlier
        // map entry.
        while (klvPacket.reader.getPosition() < klvPacket.position+klvPacket.getTotalLength()) {
            Tag tag = Tag.read(klvPacket.reader);
            switch (tag.tag) {
                case 15361:
                    properties.put("company_name", klvPacket.reader.readString(tag.size));
                    break;
                case 15362:
                    properties.put("product_name", klvPacket.reader.readString(tag.size));
                    break;
                case 15363:
                    properties.put("product_version", readVersion(klvPacket.reader));
                    break;
                case 15364:
                    properties.put("version_string", klvPacket.reader.readString(tag.size));
                    break;
                case 15365:
                    // Reads exactly 16 bytes and hex-encodes them. tag.size is not consulted here,
                    // nor in the version and timestamp branches, which also read fixed widths.
                    properties.put("product_uid", HexUtil.toHexString(klvPacket.reader.readBytes(16)));
                    break;
                case 15366:
                    properties.put("modification_date", readTimestamp(klvPacket.reader));
                    break;
                case 15367:
                    properties.put("toolkit_version", readVersion(klvPacket.reader));
                    break;
                case 15368:
                    properties.put("application_platform", klvPacket.reader.readString(tag.size));
                    break;
                case 15369:
                    properties.put("generation_uid", HexUtil.toHexString(klvPacket.reader.readBytes(16)));
                    break;
                case 15370:
                    properties.put("uid", HexUtil.toHexString(klvPacket.reader.readBytes(16)));
                    break;
                default:
                    // Nothing is skipped or delegated here, so a single tag number not listed
                    // above aborts the whole parse.
                    throw new IllegalStateException("unknown tag " + tag);
            }
        }
        return this;
    }

    private String readVersion(BitReader reader) {
        // Reads five unsigned 16-bit values, 10 bytes in all. For example, 1, 2, 0, 5, 0 becomes
        // "1.2.0.5.0".
        int major = reader.readUnsignedShort();
        int minor = reader.readUnsignedShort();
        int patch = reader.readUnsignedShort();
        int build = reader.readUnsignedShort();
        int revision = reader.readUnsignedShort();
        return String.format("%d.%d.%d.%d.%d", major, minor, patch, build, revision);
    }

    private String readTimestamp(BitReader reader) {
        // Reads a 16-bit year followed by six single bytes, formatted as year-month-day
        // hour:minute:second. The last byte is multiplied by 4 and printed with three digits, so a
        // last byte of 25 prints as ".100".
        int year = reader.readUnsignedShort();
        byte[] rest = reader.readBytes(6);
        return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", year,
                rest[0] & 0xFF, rest[1] & 0xFF, rest[2] & 0xFF,
                rest[3] & 0xFF, rest[4] & 0xFF, (rest[5] & 0xFF) * 4);
    }

    /**
     * Each getter returns null when its tag was absent from the parsed packet, since HashMap.get
     * finds no key.
     */
    public String getCompanyName() {
        return properties.get("company_name");
    }

    public String getProductName() {
        return properties.get("product_name");
    }

    public String getProductVersion() {
        return properties.get("product_version");
    }

    public String getApplicationPlatform() {
        return properties.get("application_platform");
    }

    public String getGenerationUid() {
        return properties.get("generation_uid");
    }

    public String getUid() {
        return properties.get("uid");
    }

    @Override
    public String toString() {
        return "IdentificationMetadata{" +
                "dict=" + properties +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }

}
