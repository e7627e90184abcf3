/*
 * Holds the fields of a "gmin" full box: a 16-bit graphics mode, a three-element 16-bit colour
 * array and a 16-bit balance, followed by a reserved 16-bit word. read and write handle the fields
 * in the same order, so a box that is read and then written keeps its layout, with the reserved
 * word written back as zero. GMHD registers this class as one of its child box types.
 */
package de.lanteno.media.qt;

import com.google.common.base.Preconditions;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

public class GMIN extends FullBox {

    public static final BoxType TYPE   = BoxType.of("gmin");

    private short               graphicsMode;
    private short[]             opColor = new short[3];
    private short               balance;

    public GMIN(BoxHeader header) {
        super(header, TYPE);
        // The payload is 12 bytes: graphics mode 2, three colour shorts 6, balance 2, and 2 for
        // the reserved word.
        setSize(getHeaderSize() + 2 + 6 + 2 + 2);
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getGraphicsMode() {
        return graphicsMode;
    }

    public void setGraphicsMode(short graphicsMode) {
        this.graphicsMode = graphicsMode;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short[] getOpColor() {
        return opColor;
    }

    public void setOpColor(short[] opColor) {
        // The write loop always emits exactly three shorts, so a null array or one of any other
        // length is rejected here.
        Preconditions.checkArgument(opColor != null && opColor.length == 3);

        this.opColor = opColor;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getBalance() {
        return balance;
    }

    public void setBalance(short balance) {
        this.balance = balance;
    }

    @Override
    public void read(DataReader buf) {
        super.read(buf);

        graphicsMode = buf.readShort();
        // A new array is allocated on each read, so an array a caller got from getOpColor is not
        // overwritten.
        opColor = new short[3];
        for (int i = 0; i < 3; i++) {
            opColor[i] = buf.readShort();
        }
        balance = buf.readShort();
        // The reserved trailing word is consumed so the reader ends at the box boundary; its value
        // is dropped.
        buf.readShort();
    }

    @Override
    protected void write(DataWriter buf) {
        buf.writeShort(graphicsMode);
        for (int i = 0; i < 3; i++) {
            buf.writeShort(opColor[i]);
        }
        buf.writeShort(balance);
        // The reserved word is always written as zero, whatever was read.
        buf.writeShort((short) 0);
    }
}
