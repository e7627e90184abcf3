/*
 * Represents a Frame.io folder asset as a Folder whose listings come from the FrameIoVolume rather
 * than from the wrapped resource. Both listing methods fetch the children once, filter them with
 * the Guava predicate, and return a Listing over that fixed list.
 */
package de.lanteno.media.components.frameiovolume;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.Listing;
import de.lanteno.media.components.frameio.FrameIoAssetResource;
import de.lanteno.media.components.http.RestLoadException;
import de.lanteno.media.components.http.RestResponseException;

import java.util.List;
import java.util.stream.Collectors;

public class FrameIoFolder extends FrameIoResource<FrameIoAssetResource> {

    FrameIoFolder(FrameIoAssetResource projectResource, FrameIoVolume volume, Folder parent) {
        super(projectResource, volume, parent);
    }

    @Override
    public String getName() {
        return resource.getName();
    }

    @Override
    public String getResourceId() {
        return resource.getId();
    }

    @Override
    public Listing<FsNode> filterEntries(Predicate<? super FsNode> predicate) {
        Listing<FsNode> result;
        // The listing is a snapshot, so each iteration walks the same list and later remote
        // changes need a new call. Any exception from the volume is printed and turned into an
        // empty listing, so callers cannot tell a failure from an empty folder.
        try {
            final List<FsNode> list = volume.listChildrenOf(this).stream().filter(predicate::apply).collect(Collectors.toList());
            result = () -> list.iterator();
        } catch (Exception e) {
            e.printStackTrace();
            result = () -> ImmutableSet.<FsNode>of().iterator();
        }
        return result;
    }

    @Override
    public Listing<Folder> filterSubfolders(Predicate<? super Folder> predicate) {
        Listing<Folder> result;
        try {
            // Follows the same pattern as filterEntries, but starts from the volume's folder-only
            // listing.
            final List<Folder> list = volume.listFolders(this).stream().filter(predicate::apply).collect(Collectors.toList());
            result = () -> list.iterator();
        } catch (Exception e) {
            e.printStackTrace();
            result = () -> ImmutableSet.<Folder>of().iterator();
        }
        return result;
    }

}
