/*
 * Accepts a volume provider resource event when its type matches and its set of paths equals the
 * set of ids NameFormatter.idFunction() gives for the configured files.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.lanteno.media.components.index.ResourceEventType;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.content.RegularFile;
import de.lanteno.resource.NameFormatter;
import de.lanteno.content.FsPath;

import java.util.Arrays;
import java.util.Set;

final class ResourcesEventMatcher implements Predicate<VolumeProviderResourceEvent> {

  final RegularFile[] resources;
  final ResourceEventType type;

  ResourcesEventMatcher(RegularFile resources[], ResourceEventType type2)
  {
    this.resources = resources;
    this.type = type2;
  }

  public boolean matches(VolumeProviderResourceEvent event)
  {
    Set<FsPath> paths = Sets.newHashSet(event.getPaths());
    // Rebuilt on every call; as a set it ignores the order of the files and any duplicates among
    // them.
    Set<FsPath> resourcesIds = Sets.newHashSet(Iterables.transform(Arrays.asList(resources), NameFormatter.idFunction()));
    // Exact set equality: for files a and b, paths {b, a} match, while {a} or {a, b, c} do not.
    boolean match = event.getType() == this.type && paths.equals(resourcesIds);
    if (LatchFactory.log.isDebugEnabled())
      LatchFactory.log.debug("Checking resource event " + event + " against type " + this.type + " and resources " + resourcesIds + ", match = " + match);

    return match;
  }

  public boolean apply(VolumeProviderResourceEvent event)
  {
    return matches(event);
  }
}
