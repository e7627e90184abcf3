/*
 * Builds slash-separated navigation strings of the form /ROOT/id/sub or /ROOT/JOB, where each part
 * comes from an enum name or a provider id. PathResolver in this package splits these strings back
 * into their parts.
 */
package de.lanteno.mediatool.services;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.navigator.JobKind;
import de.lanteno.mediatool.navigator.PanelType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PathBuilder {

    public String buildPath(@Nonnull PanelType rootType, @Nonnull VolumeProvider provider, @Nullable RegularFile item) {
        String subPath = null;
        // A null item yields no sub path, giving just /ROOT/id.
        if (item != null) {
            subPath = item.getPath().toString();
            // The leading slash separates the sub path from the provider id. Example: root name R,
            // provider id v and item path clips/a.mov give /R/v/clips/a.mov.
            if (!subPath.startsWith("/")) {
                subPath = "/" + subPath;
            }
            
        }       
        return buildPath(rootType, provider, subPath);
    }

    public String buildPath(@Nonnull PanelType rootType, @Nonnull VolumeProvider provider, @Nullable String subPath) {
        StringBuilder sb = new StringBuilder();
        sb.append("/").append(rootType.name());
        sb.append("/").append(provider.getId());
        // The sub path is appended verbatim, so it must already start with a slash.
        if (subPath != null) {
            sb.append(subPath);
        }
        return sb.toString();
    }

    /**
     * Job paths carry the enum name in the second segment; PathResolver.parsePath tries JobKind
     * before looking up a volume.
     */
    public String buildPath(@Nonnull PanelType rootType, @Nonnull JobKind jobsRoot) {
        StringBuilder sb = new StringBuilder();
        sb.append("/").append(rootType.name());
        sb.append("/").append(jobsRoot.name());
        return sb.toString();
    }
}
