/*
 * Function used by the selection provider that maps each regular file to a newly created
 * SourceItem wrapping it, one per call.
 */
package de.lanteno.mediatool.indexing;

import com.google.common.base.Function;

import de.lanteno.media.components.SourceItem;
import de.lanteno.content.RegularFile;

class SelectionTransformer implements Function<RegularFile, SourceItem> {
    final SelectionProvider owner;

    SelectionTransformer(SelectionProvider owner) {
        this.owner = owner;
    }

    @Override
    public SourceItem apply(RegularFile mediaFile) {
        return new SourceItem(mediaFile);
    }
}
