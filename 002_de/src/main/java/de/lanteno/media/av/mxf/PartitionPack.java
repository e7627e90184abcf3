/*
 * Parses a partition pack. Two bytes of klvPacket.value pick the partition type and status, and
 * then a fixed run of fields is read from the packet's reader. For an unrecognised type the method
 * returns right after setting the type, so the status and every numeric field keep their defaults.
 * The getters expose the version, KAG size, status and operational pattern once readPack or parse
 * has run.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

public class PartitionPack extends MxfStructure {

    private String type;
    private int majorVersion;
    private int minorVersion;
    private int kagSize;
    private long partition;
    private long prevPartition;
    private long footerPartition;
    private long headerByteCount;
    private long indexByteCount;
    private int indexSid;
    private long bodyOffset;
    private int bodySid;
    private OperationalPattern operationalPattern;
    private int numEssenceContainers;
    private String status;

    public PartitionPack() {
    }

    public OperationalPattern getOperationalPattern() {
        return operationalPattern;
    }

    public String getStatus() {
        return status;
    }

    public int getKagSize() {
        return kagSize;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public PartitionPack readPack(final KlvPacket klvPacket) {
        setKlvPacket(klvPacket);

        // The type byte is examined before anything is read from the reader, so an unknown type
        // leaves the reader where it was.
        if (klvPacket.value[13] == 0x02) {
            type = "Header";
        } else if (klvPacket.value[13] == 0x03) {
            type = "BodyPartition";
        } else if (klvPacket.value[13] == 0x04) {
            type = "Footer";
        } else {
            type = "UNKNOWN";
            return this;
        }

        // Byte 14 values 1 to 4 map to the four status strings; any other value gives "unknown"
        // without stopping the parse.
        if (klvPacket.value[14] == 1) {
            status = "Open and Incomplete";
        } else if (klvPacket.value[14] == 2) {
            status = "Closed and Incomplete";
        } else if (klvPacket.value[14] == 3) {
            status = "Open and Complete";
        } else if (klvPacket.value[14] == 4) {
            status = "Closed and Complete";
        } else {
            status = "unknown";
        }

        // A footer, type 4, must have status 2 or 4, the two closed states, or
        // IllegalStateException is thrown.
        if (klvPacket.value[13] == 0x04) {
            checkState(klvPacket.value[14] == 0x02 || klvPacket.value[14] == 0x04, "Header partition pack is not closed");
        }


        // The fields are read in this fixed order, 84 bytes from the two version words through the
        // essence container count, so reordering these lines would misplace every later value.
        majorVersion = klvPacket.reader.readUInt16();
        minorVersion = klvPacket.reader.readUInt16();
        kagSize = klvPacket.reader.readUInt32();
        partition = klvPacket.reader.readUInt64();
        prevPartition = klvPacket.reader.readUInt64();
        footerPartition = klvPacket.reader.readUInt64();
        headerByteCount = klvPacket.reader.readUInt64();
        indexByteCount = klvPacket.reader.readUInt64();
        indexSid = klvPacket.reader.readUInt32();
        bodyOffset = klvPacket.reader.readUInt64();
        bodySid = klvPacket.reader.readUInt32();
        operationalPattern = OperationalPattern.read(klvPacket.reader);

        numEssenceContainers = klvPacket.reader.readUInt32();

        // Only reading past the packet end is rejected; a pack that leaves bytes unread still
        // passes.
        checkState(klvPacket.reader.position() <= klvPacket.position + klvPacket.getTotalLength(), "overread buffer");

        return this;
    }

    @Override
    public String toString() {
        return "PartitionPack{" +
                "type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", majorVersion=" + majorVersion +
                ", minorVersion=" + minorVersion +
                ", kagSize=" + kagSize +
                ", partition=" + partition +
                ", prevPartition=" + prevPartition +
                ", footerPartition=" + footerPartition +
                ", headerByteCount=" + headerByteCount +
                ", indexByteCount=" + indexByteCount +
                ", indexSid=" + indexSid +
                ", bodyOffset=" + bodyOffset +
                ", bodySid=" + bodySid +
                ", op=" + operationalPattern +
                ", numEssenceContainer=" + numEssenceContainers +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }

    @Override
    MxfElement parse(final KlvPacket klvPacket) {
        return readPack(klvPacket);
    }
}
