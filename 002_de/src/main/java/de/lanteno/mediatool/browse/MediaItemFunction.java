/*
 * Guava function that wraps a ViewItem's media source in a new SourceItem, one per call.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Function;

import de.lanteno.media.components.SourceItem;

final class MediaItemFunction implements Function<ViewItem, SourceItem> {

    @Override
    public SourceItem apply(ViewItem input) {
        return new SourceItem(input.getMediaSource());
    }
}
