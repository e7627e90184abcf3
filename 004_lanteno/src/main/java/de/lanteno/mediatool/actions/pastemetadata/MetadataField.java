/*
 * Enumerates the metadata fields that can be pasted, each tagged with the media kinds it applies
 * to; supports answers whether a kind is in that set.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.collect.Sets;

import de.lanteno.content.MediaKind;

import java.util.Collections;
import java.util.Set;

public enum MetadataField {

	TITLE(MediaKind.AUDIO, MediaKind.VIDEO, MediaKind.IMAGE),
	DESCRIPTION(MediaKind.AUDIO, MediaKind.VIDEO, MediaKind.IMAGE),
	RATING(MediaKind.AUDIO, MediaKind.VIDEO, MediaKind.IMAGE),
	REEL(MediaKind.AUDIO, MediaKind.VIDEO),
	SCENE(MediaKind.AUDIO, MediaKind.VIDEO),
	SHOT(MediaKind.AUDIO, MediaKind.VIDEO),
	TAKE(MediaKind.AUDIO, MediaKind.VIDEO),
	ANGLE(MediaKind.AUDIO, MediaKind.VIDEO),
	/**
	 * CAMERA, POSTERFRAME and LUTS are the only video-only fields, so they never appear for audio
	 * or image sources.
	 */
	CAMERA(MediaKind.VIDEO),
	TAGS(MediaKind.AUDIO, MediaKind.VIDEO, MediaKind.IMAGE),
	INOUT(MediaKind.AUDIO, MediaKind.VIDEO),
	MARKERS(MediaKind.AUDIO, MediaKind.VIDEO),
	SUBCLIPS(MediaKind.AUDIO, MediaKind.VIDEO),
	POSTERFRAME(MediaKind.VIDEO),
	LUTS(MediaKind.VIDEO),
	;

	private final Set<MediaKind> mediaTypes;

	private MetadataField(MediaKind... mediaTypes) {
		// The varargs are copied into an unmodifiable set, so repeated kinds collapse and the set
		// cannot change after the constant is created.
		this.mediaTypes = Collections.unmodifiableSet(Sets.newHashSet(mediaTypes));
	}
	
	final boolean supports(MediaKind type) {
		// Returns false for any kind not listed, including null, since the backing set is a
		// HashSet.
		return mediaTypes.contains(type);
	}
}
