/*
 * Filters browse items by the broad media type of their content type, with one flag per category
 * and an includeAll switch that accepts every type. matches and matchesContentType give the same
 * answer. getItems reports file data as the only metadata needed, whatever dependencies were
 * passed to the constructor.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.FilterToggleListener;
import com.google.common.collect.Lists;

import de.lanteno.content.ContentType2;
import de.lanteno.content.MediaType;
import de.lanteno.media.components.index.MetadataType;

import java.util.List;

/**
 * A specialized filter that handles media types.
 */
public class ContentTypeFilter extends AbstractFilter {

  final boolean includeAll;
  final boolean includeVideo;
  final boolean includeAudio;
  final boolean includeImage;
  final boolean includeOther;
  
  final FilterToggleListener owner;

  public ContentTypeFilter(FilterToggleListener owner, MetadataType[] dependencies, boolean includeAll, boolean includeVideo, boolean includeAudio, boolean includeImage, boolean includeOther) {
    super(dependencies);
    this.owner = owner;
    this.includeAll = includeAll;
    this.includeVideo = includeVideo;
    this.includeAudio = includeAudio;
    this.includeImage = includeImage;
    this.includeOther = includeOther;
  }
  
  public boolean matchesContentType(ViewItem item) {
    final ContentType2 mediaType = item.getMediaType();
    if (mediaType == null) {
      BrowsePanel.LOG.warn("item without content type: {}", item);
      // An item with no content type is logged as a warning and rejected, even when includeAll is
      // set.
      return false;
    } else {

      final MediaType type = mediaType.getMediaType();

      // Any type other than VIDEO, AUDIO or IMAGE falls to includeOther, and so does a null
      // MediaType. For example, with only includeAudio set, an AUDIO item matches and an IMAGE
      // item does not.
      return includeAll
          || type == MediaType.VIDEO && includeVideo
          || type == MediaType.AUDIO && includeAudio
          || type == MediaType.IMAGE && includeImage
          || (type != MediaType.AUDIO && type != MediaType.VIDEO && type != MediaType.IMAGE && includeOther);
    }
  }

  @Override
  public boolean matches(ViewItem input) {
    return matchesContentType(input);
  }

  @Override
  public List<MetadataType> getItems() {
    return Lists.newArrayList(MetadataType.FILE_DATA);
  }
  
}
