/*
 * Encoder description whose package-private constructor passes the codec type, name, description,
 * accepted input pixel formats and interlaced flag straight to Encoder.
 */
package de.lanteno.cineform.codec;

import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.PixelFormat;

import java.util.List;

class CineFormCodecInfo extends Encoder
{
    CineFormCodecInfo(MediaFormats type, String name, String description, List<PixelFormat> inputFormats,
                      boolean interlaced) {
        super(type, name, description, inputFormats, interlaced);
    }
}
