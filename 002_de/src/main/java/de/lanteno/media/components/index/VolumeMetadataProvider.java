/*
 * Plugs volume lookup into the resolver mechanism, so a file's FileSystemProvider can be requested
 * by type.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.watch.Resolver;

import java.util.Collections;
import java.util.List;

/**
 * Resolves a RegularFile's FileSystemProvider through its storage location. Any other resource
 * or requested type fails with IllegalArgumentException before the cast.
 */
class VolumeMetadataProvider implements Resolver {
  final VolumeProviderService manager;

  VolumeMetadataProvider(VolumeProviderService manager) {
    this.manager = manager;
  }

  @Override
  public List<Class<?>> listTypes() {
    // Only FileSystemProvider.class is listed, and Class equality is identity, so resolve accepts
    // exactly that class; a subtype or supertype fails the contains check.
    return Collections.singletonList((Class<?>) FileSystemProvider.class);
  }

  @Override
  public <T> T resolve(FsNode resource, Class<T> type) {
    Preconditions.checkArgument(resource instanceof RegularFile,
                  "This provider only is only applicable for instances of " + RegularFile.class.getName());
    Preconditions.checkArgument(listTypes().contains(type), "This provider only supports metadata of type " +
                                              listTypes());

    RegularFile file = (RegularFile) resource;
    // The cast to T matches because type must be FileSystemProvider.class. The result is whatever
    // the manager finds for the file's storage location.
    return (T)manager.getVolumeForLocation(file.getStorageLocation());
  }
}
