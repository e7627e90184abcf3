/*
 * Finds MPEG start codes (the bytes 00 00 01 followed by a type byte) in a byte buffer and turns
 * each one into a unit object through the matching class's factory. findUnit scans from one
 * position and returns the first recognized unit. listUnits, findUnitOfType and findUnitBefore
 * call it repeatedly, each time restarting a little past the last unit's offset. The package-level
 * helpers check a start code at a known offset and move a BitReader over stuffing bits or to the
 * next prefix. main maps a container file, locates boxes by their four-character code and prints
 * the units found inside them.
 */
package de.lanteno.media.av.mpeg;

import com.google.common.base.Preconditions;

import de.lanteno.base.DebugDumps;
import de.lanteno.bitio.BitReader;
import de.lanteno.media.av.FourCC;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

/**
 * Scans a buffer for start codes and the units they begin.
 */
public class MpegScanner {
    public static final int PICTURE_START_CODE = 0x00;
    public static final int VIDEO_OBJECT_START_CODE = 0x20;
    public static final int USER_DATA_START_CODE = 0xb2;
    public static final int GROUP_OF_VOP_START_CODE = 0xb3;
    public static final int VISUAL_OBJECT_SEQUENCE_START_CODE = 0xb0;
    public static final int EXTENSION_START_CODE = 0xb5;
    public static final int VOP_START_CODE = 0xb6;
    public static final int SLICE_START_CODE = 0xf7;

    /**
     * Collects every unit up to the end of the scan. Each find restarts at the unit offset plus
     * its header length, or plus 1 when that length is 0, so the same start code is not matched
     * twice: a unit at 100 with header length 3 moves the next scan to 103, where the first word
     * read is bytes 103 to 106.
     */
    public static Iterable<MpegUnit> listUnits(ByteBuffer buffer) {
        List<MpegUnit> units = new LinkedList<>();
        MpegUnit unit;
        int position = 0;
        while ((unit = findUnit(buffer, position)) != null) {
            System.err.println("FOUND at " + unit.getOffset() + " header: " + unit);
            units.add(unit);
            int adjust = unit.getHeaderLength() > 0 ? unit.getHeaderLength() : 1;
            position = unit.getOffset() + adjust;
        }
        return units;
    }

    public static MpegUnit firstUnit(ByteBuffer buffer) {
        return findUnit(buffer, 0);
    }

    /**
     * Returns the first unit whose start code lies at or after position, or null if none is found.
     * Codes 0x05, 0x36 and 0xa2 are logged and skipped. Any other type byte not listed in the
     * switch throws IllegalStateException, so the scan stops at the first such code.
     */
    public static MpegUnit findUnit(ByteBuffer buffer, int position) {
        // The debug dump starts up to 4 bytes before position, clamped at 0, and stops at the limit.
        int back = Math.max(0, position - 4);
        System.err.println(back + ": " + DebugDumps.hexDumpAt(buffer, Math.min(16, buffer.limit() - back), back));
        int offset = position;
        BitReader bitReader = new BitReader(buffer, position);
        // b is a sliding 32-bit window over the last four bytes read. Its first byte sits at
        // getBytePosition() - 4, which is the offset each factory receives.
        int b = bitReader.readInt();
        // Scanning ends, returning null, once fewer than four unread bytes remain past the reader
        // position.
        while (bitReader.getBytePosition() < buffer.limit() - 3) {
            // Matches a window of 00 00 01 xx. For the bytes 00 00 01 B3 the window is 0x000001b3
            // and header is 0xb3.
            if ((b & 0xffff_ff00) == 0x100) {
                int header = b & 0xff;
                switch (header) {
                    case PICTURE_START_CODE:
                        // A type byte of 0x00 is handled as a user data group.
                        return UserDataGroup.create(buffer, (int) (bitReader.getBytePosition() - 4), header);
                    case VIDEO_OBJECT_START_CODE:
                        return VideoObjectLayer.create(buffer, (int) (bitReader.getBytePosition() - 4));
                    case VISUAL_OBJECT_SEQUENCE_START_CODE:
                        return VisualObjectSequence.create(buffer, (int) (bitReader.getBytePosition() - 4));
                    case USER_DATA_START_CODE:
                        return UserDataSegment.create(buffer, (int) (bitReader.getBytePosition() - 4));
                    case GROUP_OF_VOP_START_CODE:
                        return GroupOfPictures.parse(buffer, (int) (bitReader.getBytePosition() - 4));
                    case VOP_START_CODE:
                        return VideoObjectPlane.create(buffer, (int) (bitReader.getBytePosition() - 4));
                    case SLICE_START_CODE:
                        return UnknownUnit.create(buffer, (int) (bitReader.getBytePosition() - 4), header);
                    case EXTENSION_START_CODE:
                        return VisualObject.create(buffer, ((int) (bitReader.getBytePosition() - 4)));
                    case 0x05:
                    case 0x36:
                    case 0xa2:
                        System.err.println("ignoring " + Integer.toHexString(header));
                        break;
                    default:
                        throw new IllegalStateException("unknown metadata 0x" + String.format("%02x", header));
                }
            }
            // Shifting drops the oldest byte and appends the next one, so the window advances one
            // byte per pass.
            b = (b << 8) | bitReader.readByte();
        }
        return null;
    }

    public static <T extends MpegUnit> T findUnitOfType(ByteBuffer buffer, Class<T> type) {
        return findUnitOfType(buffer, 0, type);
    }

    /**
     * Uses the same restart rule as listUnits. Returns the first unit that is an instance of type,
     * or null if the scan runs out.
     */
    public static <T extends MpegUnit> T findUnitOfType(ByteBuffer buffer, int position, Class<T> type) {
        MpegUnit unit;
        while ((unit = MpegScanner.findUnit(buffer, position)) != null) {
            if (type.isInstance(unit)) {
                return type.cast(unit);
            }
            int adjust = unit.getHeaderLength() > 0 ? unit.getHeaderLength() : 1;
            position = unit.getOffset() + adjust;
        }
        return null;
    }

    /**
     * Works like findUnitOfType, but returns null as soon as a unit of the stop class is met. type
     * is tested first, so a unit that is an instance of both classes is returned.
     */
    public static <T extends MpegUnit, S extends MpegUnit> T findUnitBefore(ByteBuffer buffer, int position, Class<T> type, Class<S> stop) {
        MpegUnit unit;
        while ((unit = MpegScanner.findUnit(buffer, position)) != null) {
            if (type.isInstance(unit)) {
                return type.cast(unit);
            }
            if (stop.isInstance(unit))
                break;
            int adjust = unit.getHeaderLength() > 0 ? unit.getHeaderLength() : 1;
            position = unit.getOffset() + adjust;
        }
        return null;
    }

    /**
     * Reads the 32-bit word at offset and requires it to equal 0x000001 followed by typeCode. Any
     * other word throws IllegalStateException, with both values shown in hex.
     */
    static void checkStartCode(ByteBuffer buffer, int offset, int typeCode) {
        BitReader bitReader = new BitReader(buffer, offset);
        int got = bitReader.readInt();
        int expected = startCodeWord(typeCode);
        Preconditions.checkState(expected == got, String.format("invalid packet data, expected %08x, was  %08x", expected, got));
    }

    /**
     * Example: 0xb3 gives 0x000001b3.
     */
    static int startCodeWord(int typeCode) {
        return 0x100 | typeCode;
    }

    /**
     * Diagnostic entry point. It looks for the esds box and then the mp4v box; each match
     * overwrites range, so the first listing covers the last box found. It then lists the mdat
     * box, calling parseBody on every unit before printing it.
     */
    public static void main(String[] args) throws IOException {
        RandomAccessFile raf = new RandomAccessFile("/Volumes/Macintosh HD/Users/user/devel/sample-db/special_content/color_frames_mpeg4_1080_50i_bff_ffmpeg.mov", "r");
        FileChannel fc = raf.getChannel();
        int[] range = new int[2];
        findChunkOffset(fc, FourCC.fromString("esds").getCode(), range);
        findChunkOffset(fc, FourCC.fromString("mp4v").getCode(), range);
        for (MpegUnit unit : unitsInRange(fc, range[0], range[1])) {
            System.err.println(unit.getOffset() + ": " + unit.parseBody());
        }
        int[] mdat = new int[2];
        findChunkOffset(fc, FourCC.fromString("mdat").getCode(), mdat);
        for (MpegUnit unit : unitsInRange(fc, mdat[0], mdat[1])) {
            System.err.println(unit.getOffset() + ": " + unit.parseBody());
        }

        fc.close();
        raf.close();
    }

    /**
     * Maps the whole file and slides a 32-bit window over it one byte at a time, looking for
     * target. On a match, range[0] gets the offset of the four-character code and range[1] gets
     * the 32-bit value in the four bytes before it, which is the box size. If target never
     * appears, range is left unchanged.
     */
    private static void findChunkOffset(FileChannel fc, int target, int[] range) throws IOException {
        System.err.println(Integer.toHexString(target));
        MappedByteBuffer buffer = null;
        buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
        // After this read, current holds bytes 0 to 3, and each later shift keeps it holding bytes
        // position to position + 3.
        int current = buffer.getInt();
        for (int position = 0; position < fc.size() - 4; position++) {
            if (current == target) {
                System.err.println("offset=" + position);
                int size = buffer.getInt(position - 4);
                System.err.println("size=" + size);
                range[0] = position;
                range[1] = size;
                break;
            }
            current = (current << 8) | buffer.get();
        }
    }

    /**
     * Maps length bytes starting at offset and scans them with listUnits, so the offsets of the
     * returned units are relative to offset, not to the file start. Regions under 1000 bytes are
     * dumped in binary and hex first.
     */
    public static Iterable<MpegUnit> unitsInRange(FileChannel fc, int offset, int length) throws IOException {
        MappedByteBuffer buffer = buffer = fc.map(FileChannel.MapMode.READ_ONLY, offset, length);
        // load() asks the OS to bring the mapped region into physical memory before scanning.
        buffer.load();
        if (length < 1000) {
            System.err.println(DebugDumps.binaryDumpOf(buffer, length));
            System.err.println(DebugDumps.hexDumpOf(buffer, length));
        }
        return listUnits(buffer);
    }

    /**
     * Requires one 0 bit followed by 1 bits up to the next byte boundary; any other bit throws
     * IllegalArgumentException. If the 0 bit was the last bit of its byte, no ones are read.
     */
    static void skipStuffing(BitReader reader) {
        Preconditions.checkArgument(reader.readBit() == 0, "expected zero bit");
        while (!reader.isByteAligned()) {
            Preconditions.checkArgument(reader.readBit() == 1, "expected stuffing bit");
        }
    }

    /**
     * Moves the reader to the next byte-aligned start code prefix (0x000001), so that the next
     * read returns the start code; trailing bits of the current byte are dropped.
     */
    static void skipToStartCode(BitReader reader) {
        while (!reader.isByteAligned()) {
            reader.readBit();
        }
        while (!reader.peekMatches(1, 24)) {
            reader.readByte();
        }
    }
}
