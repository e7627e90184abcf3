/*
 * Handler types as four-character codes packed into ints, compared against an hdlr box's handler
 * type.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.FourCcs;

public interface HandlerType {

    int VIDEO    = FourCcs.of("vide");
    int SOUND    = FourCcs.of("soun");
    int TIMECODE = FourCcs.of("tmcd");

    int ALIAS    = FourCcs.of("alis");
}
