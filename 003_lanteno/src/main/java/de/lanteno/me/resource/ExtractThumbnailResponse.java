package de.lanteno.me.resource;

import java.util.List;

/**
 * One entry per extracted thumbnail.
 */
public record ExtractThumbnailResponse(List<ThumbnailOutputResponse> thumbnails) {
}
