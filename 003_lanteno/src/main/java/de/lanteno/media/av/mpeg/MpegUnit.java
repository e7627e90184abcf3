/*
 * Common view of a start-code unit: its type byte, header length, buffer offset and a body parse.
 */
package de.lanteno.media.av.mpeg;

public interface MpegUnit {

    public int getTypeCode();

    public int getHeaderLength();

    public MpegUnit parseBody();

    public int getOffset();
}
