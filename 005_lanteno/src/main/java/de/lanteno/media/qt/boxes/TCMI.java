package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.BytesField;
import de.lanteno.media.isom.annotation.FixedBits;

/**
 * Time Code Media Information
 */
public class TCMI extends FullBox {

    public static final BoxType TYPE = BoxType.fromName("tcmi");

    private short textFont;
    private short textFace;
    private short textSize;
    private long backColor;
    private long foreColor;
    private byte[] fontName;

    public TCMI(BoxHeader header) {
        super(header, TYPE);
        // 21 bytes follow the header: font, face, size and a reserved short (4 × 2), two 48-bit
        // colors (2 × 6) and the font name's length byte (1).
        setSize(getHeaderSize() + 21);
    }

    /**
     * ID of the font family (used like the font field in a QuickDraw graphics port)
     */
    @BoxField
    @FixedBits(bits = 16)
    public short getTextFont() {
        return textFont;
    }

    public void setTextFont(short textFont) {
        this.textFont = textFont;
    }

    /**
     * Text face (used like the txFace field in a QuickDraw graphics port).
     */
    @BoxField
    @FixedBits(bits = 16)
    public short getTextFace() {
        return textFace;
    }

    public void setTextFace(short textFace) {
        this.textFace = textFace;
    }

    /**
     * Text size
     */
    @BoxField
    @FixedBits(bits = 16)
    public short getTextSize() {
        return textSize;
    }

    public void setTextSize(short textSize) {
        this.textSize = textSize;
    }

    /**
     * A 48-bit RGB value specifying the text background color (used like the
     * bkColor field in a QuickDraw graphics port).
     */
    @BoxField
    @FixedBits(bits = 48)
    public long getBackColor() {
        return backColor;
    }

    public void setBackColor(long backColor) {
        this.backColor = backColor;
    }

    /**
     * A 48-bit value specifying the text foreground color (used like the
     * rgbFgColor field in a QuickDraw GrafPort).
     */
    @BoxField
    @FixedBits(bits = 48)
    public long getForeColor() {
        return foreColor;
    }

    public void setForeColor(long foreColor) {
        this.foreColor = foreColor;
    }

    /**
     * Pascal string specifying the font name.
     */
    @BoxField
    @BytesField
    public byte[] getFontName() {
        return fontName;
    }

    public void setFontName(byte[] fontName) {
        // Swaps the old name's bytes for the new one's, since the length byte is already in the
        // fixed 21. The name must not be null here.
        setSize(getSize() - (this.fontName == null ? 0 : this.fontName.length) + fontName.length);
        this.fontName = fontName;
    }

    @Override
    public void read(DataReader reader) {
        super.read(reader);
        textFont = reader.readShort();
        textFace = reader.readShort();
        textSize = reader.readShort();
        // Reserved 16 bits are discarded; writeFields writes zero in their place.
        reader.readShort(); // reserved
        backColor = reader.readInt48();
        foreColor = reader.readInt48();
        // The length prefix is read unsigned, so names run 0 to 255 bytes; a prefix byte of 0xFF
        // gives 255, not -1.
        fontName = new byte[Byte.toUnsignedInt(reader.readByte())];
        for (int i = 0; i < fontName.length; i++) {
            fontName[i] = reader.readByte();
        }
    }

    @Override
    protected void writeFields(DataWriter writer) {
        writer.writeShort(textFont);
        writer.writeShort(textFace);
        writer.writeShort(textSize);
        writer.writeShort((short) 0);
        writer.writeInt48(backColor);
        writer.writeInt48(foreColor);
        // A null name is written as a zero-length Pascal string, so reading it back yields an
        // empty array rather than null.
        if (fontName == null) {
            writer.writeByte((byte) 0);
        } else {
            writer.writeByte((byte) fontName.length);
            for (byte c : fontName) {
                writer.writeByte(c);
            }
        }
    }

    /**
     * Container whose registry knows only TCMI, so any other child type is not resolved to a typed
     * box here.
     */
    public static class TMCD extends ContainerBox {

        private static final BoxRegistry boxRegistry = new BoxRegistry();

        static {
            boxRegistry.register(TCMI.class);
        }

        public static final BoxType TYPE = BoxType.fromName("tmcd");

        public TMCD(BoxHeader header) {
            super(header, TYPE);
            // Size starts at the header alone; this box has no fields of its own.
            setSize(getHeaderSize());
        }

        @Override
        public void read(DataReader reader) {
            readChildren(reader, boxRegistry);
        }

    }
}
