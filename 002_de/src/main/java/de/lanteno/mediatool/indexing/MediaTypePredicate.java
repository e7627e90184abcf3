/*
 * Accepts a preset only if it supports every media kind found in the selection: VIDEO is required
 * when the selection has video, AUDIO when it has audio, and with neither any preset passes.
 */
package de.lanteno.mediatool.indexing;

import com.google.common.base.Predicate;

import de.lanteno.media.components.presets.Preset;
import de.lanteno.mediatool.SelectionAnalysis;
import de.lanteno.content.MediaType;

class MediaTypePredicate implements Predicate<Preset> {
    final SelectionAnalysis filter;
    final ConvertMenuListener owner;

    MediaTypePredicate(ConvertMenuListener owner, SelectionAnalysis filter) {
        this.owner = owner;
        this.filter = filter;
    }

    @Override
    public boolean apply(Preset preset) {
        return (!filter.hasVideo() || preset.getMediaTypes().contains(MediaType.VIDEO)) &&
            (!filter.hasAudio() || preset.getMediaTypes().contains(MediaType.AUDIO));
    }
}
