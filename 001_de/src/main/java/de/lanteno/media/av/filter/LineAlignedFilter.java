package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;

/**
 * Base of the video filters that lay out frame lines to an alignment (the counter attribute, in
 * bytes; 1 or null: no alignment). Video streams are applied and passed on unchanged, others are
 * ignored; each frame goes through copyImage.
 */
public abstract class LineAlignedFilter extends BaseFilter implements ValueProvider {

	protected final Attribute2<Integer> lineAlignment = AttributeFactory.create("lineAlignment", 1, false, Integer.class, this);
	protected Stream2 stream;

	@Override
	public Attribute2<Integer> getCounter() {
		return lineAlignment;
	}

	@Override
	public StageResult configure(Stream2 inStream) {
		if (!(inStream instanceof VideoStream))
			return StageResult.of(FrameFilter.Action.IGNORE);
		this.stream = inStream;
		return StageResult.of(inStream, FrameFilter.Action.APPLY);
	}

	@Override
	public MediaBuffer process(MediaBuffer buffer) {
		return copyImage(buffer);
	}

	public abstract MediaBuffer copyImage(MediaBuffer buffer);
}
