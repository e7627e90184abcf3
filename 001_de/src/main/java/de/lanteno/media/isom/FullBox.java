/*
 * Extends the plain box header with a one-byte version and 24-bit flags, written right after the
 * size and type.
 */
package de.lanteno.media.isom;

import de.lanteno.media.av.FourCC;

import de.lanteno.content.ByteUnit;

import java.io.IOException;

public class FullBox extends Box2 {

    private byte version;
    private int flags;

    public FullBox(MovieFile file, FourCC type) {
        super(file, type);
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
    public void read(ByteReader reader) {
        // Reads only the version and flags and does not skip the rest of the payload as Box2.read
        // does, so subclasses must consume their remaining bytes themselves.
        version = reader.readByte();
        flags = reader.readUInt24();
    }

    @Override
    public void write(ByteWriter out) throws IOException {
        super.write(out);
        out.writeByte(version);
        out.writeUInt24(flags);
    }

    @Override
    protected int headerSize() {
        // Adds four bytes for version and flags, so payload lengths computed as size minus
        // headerSize leave them out.
        return super.headerSize() + 4;
    }

    @Override
    public String toString() {
        return String.format("['%s', size=%d (%s), version=%d, flags=0x%s]",
          getType(),
          getSize(),
          ByteUnit.bestFit(getSize()).format(getSize(), 2),
          version,
          Integer.toHexString(flags));
    }

}
