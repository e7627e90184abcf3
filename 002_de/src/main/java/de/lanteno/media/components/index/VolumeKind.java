/*
 * Volume categories that double as Guava predicates, matching volumes by kind.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Predicate;

public enum VolumeKind  implements Predicate<FileSystemProvider> {
  WORKSPACE,
  REMOVABLE_DEVICES;
  
  public boolean matches(FileSystemProvider volume) {
    // Enum constants are singletons, so the identity comparison is exact.
    return volume.getKind() == this;
  }
  
  @Override
  public boolean apply(FileSystemProvider input) {
      return matches(input);
  }
}
