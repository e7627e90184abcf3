/*
 * Maps four border colors to the predefined HSSF palette indexes that SheetUtils sets as POI
 * border color properties.
 */
package de.lanteno.excel;

import org.apache.poi.hssf.util.HSSFColor.HSSFColorPredefined;

public enum BorderColor {
  BLACK(HSSFColorPredefined.BLACK.getIndex()), WHITE(HSSFColorPredefined.WHITE.getIndex()),
  GREY_25(HSSFColorPredefined.GREY_25_PERCENT.getIndex()), GREY_80(HSSFColorPredefined.GREY_80_PERCENT.getIndex());

  private short index;

  private BorderColor(short index) {
    this.index = index;
  }

  public short getIndex() {
    return index;
  }

}
