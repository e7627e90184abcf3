package de.lanteno.base;

import java.util.Map;

import javax.annotation.Nonnull;

public class ResourceException extends Exception {
  private final String resource;
  private final String type;
  private final Map<String, Throwable> causes;

  public ResourceException(@Nonnull String arg0, @Nonnull String resource, @Nonnull String type,
      @Nonnull Map<String, Throwable> failedResources) {
    // The first entry in the map's iteration order becomes the cause, and an empty map leaves
    // none. An ordered map gives a predictable cause.
    super(arg0, (failedResources.size() > 0 ? failedResources.values().iterator().next() : null));
    this.resource = resource;
    this.type = type;
    // Stored as given, not copied, so later changes to the map show through getCauses.
    this.causes = failedResources;
  }

  /**
   * @return resource name
   */
  @Nonnull
  public String getResource() {
    return resource;
  }

  /**
   * @return resource type
   */
  @Nonnull
  public String getType() {
    return type;
  }

  /**
   * @return map of failures by key; the first one is used as this exception's cause
   */
  @Nonnull
  public Map<String, Throwable> getCauses() {
    return causes;
  }
}
