/*
 * Accepts items whose byte size is strictly below, or strictly above, a threshold fixed at
 * construction.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.content.ByteUnit;
import de.lanteno.media.components.index.MetadataType;

public class FileSizeFilter extends AbstractFilter {

  private final long threshold;
  private final SizeMatchMode mode;

  FileSizeFilter(double value, ByteUnit unit, SizeMatchMode mode) {
    super(MetadataType.FILE_DATA);
    this.mode = mode;
    // The threshold is converted to bytes once here. matches then compares raw sizes, and
    // convertThreshold converts back on demand.
    this.threshold = unit.toBytes(value);
  }

  public boolean matches(ViewItem item) {
    final long size1 = item.getSize();
    switch (mode) {
    case LESS:
      return size1 < threshold;
    case GREATER:
      return size1 > threshold;
    }
    // A size equal to the threshold matches neither mode. Any mode without a case above rejects
    // every item.
    return false;
  }

  /**
   * Convenience method to retrieve the size filter threshold in a specific byte
   * unit
   */
  public long convertThreshold(ByteUnit unit) {
    // The cast drops any fractional part of the converted value.
    return (long) unit.fromBytes(threshold);
  }

  @Override
  public boolean apply(ViewItem input) {
    return matches(input);
  }

}
