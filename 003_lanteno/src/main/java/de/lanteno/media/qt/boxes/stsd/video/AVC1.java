/*
 * Gives the avc1 box type the video sample entry layout, with parsing and writing taken unchanged
 * from VideoSampleEntry.
 */
package de.lanteno.media.qt.boxes.stsd.video;

import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

public class AVC1 extends VideoSampleEntry
{
    public static final BoxType TYPE = BoxType.fromString("avc1");

    public AVC1(IsomFile parentIsomFile)
    {
        super(parentIsomFile, TYPE);
    }
}
