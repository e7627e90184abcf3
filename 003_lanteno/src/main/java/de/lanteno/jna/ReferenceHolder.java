package de.lanteno.jna;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps strong references to objects so they are not garbage collected.
 */
public class ReferenceHolder {

  /**
   * Keyed by equals and hashCode, so equal objects share one entry. A single release drops it
   * however often it was retained.
   */
  private static final Map<Object, Object> references = new HashMap<>();

  public static void retain(Object reference) {
    references.put(reference, reference);
  }

  public static void release(Object reference) {
    references.remove(reference);
  }

}
