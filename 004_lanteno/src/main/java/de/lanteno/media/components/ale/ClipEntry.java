/*
 * Row model for one media item in the clip document, adding optional descriptive clip data and
 * source metadata to the item and timecodes held by Entry. Equality compares only the item, which
 * is how Document2.addRow keeps a file from appearing twice.
 */
package de.lanteno.media.components.ale;

import de.lanteno.core.MediaItem;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.MediaMetadata;
import de.lanteno.media.av.metadata.VideoStreamHolder;
import de.lanteno.media.av.timecode.Timecode;
import de.lanteno.media.components.cache.Clip2;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ClipEntry extends Entry {
	private final Clip2 clip;
	private final MediaMetadata source;

	/**
	 * Used for pictures, which have no timecodes, so the row spans the default ZERO to THIRTY.
	 */
	ClipEntry(@Nonnull final MediaItem item, @Nullable final Clip2 clip, @Nullable final MediaMetadata source) {
		this(item, Entry.ZERO, Entry.THIRTY, clip, source);
	}

	ClipEntry(@Nonnull final MediaItem item, @Nonnull final Timecode startTimecode, @Nonnull final Timecode endTimecode, @Nullable final Clip2 clip, @Nullable final MediaMetadata source) {
		super(item, startTimecode, endTimecode);
		this.clip = clip;
		this.source = source;
	}

	@Nullable
	Clip2 getClip() {
		return this.clip;
	}

	@Nullable
	AvMetadataHolder getVideoSource() {
		// Returns the source only when it implements AvMetadataHolder, and null otherwise.
		return (this.source instanceof AvMetadataHolder) ? ((AvMetadataHolder) this.source) : null;
	}

	@Nullable
	VideoStreamHolder getAudioSource() {
		// Returns the source only when it implements VideoStreamHolder, and null otherwise.
		return (this.source instanceof VideoStreamHolder) ? ((VideoStreamHolder) this.source) : null;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		final ClipEntry clipEntry = (ClipEntry) o;
		return Objects.equals(this.getItem(), clipEntry.getItem());
	}
}
