package de.lanteno.mediatool.indexing;

import com.google.common.base.Function;

import de.lanteno.media.components.SourceItem;
import de.lanteno.model.MediaFile;

class SelectionTransformer implements Function<MediaFile, SourceItem> {
    final SelectionProvider owner;

    SelectionTransformer(SelectionProvider owner) {
        this.owner = owner;
    }

    /**
     * Creates a new SourceItem on every call; nothing is cached.
     */
    @Override
    public SourceItem apply(MediaFile mediaFile) {
        return new SourceItem(mediaFile);
    }
}
