/*
 * Holds a primitive array read from a native safe array together with its element type, and
 * rejects any non-null value that is not an array.
 */
package de.lanteno.braw;

import com.google.common.base.Preconditions;

public class ArrayVariant {

  private final BlackmagicRawVariantType type;
  private final Object value;

  ArrayVariant(BlackmagicRawVariantType type, Object value) {
    Preconditions.checkArgument(value == null || value.getClass().isArray());
    this.type = type;
    this.value = value;
  }

  public BlackmagicRawVariantType getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }
}
