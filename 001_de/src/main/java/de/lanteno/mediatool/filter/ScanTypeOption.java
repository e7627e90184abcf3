/*
 * Decides whether a scan type value fits a chosen mode. ANY accepts everything. ALL_INTERLACED
 * accepts the segmented-frame type and both interlaced field orders. SCAN_TYPE requires an exact
 * match.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.ScanType;

class ScanTypeOption {

  final ScanTypeMode type;
  final ScanType scanType;

  ScanTypeOption(ScanTypeMode type, ScanType scanType) {
    this.type = type;
    this.scanType = scanType;

    // The checks run after assignment but still throw before the object can be used. type must be
    // non-null, and SCAN_TYPE needs a scanType.
    Preconditions.checkNotNull(type);
    Preconditions.checkArgument(!(scanType == null && type == ScanTypeMode.SCAN_TYPE));
  }

  boolean matchesScanType(ScanType value) {
    if (type == ScanTypeMode.ANY) {
      return true;
    } else if (type == ScanTypeMode.ALL_INTERLACED) {
      return value == ScanType.PROGRESSIVE_SEGMENTED_FRAME
          || value == ScanType.INTERLACED_TOP_FIELD_FIRST
          || value == ScanType.INTERLACED_BOTTOM_FIELD_FIRST;
    } else {
      // This branch is reached only in SCAN_TYPE mode, where the constructor guarantees a non-null
      // scanType, so a null value never matches.
      return value == scanType;
    }
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder("ScanTypeFilterOption{");
    s.append("type=").append(type);
    s.append(", scanType=").append(scanType);
    s.append('}');
    return s.toString();
  }

}
