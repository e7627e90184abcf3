package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Exposed;
import de.lanteno.media.isom.annotations.Width3;

public class TCMI extends FullBox {

    public static final BoxType TYPE = BoxType.fromString("tcmi");

    private short textFont;
    private short textFace;
    private short textSize;
    private long textColor;
    private long backgroundColor;
    private byte[] fontName;

    public TCMI(IsomFile file) {
        super(file, TYPE);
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
        this.fontName = fontName;
        setSize(totalSize() + fontName.length);
    }



    @Override
    public void applyHeader(BoxReader reader) {
        super.applyHeader(reader);
        this.textFont = reader.readShort();
        this.textFace = reader.readShort();
        this.textSize = reader.readShort();
        reader.readShort(); //reserved;
        this.textColor = reader.readUInt48();
        this.backgroundColor = reader.readUInt48();
        final int fontNameBodyLen = Byte.toUnsignedInt(reader.readByte());
        this.fontName = new byte[fontNameBodyLen];
        for (int i = 0; i < fontName.length; i++) {
            fontName[i] = reader.readByte();
        }
    }


    @Override
    protected void writeContent(BoxWriter writer) {
        writer.writeShort(textFont);
        writer.writeShort(textFace);
        writer.writeShort(textSize);
        writer.writeShort((short)0); //reserved
        writer.writeUInt48(textColor);
        writer.writeUInt48(backgroundColor);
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
    public static class TMCD extends Box {

        private static final de.lanteno.media.isom.Box.Registry parentTypes = new Registry();

        static {
            parentTypes.register(TCMI.class);
        }

        public static final BoxType TYPE = BoxType.fromString("tmcd");

        public TMCD(IsomFile file) {
            super(file, TYPE);
            setSize(headerSize());
        }

        @Override
        public void applyHeader(BoxReader reader) {
            readChildren(reader, parentTypes);
        }
    }



}
