/*
 * Builder whose withFlag and overridden setLossless both end in the parent's setLossless; build
 * then makes a SubtitleCodec from the inherited name, description and lossless fields.
 */
package de.lanteno.media.codec;

public class SubtitleCodecBuilder extends CodecTypeBuilder
{

	public SubtitleCodecBuilder(String name, String description)
	{
		super(name, description);
	}

	public SubtitleCodecBuilder withFlag(boolean lossless)
	{
		return (SubtitleCodecBuilder) super.setLossless(lossless);
	}

	public SubtitleCodec build()
	{
		return new SubtitleCodec(this.name, this.description, this.lossless);
	}

	@Override
	public CodecTypeBuilder setLossless(boolean lossless)
	{
		return this.withFlag(lossless);
	}
}
