/*
 * Keeps a track's 32-bit chunk offset table, which is either parsed from a file or filled one
 * offset at a time while writing. chunkCount, not the array length, says how many entries are
 * valid. The adders keep the box size at header + 4 + 4 per valid entry.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;

/**
 * Chunk Offset Box
 */
public class STCO extends FullBox {

    public static final FourCC TYPE = FourCC.of("stco");

    private int chunkCount;
    private int[] chunkOffsets;

    public STCO(MovieFile movieFile) {
        super(movieFile, TYPE);
        setSize(headerSize() + 4);
    }

    @BoxField
    @Bits(bits=32)
    public int getChunkCount() {
        return chunkCount;
    }

    @BoxField
    @Bits(bits=32)
    public int[] getChunkOffsets() {
        return chunkOffsets;
    }

    /**
     * Appends the file offset of the next chunk; this 32-bit table holds offsets below 4 GiB.
     */
    public void addChunkOffset(long offset) {
        Preconditions.checkArgument(offset >= 0 && offset <= 0xffffffffL, "chunk offset beyond 32 bits: %s", offset);
        // the table grows by doubling; write() and the size count only the chunks added
        if (chunkOffsets == null || chunkCount == chunkOffsets.length) {
            // Capacity starts at 16 and doubles, so the 17th offset grows 16 slots to 32. As a
            // result, getChunkOffsets can return trailing zero slots beyond getChunkCount.
            chunkOffsets = Arrays.copyOf(chunkOffsets == null ? new int[0] : chunkOffsets, Math.max(16, chunkCount * 2));
        }
        // The cast keeps the bit pattern, so an offset above Integer.MAX_VALUE is stored as a
        // negative int and written back with the same bits.
        chunkOffsets[chunkCount++] = (int) offset;
        setSize(headerSize() + 4 + (chunkCount * 4));
    }

    public void setChunkOffsets(int[] chunkOffsets) {
        this.chunkOffsets = chunkOffsets;
        // Replaces the table and counts every element of the given array as a chunk.
        this.chunkCount = chunkOffsets.length;
        setSize(headerSize() + 4 + (chunkOffsets.length * 4));
    }

    @Override
    public void read(ByteReader reader) {
        super.read(reader);
        chunkCount = reader.readInt();

        long available = getSize() - headerSize() - 4;
        // Dividing by 4 caps the count at what the box body can hold, checked before allocation.
        // For example, 40 bytes after the count field allow at most 10 entries.
        if (chunkCount < 0 || chunkCount > available / 4) {
            throw new IllegalArgumentException("invalid stco entry count: " + chunkCount);
        }

        chunkOffsets = new int[chunkCount];

        for (int i = 0; i < chunkCount; i++) {
            chunkOffsets[i] = reader.readInt();
        }
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(chunkCount);

        for (int i = 0; i < chunkCount; i++) {
            writer.writeInt(chunkOffsets[i]);
        }
    }
}
