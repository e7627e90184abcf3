/*
 * Predicate for volume provider resource events that accepts one only when its type equals the
 * configured type and its paths are exactly this file's path.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import de.lanteno.media.components.index.ResourceEventType;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsPath;

import java.util.ArrayList;
import java.util.Collections;

final class ResourceEventMatcher implements Predicate<VolumeProviderResourceEvent> {

  final ResourceEventType type;
  final RegularFile resource;

  ResourceEventMatcher(ResourceEventType type, RegularFile resource)
  {
    this.type = type;
    this.resource = resource;
  }

  public boolean matches(VolumeProviderResourceEvent event)
  {
    // Copies the paths into a list so List.equals can compare them element by element.
    ArrayList<FsPath> resourceIds = Lists.newArrayList(event.getPaths());
    // Comparing with a one-element list means an event listing the path plus another, e.g. [p, q],
    // is rejected even though p matches.
    boolean match = event.getType() == this.type && resourceIds.equals(Collections.singletonList(this.resource.getPath()));    
    if (LatchFactory.log.isDebugEnabled())
      LatchFactory.log.debug("Checking resource event " + event + " against type " + this.type + " and resource " + resource + ", match = " + match);
    
    return match;
  }

  public boolean apply(VolumeProviderResourceEvent arg0)
  {
    return matches(arg0);
  }
}
