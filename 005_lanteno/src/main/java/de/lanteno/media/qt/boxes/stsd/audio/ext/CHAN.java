/*
 * Holds a channel layout box: a 32-bit layout tag, a 32-bit channel bitmap and a counted list of
 * channel descriptions, each with flags, a label and three float coordinates. read fills these
 * after the full-box header, building the description array from the count in the stream.
 * writeFields emits the fields back in the same order with the array's length as the count,
 * writing a zero count when no descriptions are set.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import java.util.ArrayList;
import java.util.List;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

public class CHAN extends FullBox {

    public static final BoxType TYPE = BoxType.fromName("chan");

    private int channelLayoutTag;

    private int channelBitmap;

    private ChannelDescription[] channelDescriptions;

    public CHAN(BoxHeader header) {
        super(header, TYPE);
        // 12 bytes: layout tag, channel bitmap and the description count, each 32 bits.
        // A new box has no descriptions.
        setSize(getHeaderSize() + 12);
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getChannelLayoutTag() {
        return channelLayoutTag;
    }

    public void setChannelLayoutTag(int channelLayoutTag) {
        this.channelLayoutTag = channelLayoutTag;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getChannelBitmap() {
        return channelBitmap;
    }

    public void setChannelBitmap(int channelBitmap) {
        this.channelBitmap = channelBitmap;
    }

    @BoxField
    public ChannelDescription[] getChannelDescriptions() {
        return channelDescriptions;
    }

    @Override
    public void read(DataReader reader) {
        super.read(reader);
        channelLayoutTag = reader.readInt();
        channelBitmap = reader.readInt();
        final int descriptionCount = reader.readInt();
        // The count is read as a signed int, so a stored value of 2^31 or more turns negative and
        // is rejected; the message shows it unsigned, so a stored 0xFFFFFFFF is reported as
        // 4294967295.
        if (descriptionCount < 0) {
            throw new IllegalArgumentException("Invalid channel description count: "
                    + Integer.toUnsignedLong(descriptionCount));
        }
        final List<ChannelDescription> descriptions = new ArrayList<>();
        // Each description takes 20 bytes in the stream: flags, label and three coordinates.
        for (int i = 0; i < descriptionCount; i++) {
            final ChannelDescription channelDescription = new ChannelDescription();
            descriptions.add(channelDescription);
            channelDescription.flags = reader.readInt();
            channelDescription.label = reader.readInt();
            channelDescription.coordinates = new float[3];
            // Coordinates are stored as raw 32-bit IEEE-754 patterns; writeFields reverses this
            // with floatToRawIntBits.
            channelDescription.coordinates[0] = Float.intBitsToFloat(reader.readInt());
            channelDescription.coordinates[1] = Float.intBitsToFloat(reader.readInt());
            channelDescription.coordinates[2] = Float.intBitsToFloat(reader.readInt());
        }
        // A zero count yields an empty array, not null, so getChannelDescriptions returns null
        // only for a box that was never read.
        channelDescriptions = descriptions.toArray(new ChannelDescription[0]);
    }

    @Override
    protected void writeFields(DataWriter writer) {
        writer.writeInt(channelLayoutTag);
        writer.writeInt(channelBitmap);
        // A null array is written as a zero count with no entries.
        final ChannelDescription[] descriptions =
                channelDescriptions == null ? new ChannelDescription[0] : channelDescriptions;
        writer.writeInt(descriptions.length);
        // Each description in the order read reads it: flags, label, then three 32-bit floats.
        for (ChannelDescription description : descriptions) {
            writer.writeInt(description.flags);
            writer.writeInt(description.label);
            for (float coordinate : description.coordinates) {
                writer.writeInt(Float.floatToRawIntBits(coordinate));
            }
        }
    }
}
