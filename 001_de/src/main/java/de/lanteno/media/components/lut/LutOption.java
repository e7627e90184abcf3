/*
 * An immutable choice of LUT that wraps an id string, which is either one of four reserved values
 * (automatic, none, embedded, metadata) or any other id. Equality and hash code come from the id,
 * so options built from the same string are interchangeable.
 */
package de.lanteno.media.components.lut;

import javax.annotation.Nonnull;

public class LutOption {

  /**
   * The reserved ids all start with '::'; the is-methods compare against these exact strings.
   */
  private static final String AUTOMATIC = "::automatic";
  private static final String NONE = "::none";
  private static final String EMBEDDED = "::embedded";
  private static final String METADATA = "::metadata";

  @Nonnull private final String id;

  private LutOption(@Nonnull String id) {
    this.id = id;
  }

  @Nonnull
  public static LutOption of(@Nonnull String id) {
    // No validation is done: any string, including a reserved one, is accepted, so of("::none")
    // equals none().
    return new LutOption(id);
  }

  @Nonnull
  public static LutOption automatic() {
    return LutOption.of(AUTOMATIC);
  }

  @Nonnull
  public static LutOption none() {
    return LutOption.of(NONE);
  }

  @Nonnull
  public static LutOption embedded() {
    return LutOption.of(EMBEDDED);
  }

  @Nonnull
  public static LutOption metadata() {
    return LutOption.of(METADATA);
  }

  public String getId() {
    return id;
  }

  public boolean isAutomatic() {
    return id.equals(AUTOMATIC);
  }

  public boolean isNone() {
    return id.equals(NONE);
  }

  public boolean isEmbedded() {
    return id.equals(EMBEDDED);
  }

  public boolean isMetadata() {
    return id.equals(METADATA);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LutOption)) {
      return false;
    }

    LutOption option = (LutOption) o;

    return getId().equals(option.getId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  @Override
  public String toString() {
    return "LutOption{" + "id='" + id + '\'' + '}';
  }
}
