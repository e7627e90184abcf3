/*
 * Gathers package-private static builders for the events published about a volume provider, so
 * callers get an event without calling its constructor directly. Each method forwards its
 * arguments to one event constructor and keeps no state.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsPath;

import java.util.Collection;

class ProviderEventFactory {
    static VolumeProviderEvent folderEvent(VolumeProvider volume) {
        return new VolumeProviderEvent(volume);
    }

    static ProviderShutdownEvent providerEvent(VolumeProvider provider) {
        return new ProviderShutdownEvent(provider);
    }

    static ProviderUnregisteredEvent indexEvent(VolumeProvider volume) {
        return new ProviderUnregisteredEvent(volume);
    }

    /**
     * The volume provider publishes this whenever a mount point, root folder or ancestor folder
     * change may alter its state.
     */
    static VolumeProviderNotification stateEvent(VolumeProvider volume) {
        return new VolumeProviderNotification(volume);
    }

    /**
     * Always passes false as the fourth constructor argument, so callers of this builder cannot
     * set it.
     */
    static ResourceEvent changeEvent(VolumeProvider provider, ResourceEventType type, Collection<FsPath> paths) {
        return new ResourceEvent(provider, type, paths, false);
    }

    static IndexRunEvent indexingStatusEvent(VolumeProvider provider, Object source, IndexRunEventType type) {
        return new IndexRunEvent(provider, source, type);
    }

    static RecentsEvent taskEvent(RecentsEventType type) {
        return new RecentsEvent(type);
    }

}
