/*
 * Lists the metadata fields that can be pasted and, for each field, the media types able to carry
 * it. supports() is the test that decides which fields a source offers and which can be applied to
 * targets.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.collect.Sets;

import de.lanteno.content.MediaType;

import java.util.Collections;
import java.util.Set;

public enum MetadataField {
    
    TITLE(MediaType.AUDIO,MediaType.VIDEO,MediaType.IMAGE),
    DESCRIPTION(MediaType.AUDIO,MediaType.VIDEO,MediaType.IMAGE),
    RATING(MediaType.AUDIO,MediaType.VIDEO,MediaType.IMAGE),
    REEL(MediaType.AUDIO,MediaType.VIDEO),
    SCENE(MediaType.AUDIO,MediaType.VIDEO),
    SHOT(MediaType.AUDIO,MediaType.VIDEO),
    TAKE(MediaType.AUDIO,MediaType.VIDEO),
    ANGLE(MediaType.VIDEO),
    CAMERA(MediaType.VIDEO),
    TAGS(MediaType.AUDIO,MediaType.VIDEO,MediaType.IMAGE),
    MARKERS(MediaType.AUDIO,MediaType.VIDEO),
    SUBCLIPS(MediaType.AUDIO,MediaType.VIDEO),
    LUTS(MediaType.VIDEO);
    
    private final Set<MediaType> supportedTypes;
    
    private MetadataField(MediaType... types) {
        // The set is built once per constant and wrapped read-only, so supports() is a plain
        // lookup. For example, LUTS.supports(AUDIO) is false and TITLE.supports(IMAGE) is true.
        supportedTypes = Collections.unmodifiableSet(Sets.newHashSet(types));
    }
    
    final boolean supports(MediaType type) {
        return supportedTypes.contains(type);
    }
}
