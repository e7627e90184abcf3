package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeSet2;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.memory.Allocator;

import java.util.List;

/**
 * A video decoder stage: the allocator for output frames, the output pixel format and decode
 * resolution as attributes, and the formats and resolutions it supports.
 */
public interface SceneConfig extends Filter, AttributeSet2 {

	/**
	 * A decoder overrides decode or process; each of the two passes on to the other.
	 */
	default MediaBuffer decode(MediaBuffer packet) {
		return process(packet);
	}

	Attribute2<Allocator> getAllocator();

	Attribute2<PixelFormat> getPixelFormat();

	Attribute2<DecodeResolution> getDecodeResolution();

	List<DecodeResolution> getSupportedResolutions();

	List<PixelFormat> getSupportedPixelFormats();

	@Override
	default MediaBuffer process(MediaBuffer packet) {
		return decode(packet);
	}
}
