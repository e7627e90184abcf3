/*
 * Row predicate that keeps an item when its storage kind's media category is one of the enabled
 * ones, or when showAll is set. The view hands it each item through apply, which casts the input
 * to ViewItem.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Lists;

import de.lanteno.content.ContentType2;
import de.lanteno.media.components.index.MetadataType;

import java.util.List;

class ContentTypeFilter extends AbstractFilter {
    final boolean showAll;
    final boolean showVideo;
    final boolean showAudio;
    final boolean showImage;
    final FilterToggleListener owner;

    ContentTypeFilter(FilterToggleListener owner, MetadataType[] metadataTypes, boolean showAll, boolean showVideo, boolean showAudio, boolean showImage) {
        super(metadataTypes);
        this.owner = owner;
        this.showAll = showAll;
        this.showVideo = showVideo;
        this.showAudio = showAudio;
        this.showImage = showImage;
    }

    public boolean matches(ViewItem item) {
        ContentType2 storageKind = item.getStorageKind();
        // An item with no storage kind is logged and always rejected, even with showAll set,
        // because this check comes first.
        if (storageKind == null) {
            BrowsePanel.LOG.warn("item without content type: {}", item);
            return false;
        }

        de.lanteno.content.MediaType category = storageKind.getMediaType();
        return showAll ||
                (category == de.lanteno.content.MediaType.VIDEO && showVideo) ||
                (category == de.lanteno.content.MediaType.AUDIO && showAudio) ||
                (category == de.lanteno.content.MediaType.IMAGE && showImage);
    }

    @Override
    public List<MetadataType> getMediaTypes() {
        // Reports FILE_DATA alone, whatever metadata types were passed to the constructor.
        return Lists.newArrayList(MetadataType.FILE_DATA);
    }

    @Override
    public boolean apply(Object input) {
        return matches((ViewItem) input);
    }
}
