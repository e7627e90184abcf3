/*
 * Builds navigator path strings of the form /sectionName/providerId, with an optional item path
 * appended, in the layout that PathResolver parses.
 */
package de.lanteno.mediatool.services;

import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.mediatool.navigator.NavigatorSection;
import de.lanteno.resources.MediaItem;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PathBuilder {

    public String buildPathForItem(@Nonnull NavigatorSection section, @Nonnull MediaProvider provider, @Nullable MediaItem item) {
        String path = null;
        if (item != null) {
            path = item.getPath().toString();
            // An item path without a leading slash gets one. A section named S, provider id p1 and
            // item path a/b.mp4 therefore give /S/p1/a/b.mp4.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
        }
        return buildPath(section, provider, path);
    }

    public String buildPath(@Nonnull NavigatorSection section, @Nonnull MediaProvider provider, @Nullable String path) {
        StringBuilder builder = new StringBuilder();
        builder.append("/").append(section.name());
        builder.append("/").append(provider.getId());
        if (path != null) {
            builder.append(path);
        }
        return builder.toString();
    }
}
