package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxReader;

/**
 * Track handler types, each held as the int form of its four-character code.
 */
public interface HandlerTypes {

    /** Video track */
    public final int VIDEO = BoxReader.fromFourCC("vide");

    /** Sound track */
    public final int SOUND = BoxReader.fromFourCC("soun");

    /** Timecode track */
    public final int TIMECODE = BoxReader.fromFourCC("tmcd");

    /** Alias track */
    public final int ALIAS = BoxReader.fromFourCC("alis");

    public final int META = BoxReader.fromFourCC("meta"); // 'meta'

    /** Text track */
    public final int TEXT = BoxReader.fromFourCC("text");

    /** Subtitle track */
    public final int SUBTITLE = BoxReader.fromFourCC("sbtl");
}
