/*
 * Holds two rational times, either of which may be null, with value equality over both.
 */
package de.lanteno.media.components.transcoding;

import de.lanteno.media.av.time.RationalTime;
import jakarta.annotation.Nullable;

public class RatePair {

  private final RationalTime first;
  private final RationalTime second;

  public RatePair(@Nullable RationalTime first, @Nullable RationalTime second) {
    this.first = first;
    this.second = second;
  }

  public RationalTime getFirst() {
    return first;
  }

  public RationalTime getSecond() {
    return second;
  }

  /**
   * The same class is required. Each member compares null-safely, so two pairs of nulls are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    RatePair ratePair = (RatePair) o;

    if (first != null ? !first.equals(ratePair.first) : ratePair.first != null)
      return false;
    return second != null ? second.equals(ratePair.second) : ratePair.second == null;
  }

  /**
   * Nulls hash as 0. For example, a null first and a second hashing to h gives h; otherwise the
   * result is 31 times the first hash plus the second.
   */
  @Override
  public int hashCode() {
    int result;
    result = (first != null ? first.hashCode() : 0);
    result = 31 * result + (second != null ? second.hashCode() : 0);
    return result;
  }

}
