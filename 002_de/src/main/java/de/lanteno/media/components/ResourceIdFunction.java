/*
 * Maps a regular file to its path; PendingResourcesMatcher uses it to build its initial pending
 * set.
 */
package de.lanteno.media.components;

import com.google.common.base.Function;

import de.lanteno.content.RegularFile;
import de.lanteno.content.FsPath;

class ResourceIdFunction implements Function<RegularFile, FsPath>
{
  final PendingResourcesMatcher matcher;

  ResourceIdFunction(PendingResourcesMatcher pendingresourcesmatcher)
  {
    matcher = pendingresourcesmatcher;
  }

  public FsPath apply(RegularFile input)
  {
    return input.getPath();
  }
}
