/*
 * Package-private pairing of a stream kind with its format; XmemlConverter filters streams with
 * isVideo and isAudio and reads getFormat.
 */
package de.lanteno.apple.clip;

class MediaStream
{
	private MediaKind kind;
	private MediaFormat format;

	protected MediaStream ( MediaKind kind, MediaFormat format )
	{
		this.kind = kind;
		this.format = format;
	}

	protected boolean isVideo()
	{
		return kind == MediaKind.VIDEO;
	}

	protected boolean isAudio()
	{
		return kind == MediaKind.AUDIO;
	}

	protected MediaFormat getFormat()
	{
		return format;
	}
}
