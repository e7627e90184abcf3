/*
 * Defines a package-private VideoEncoder subtype whose constructor passes codec, names, accepted
 * input pixel formats and the constant-frame-rate flag to the superclass.
 */
package de.lanteno.prores.codec;

import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;

import java.util.List;

class ProResCodecDescriptor extends VideoEncoder
{
	ProResCodecDescriptor(VideoCodec codec, String name, String shortName, List<PixelFormat> inputFormats, boolean constantFrameRate)
	{
		super(codec, name, shortName, inputFormats, constantFrameRate);
	}
}
