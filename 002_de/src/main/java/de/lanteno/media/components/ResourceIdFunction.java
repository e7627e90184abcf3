package de.lanteno.media.components;

import com.google.common.base.Function;

import de.lanteno.resource.ModifiableFile;
import de.lanteno.resource.ResourceId;

/**
 * Maps a file to its resource id. The stored matcher is not read here.
 */
class ResourceIdFunction implements Function<ModifiableFile, ResourceId>
{
  final PendingResourcesMatcher matcher;

  ResourceIdFunction(PendingResourcesMatcher pendingresourcesmatcher)
  {
    matcher = pendingresourcesmatcher;
  }

  public ResourceId apply(ModifiableFile input)
  {
    return input.getResourceId();
  }
}
