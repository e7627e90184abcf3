/*
 * Derives a two-level storage path from a mount point path.
 */
package de.lanteno.media.components.index;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.IoSource;
import de.lanteno.content.FsPath;

public class SystemIds {
  /**
   * Any failure, including in the adaptation to MountPointPath, is wrapped in a RuntimeException
   * naming the source.
   */
  public static FsPath getSystemId(IoSource workFolder) {
    try {
      final MountPointPath id;
      id = workFolder.adaptTo(MountPointPath.class);
      
      return getSystemId(id);
    } catch (Exception ex) {
      throw new RuntimeException("Error determining system ID for " + workFolder, ex);
    }
    
  }
  
  public static FsPath getSystemId(MountPointPath id) {
    // Hashes the uuid:path string twice and uses the hash's first two characters as the parent
    // segment, so a hash ab12... gives segments ab and ab12.... A hash shorter than two characters
    // would throw.
    String hash = LineSeparators.hash(LineSeparators.hash(id.toString()));
    final String prefix = hash.substring(0, 2);
    return FsPath.of(prefix, hash);
  }
}
