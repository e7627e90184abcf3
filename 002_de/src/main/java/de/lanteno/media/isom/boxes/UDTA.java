/*
 * A user-data box whose read parses its child boxes and then skips whatever content the children
 * left unread.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.Reader;

public class UDTA extends Box {

    public final static BoxType TYPE = BoxType.of("udta");

    public UDTA(BoxHeader header) {
        super(header, TYPE);
    }

    @Override
    public void read(Reader reader) {
        long contentSize = getSize() - getHeaderSize();
        long filePos = reader.getPosition();
        readChildren(reader);
        // Compares the bytes consumed since reading began with the content size (box size minus
        // header), and skips only when children stopped short.
        if (reader.getPosition() - filePos < contentSize) {
            reader.skipRemaining();
        }
    }
}
