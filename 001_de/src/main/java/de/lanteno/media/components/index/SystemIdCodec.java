/*
 * Turns a mount path into a storage FsPath by stripping separators from its string form and filing
 * it under a folder named by the first two characters. Any failure while adapting a node is
 * rethrown as a RuntimeException that names the node.
 */
package de.lanteno.media.components.index;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;

public class SystemIdCodec {
  public static FsPath systemPathOfResource(FsNode resource) {
    try {
      return systemPathOfId(resource.adaptTo(MountPath.class));
    } catch (Exception e) {
      throw new RuntimeException("Error determining system ID for " + resource, e);
    }
  }

  public static FsPath systemPathOfId(final MountPath systemId) {
    String noSeparators =
        LineSeparators.removeSeparators(LineSeparators.removeSeparators(systemId.toString()));
    // Fewer than two characters left after stripping makes substring throw
    // StringIndexOutOfBoundsException.
    String prefix = noSeparators.substring(0, 2);
    return FsPath.of(prefix, noSeparators);
  }

}
