/*
 * Resolves an image file's stream format by opening a media source over it, reading the format and
 * then disposing the source. listTypes reports TrackPair as the only type it resolves.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;
import de.lanteno.base.Disposable;
import de.lanteno.base.Disposables;
import de.lanteno.ffmpeg.encoder.ImageSource;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.pipeline.AbstractInputElement;
import de.lanteno.media.av.pipeline.ImageIoSource;
import de.lanteno.media.av.pipeline.MediaSource;
import de.lanteno.content.IoSource;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsNode;
import de.lanteno.watch.Resolver;

import java.util.ArrayList;
import java.util.List;

class PipelineContentProvider implements Resolver {

	@Override
	public List<Class<?>> listTypes() {
		List<Class<?>> result = new ArrayList<Class<?>>();
		result.add(TrackPair.class);
		return result;
	}

	@Override
	public <T> T resolve(final FsNode context, final Class<T> clazz) {
		// Anything but a IoSource fails with IllegalArgumentException before a source is
		// created.
		Preconditions.checkArgument(context instanceof IoSource, "Only Content supported as context");

		IoSource file = (IoSource) context;

		// Declared outside the try so that the finally block can dispose the source even when
		// setContent or getStreamFormat throws.
		MediaSource source = null;

		try {
			// this media type is read through ffmpeg, everything else through ImageIO
			source = file.getMediaType().equals(ContentType2.FFMPEG_IMAGE) ? new ImageSource() : new ImageIoSource();
			((AbstractInputElement) source).getDelay().setContent((IoSource) context);
	
			// The cast to T is unchecked and the class argument is never compared with the result,
			// so a wrong class surfaces as a ClassCastException at the caller.
			return (T) ((AbstractInputElement) source).getStreamFormat();
		} finally {
			// If construction throws, source is still null and instanceof is false, so nothing is
			// disposed.
			if (source instanceof Disposable) {
				Disposables.dispose((Disposable) source);
			}
		}
	}

}
