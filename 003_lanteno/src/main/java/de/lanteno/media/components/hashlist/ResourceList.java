/*
 * Event listing the destinations of a starting offload; getResources returns a fresh immutable
 * copy on each call.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.collect.ImmutableList;

import de.lanteno.content.Folder;

import java.util.List;

public class ResourceList {
    private final List<Folder> resources;

    ResourceList(List<Folder> resources) {
        this.resources = resources;
    }

    public List<Folder> getResources() {
        return ImmutableList.copyOf(resources);
    }
}
