/*
 * Cache loader that computes a volume's URI as the URI of its root folder, for the mount point URI
 * cache.
 */
package de.lanteno.media.components.index;

import com.google.common.cache.CacheLoader;

import de.lanteno.content.Volume;

import java.net.URI;

class MountPointUriLoader extends CacheLoader<Volume, URI> {
  final MountPoint mountPoint;

  MountPointUriLoader(final MountPoint mountPoint) {
    this.mountPoint = mountPoint;
  }

  @Override
  public URI load(Volume volume) {
    return volume.getRoot().toUri();
  }
}
