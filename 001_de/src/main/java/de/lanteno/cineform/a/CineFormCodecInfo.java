/*
 * Describes a codec for this package by passing the codec, both names, the accepted pixel formats
 * and the lossless flag straight to VideoEncoder's constructor.
 */
package de.lanteno.cineform.a;

import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;

import java.util.List;

@SuppressWarnings({ "rawtypes", "unchecked" })
class CineFormCodecInfo extends VideoEncoder
{
   
	CineFormCodecInfo(VideoCodec codec, String name, String longName, List pixelFormats, boolean lossless)
    {
      super(codec, name, longName, pixelFormats, lossless);
    }
}
