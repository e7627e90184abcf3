/*
 * Accepts a media item by the broad kind of its content type, using five include flags fixed at
 * construction. apply casts its argument to MediaItem and delegates to accepts. getRequiredData
 * reports file data only, whatever data types were passed to the constructor.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Lists;

import de.lanteno.core.MediaContent;
import de.lanteno.core.MediaKind;
import de.lanteno.media.components.index.MetadataType;

import java.util.List;

class ContentTypeFilter extends AbstractMediaFilter {

    final boolean includeAll;
    final boolean includeVideo;
    final boolean includeAudio;
    final boolean includeImage;
    final boolean includeOther;

    final ContentTypeFilters owner;

    ContentTypeFilter(ContentTypeFilters owner, MetadataType[] dataTypes, boolean includeAll,
                      boolean includeVideo, boolean includeAudio, boolean includeImage, boolean includeOther) {
        super(dataTypes);
        this.owner = owner;
        this.includeAll = includeAll;
        this.includeVideo = includeVideo;
        this.includeAudio = includeAudio;
        this.includeImage = includeImage;
        this.includeOther = includeOther;
    }

    public boolean accepts(MediaItem item) {

        MediaContent content = item.getContentType();
        // An item without a content type is logged at warn level and rejected instead of causing
        // an exception.
        if (content == null) {
            BrowseController.LOGGER.warn("item without content type: {}", item);
            return false;
        }
        MediaKind kind = content.getMediaKind();
        // includeAll short-circuits all other checks. Any kind other than video, audio or image,
        // including a null kind, counts as other, so such an item passes only through includeAll
        // or includeOther.
        return includeAll
                || (kind == MediaKind.VIDEO && includeVideo)
                || (kind == MediaKind.AUDIO && includeAudio)
                || (kind == MediaKind.IMAGE && includeImage)
                || (kind != MediaKind.AUDIO && kind != MediaKind.VIDEO && kind != MediaKind.IMAGE && includeOther);
    }

    @Override
    public List<MetadataType> getRequiredData() {
        return Lists.newArrayList(MetadataType.FILE_DATA);
    }

    @Override
    public boolean apply(Object t) {
        return accepts((MediaItem) t);
    }
}
