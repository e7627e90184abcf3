/*
 * Parses a full box holding five signed 32-bit values, read in this order after the header: a
 * composition shift, the least and greatest display offsets, and the display start and end times.
 * The values are filled only by applyHeader and exposed through getters, and the constructor sets
 * no size.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class CSLG extends FullBox {

    public static final BoxType TYPE = BoxType.fromString("cslg");

    private int compositionShift;
    private int leastDisplayOffset;
    private int greatestDisplayOffset;
    private int displayStartTime;
    private int displayEndTime;

    public CSLG(IsomFile file) {
        super(file, TYPE);
    }


    @MethodMarker
    @Width3(intSize = 32)
    public int getCompositionShift() {
        return compositionShift;
    }

    @MethodMarker
    @Width3(intSize = 32)
    public int getLeastDisplayOffset() {
        return leastDisplayOffset;
    }

    @MethodMarker
    @Width3(intSize = 32)
    public int getGreatestDisplayOffset() {
        return greatestDisplayOffset;
    }

    @MethodMarker
    @Width3(intSize = 32)
    public int getDisplayStartTime() {
        return displayStartTime;
    }

    @MethodMarker
    @Width3(intSize = 32)
    public int getDisplayEndTime() {
        return displayEndTime;
    }



    @Override
    public void applyHeader(BoxReader reader) {
        // The base header must be consumed first so the reader sits at the first payload field.
        super.applyHeader(reader);

        // These assignments fix the byte layout as 20 bytes of five consecutive ints, so
        // reordering them would misassign every field.
        compositionShift = reader.readInt();
        leastDisplayOffset = reader.readInt();
        greatestDisplayOffset = reader.readInt();
        displayStartTime = reader.readInt();
        displayEndTime = reader.readInt();
    }


}
