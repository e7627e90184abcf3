/*
 * Represents a Frame.io project as the top folder of its asset tree, with a display label kept
 * next to the wrapped FrameIoProjectResource. Listings go through the FrameIoVolume just as for
 * FrameIoFolder, and the project's resource id is its identity. It extends the raw FrameIoResource
 * type, so the inherited resource field is cast to FrameIoProjectResource at each use.
 */
package de.lanteno.media.components.frameiovolume;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.Listing;
import de.lanteno.media.components.frameio.FrameIoProjectResource;
import de.lanteno.media.components.http.RestLoadException;
import de.lanteno.media.components.http.RestResponseException;
import de.lanteno.media.components.resource.Labeled;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FrameIoProject extends FrameIoResource implements Labeled {

    /**
     * Supplied at construction and returned unchanged by getLabel; it takes no part in equals or
     * hashCode.
     */
    private final String label;

    FrameIoProject(FrameIoProjectResource projectResource, FrameIoVolume volume, Folder parent, String label) {
        super(projectResource, volume, parent);
        this.label = label;
    }

    @Override
    public String getResourceId() {
        return ((FrameIoProjectResource) resource).getId();
    }

    public FrameIoProjectResource getProject() {
        return ((FrameIoProjectResource) resource);
    }


    @Override
    public String getName() {
        return ((FrameIoProjectResource) resource).getName();
    }

    /**
     * Package-private accessor that reads the project's root asset straight from the wrapped
     * resource.
     */
    FrameIoProjectResource.RootAsset getRootAsset() {
        return ((FrameIoProjectResource) resource).getRootAsset();
    }

    @Override
    public Listing filterEntries(Predicate predicate) {
        Listing result;
        try {
            // Filters the volume's children once into a snapshot list. On any exception the stack
            // trace is printed and an empty listing is returned.
            final List<FsNode> list = volume.listChildrenOf(this).stream().filter(predicate::apply).collect(Collectors.toList());
            result = () -> list.iterator();
        } catch (Exception e) {
            e.printStackTrace();
            result = () -> ImmutableSet.<FsNode>of().iterator();
        }
        return result;
    }

    @Override
    public Listing filterSubfolders(Predicate predicate) {
        Listing result;
        try {
            final List<Folder> list = volume.listFolders(this).stream().filter(predicate::apply).collect(Collectors.toList());
            result = () -> list.iterator();
        } catch (Exception e) {
            e.printStackTrace();
            result = () -> ImmutableSet.<Folder>of().iterator();
        }
        return result;
    }

    /**
     * Two projects are equal when they are of exactly the same class and have equal resource ids.
     * Label, parent and volume are ignored, and hashCode uses the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FrameIoProject that = (FrameIoProject) o;
        return Objects.equals(getResourceId(), that.getResourceId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getResourceId());
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Overrides the generic accessor so it returns the wrapped resource already typed as
     * FrameIoProjectResource.
     */
    @Override
    public Object getResource() {
        return getProject();
    }

}
