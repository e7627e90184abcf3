/*
 * Guava predicate that accepts an index event only when its type is the configured constant,
 * ignoring provider and contents; the debug message is built only when debug logging is on, which
 * skips the string concatenation otherwise.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;

final class IndexEventTypeMatcher implements Predicate<IndexEvent> {

  final IndexEventType indexType;

  IndexEventTypeMatcher(IndexEventType indexType)
  {
    this.indexType = indexType;
  }

  public boolean matches(IndexEvent indexEvent)
  {
    boolean match = indexEvent.getType() == indexType;
    if (LatchFactory.log.isDebugEnabled())
      LatchFactory.log.debug("Checking index event " + indexEvent + " against type " + this.indexType + ", match = " + match);

    return match;
  }

  public boolean apply(IndexEvent event)
  {
    return matches(event);
  }
}
