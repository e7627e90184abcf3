/*
 * Extends Box with the one-byte version and 24-bit flags that follow the basic header. It reads
 * them in applyHeader, writes them right after the header, and counts their four bytes in
 * headerSize.
 */
package de.lanteno.media.isom;

import de.lanteno.content.ByteUnit;

import java.io.IOException;

public class FullBox extends Box {
    private byte version;
    private int flags;

    public FullBox(IsomFile header, BoxType type) {
        super(header, type);
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public void applyHeader(BoxReader reader) throws IOException {
        // Replaces the base behaviour of skipping the payload: only version and flags are
        // consumed, leaving the reader just past these four bytes.
        this.version = reader.readByte();
        this.flags = reader.readInt24();
    }

    @Override
    public void write(BoxWriter writer) throws IOException {
        writeHeader(writer);
        writer.writeByte(version);
        writer.writeInt24(flags);
        writeContent(writer);
        writeChildren(writer);
    }

    @Override
    protected int headerSize() {
        // Example: 8 + 4 = 12 bytes, or 16 + 4 = 20 with large size.
        return super.headerSize() + 4;
    }

    @Override
    public String toString() {
        return String
                .format("['%s', size=%d (%s), version=%d, flags=0x%s]",
                        getType(), totalSize(),
                        ByteUnit.forSize(totalSize()).format(totalSize(), 2), version,
                        Integer.toHexString(flags));
    }
}
