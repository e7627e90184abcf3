/*
 * Stands in for box types without their own class; toString shows the type, byte size and a
 * two-decimal scaled size, marked as skipped.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.util.ByteSizeFormat;

public class Unknown extends Box {

    public Unknown(BoxHeader header, BoxType type) {
        super(header, type);
    }

    @Override
    public String toString() {
        return String.format("['%s', size=%d (%s), *** skipped ***]", getType(), getSize(), ByteSizeFormat.forValue(getSize()).format(getSize(), 2));
    }

}
