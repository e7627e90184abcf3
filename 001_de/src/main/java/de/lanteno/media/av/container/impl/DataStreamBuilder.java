/*
 * Stream builder with no fields of its own that builds DataStreamImpl, a TextStream of media type
 * DATA.
 */
package de.lanteno.media.av.container.impl;

import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.TextStream;

public class DataStreamBuilder extends BaseStreamBuilder<DataStreamBuilder> {

	public TextStream buildDataStream() {
		return new DataStreamImpl(this);
	}

	@Override
	public Stream2 build() {
		return this.buildDataStream();
	}

}
