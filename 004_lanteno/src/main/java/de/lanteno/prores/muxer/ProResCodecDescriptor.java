/*
 * Package-private subclass of Encoder whose constructor passes the codec, name, description, pixel
 * format list and alpha flag straight to Encoder.
 */
package de.lanteno.prores.muxer;

import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.MediaFormats;

import java.util.List;

class ProResCodecDescriptor extends Encoder {
    ProResCodecDescriptor(MediaFormats codec, String name, String desc, List supportedPixelFormats, boolean supportsAlpha) {
        super(codec, name, desc, supportedPixelFormats, supportsAlpha);
    }
}
