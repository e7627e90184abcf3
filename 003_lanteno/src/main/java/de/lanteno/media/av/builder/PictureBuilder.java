/*
 * Concrete builder for Stream2 pictures. It reuses the setters and copy logic of
 * PictureBuilderBase but overrides validate with no checks, so build skips the pixel format and
 * stride test.
 */
package de.lanteno.media.av.builder;

import de.lanteno.media.av.stream.Stream2;

public class PictureBuilder extends PictureBuilderBase<PictureBuilder, PictureBuilderBase.PictureImpl, Stream2> {
	public PictureBuilder() {
		super(new PictureImpl());
	}

	@Override
	protected void validate() {
	}

	@Override
	public PictureBuilder copyFrom(Stream2 picture) {
		return (PictureBuilder) super.copyFrom(picture);
	}

	@Override
	public Stream2 copyInto(Stream2 picture, PictureImpl impl) {
		return super.copyInto(picture, impl);
	}
}
