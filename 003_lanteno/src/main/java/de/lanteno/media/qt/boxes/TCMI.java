/*
 * Reads and writes a full box of text display settings: three 16-bit text fields, a reserved
 * 16-bit zero, two 48-bit colors, and a font name stored as a one-byte length followed by that
 * many bytes. Each color travels as an int plus a short and is rebuilt into the low 48 bits of a
 * long. The nested TMCD is a container that parses its children through a registry holding TCMI.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Exposed;
import de.lanteno.media.isom.annotations.Width3;

import java.io.IOException;

public class TCMI extends FullBox {

    public static final FourCC TYPE = FourCC.of("tcmi");

    private short textFont;
    private short textFace;
    private short textSize;
    private long textColor;
    private long backgroundColor;
    private byte[] fontName;

    public TCMI(MovieFile file) {
        super(file, TYPE);
        // The 21 payload bytes are 2+2+2+2 for the shorts and the reserved field, 6+6 for the
        // colors, and 1 for an empty font-name length.
        setSize(headerSize() + 21);
    }


    @MethodMarker
    @Width3(intSize = 16)
    public short getTextFont() {
        return textFont;
    }

    public void setTextFont(short textFont) {
        this.textFont = textFont;
    }

    @MethodMarker
    @Width3(intSize = 16)
    public short getTextFace() {
        return textFace;
    }

    public void setTextFace(short textFace) {
        this.textFace = textFace;
    }

    @MethodMarker
    @Width3(intSize = 16)
    public short getTextSize() {
        return textSize;
    }

    public void setTextSize(short textSize) {
        this.textSize = textSize;
    }

    @MethodMarker
    @Width3(intSize = 48)
    public long getTextColor() {
        return textColor;
    }

    public void setTextColor(long textColor) {
        this.textColor = textColor;
    }

    @MethodMarker
    @Width3(intSize = 48)
    public long getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(long backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @MethodMarker
    @Exposed
    public byte[] getFontName() {
        return fontName;
    }

    public void setFontName(byte[] fontName) {
        // Removes the old name's length from the size and adds the new one, so replacing a 3-byte
        // name with a 5-byte one grows the size by 2.
        setSize(getSize() - (this.fontName == null ? 0 : this.fontName.length) + fontName.length);
        this.fontName = fontName;
    }



    @Override
    public void read(ByteReader reader) {
        super.read(reader);
        this.textFont = reader.readShort();
        this.textFace = reader.readShort();
        this.textSize = reader.readShort();
        reader.readShort(); //reserved;
        // The int fills bits 47..16 and the unsigned short fills bits 15..0. Masking both stops
        // sign extension, so int 0x00010002 and short 0x0003 give 0x000100020003.
        this.textColor = (reader.readInt() & 0xffffffffL) << 16 | (reader.readShort() & 0xffff);
        this.backgroundColor = (reader.readInt() & 0xffffffffL) << 16 | (reader.readShort() & 0xffff);
        // The length byte is read unsigned, so a name of 0 to 255 bytes follows.
        final int fontNameBodyLen = Byte.toUnsignedInt(reader.readByte());
        this.fontName = new byte[fontNameBodyLen];
        for (int i = 0; i < fontName.length; i++) {
            fontName[i] = reader.readByte();
        }
    }


    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writer.writeShort(textFont);
        writer.writeShort(textFace);
        writer.writeShort(textSize);
        writer.writeShort((short)0); //reserved
        // Shifting right by 16 recovers the upper 32 bits of the 48-bit color, and the short cast
        // keeps the lower 16, reversing what read does.
        writer.writeInt((int) (textColor >> 16));
        writer.writeShort((short) textColor);
        writer.writeInt((int) (backgroundColor >> 16));
        writer.writeShort((short) backgroundColor);
        // A null name is written as a zero length byte, matching the 21-byte size the constructor
        // assumes.
        if (fontName == null) {
            writer.writeByte((byte)0);
        } else {
            writer.writeByte((byte)fontName.length);
            for (byte b : fontName) {
                writer.writeByte(b);
            }
        }

    }



    //"tmcd"
    public static class TMCD extends Box2 {

        /**
         * Filled once in the static block with TCMI, the only type this container's read passes to
         * readChildrenWith.
         */
        private static final BoxRegistry parentTypes = new BoxRegistry();

        static {
            parentTypes.register(TCMI.class);
        }

        public static final FourCC TYPE = FourCC.of("tmcd");

        public TMCD(MovieFile file) {
            super(file, TYPE);
            setSize(headerSize());
        }

        @Override
        public void read(ByteReader reader) {
            readChildrenWith(reader, parentTypes);
        }

        @Override
        public void write(ByteWriter writer) throws IOException {
            super.write(writer);
            writeChildren(writer);
        }
    }



}
