/*
 * Names the three XDCAM format families, each with a display label that getLabel and toString
 * return.
 */
package de.lanteno.media.av.xdcam;

public enum XdcamFamily {
  XDCAM_HD("XDCAM HD"), XDCAM_HD422("XDCAM HD422"), XDCAM_EX("XDCAM EX");

  private final String label;

  public String getLabel() {
    return label;
  }

  XdcamFamily(final String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
