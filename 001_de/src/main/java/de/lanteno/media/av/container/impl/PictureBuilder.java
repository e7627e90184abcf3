/*
 * Concrete picture builder on PictureData that inherits the setters and copy logic from
 * PictureBuilderBase. Its own validate() is empty, so build() skips the base class's pixel-format
 * and stride checks.
 */
package de.lanteno.media.av.container.impl;

import de.lanteno.media.av.streams.VideoParameters;

public class PictureBuilder extends PictureBuilderBase<PictureBuilder, PictureData, VideoParameters> {

	public PictureBuilder() {
		super(new PictureData());
	}

	/** {@inheritDoc} */
	@Override
	protected void validate() {

	}
	
	
	@Override
	public PictureBuilder from(VideoParameters params) {
		
		return (PictureBuilder)super.from(params);
	}
	

	/** {@inheritDoc} */
	@Override
	public VideoParameters copyInto(VideoParameters source, PictureData target) {
		// Only widens access to public; the copying is done by the base class.
		return super.copyInto(source, target);
	}
}
