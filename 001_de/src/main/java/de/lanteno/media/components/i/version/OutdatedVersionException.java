/*
 * Exception carrying the current and the found version of a conflict, either of which may be null.
 */
package de.lanteno.media.components.i.version;

import de.lanteno.base.Version;

import javax.annotation.Nullable;

/**
 * Exception indicating a version conflict.
 */
public class OutdatedVersionException extends Exception {

  private final Version current;

  private final Version found;

  OutdatedVersionException(Version current, Version found) {
    // Null versions appear as "null" in the message instead of causing an exception.
    super("Outdated version. Current: " + (current != null ? current.toFullString() : null) + ", found: " + (found != null ? found.toFullString() : null));
    this.current = current;
    this.found = found;
  }

  @Nullable
  public Version getCurrent() {
    return current;
  }
  
  @Nullable
  public Version getFound() {
    return found;
  }
  
}
