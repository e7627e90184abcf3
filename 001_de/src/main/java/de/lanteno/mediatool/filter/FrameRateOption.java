/*
 * Holds a frame rate filter type, a frame rate and a scan type option in final fields. toString
 * prints all three for logging.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.FrameRate;

class FrameRateOption {
  
  final FrameRateFilterType type;
  final FrameRate frameRate;
  final ScanTypeOption scanTypeOption;
  
  /**
   * No argument is checked here. Any argument may be null, unlike in ScanTypeOption, which
   * validates its inputs.
   */
  FrameRateOption(FrameRateFilterType type, FrameRate frameRate, ScanTypeOption scanTypeOption) {
    this.type = type;
    this.frameRate = frameRate;
    this.scanTypeOption = scanTypeOption;
  }
  
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder("FrameRateFilterOption{");
    s.append("type=").append(type);
    s.append(", frameRate=").append(frameRate);
    s.append(", scanTypeFilterOption=").append(scanTypeOption);
    s.append('}');
    return s.toString();
  }

}
