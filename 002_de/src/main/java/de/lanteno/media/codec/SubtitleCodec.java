/*
 * Codec subclass for subtitles whose byName narrows Codec.getByName, throwing
 * IllegalArgumentException when the result is null or another Codec type.
 */
package de.lanteno.media.codec;

public class SubtitleCodec extends Codec
{

	protected SubtitleCodec(String name, String description, boolean lossless)
	{
		super(name, description, lossless);
	}
	
	public static SubtitleCodec byName(String codecName)
	{
		Codec c = Codec.getByName(codecName);
		if (c instanceof SubtitleCodec)
		{
			return (SubtitleCodec)c;
		}
		throw new IllegalArgumentException(codecName + " is not a subtitle codec");
	}
}
