/*
 * Table model for the naming preview. Each row is one mapping result, and the columns are input
 * file, output file and validation issue. When the owner panel's singleColumn flag is set, the
 * input column is dropped. Every incoming column index is then shifted up by one, so the same
 * three-case switches serve both layouts.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.Pair;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayTableModel;

import java.io.File;

class FileNamingTableModel extends ArrayTableModel<MappingResult> {

  final PreviewPanel owner;

  FileNamingTableModel(PreviewPanel owner) {
    this.owner = owner;
  }

  @Override
  public int getColumnCount() {
    // Three columns normally, two when the input column is hidden.
    return this.owner.singleColumn ? 2 : 3;
  }

  @Override
  public String getColumnName(int column) {
    // Worked shift with singleColumn set: view column 0 becomes 1 (output file), column 1 becomes
    // 2 (problem), and any other index hits the default case and throws.
    column += (this.owner.singleColumn ? 1 : 0);
    switch (column) {
      case 0:
        return Resources.getString("FileNamingPreview.Columns.InputFile");
      case 1:
        return Resources.getString("FileNamingPreview.Columns.OuputFile");
      case 2:
        return Resources.getString("FileNamingPreview.Columns.Problem");
      default:
        throw new IndexOutOfBoundsException("Index " + column);
    }
  }

  @Override
  public Class<?> getColumnClass(int column) {
    column += (this.owner.singleColumn ? 1 : 0);
    switch (column) {
      case 0:
      case 1:
        return File.class;
      case 2:
        return ValidationIssue.class;
      default:
        throw new IndexOutOfBoundsException("Index " + column);
    }
  }

  /**
   * Input and output come from the mapping's file pair. The problem column returns the mapping's
   * result unchanged, which may be null.
   */
  @Override
  protected Object getCellValue(MappingResult mapping, int rowIndex, int columnIndex) {

    Pair<File, File> preset = mapping.getPreset();
    columnIndex += (this.owner.singleColumn ? 1 : 0);
    switch (columnIndex) {
      case 0:
        return preset.first;
      case 1:
        return preset.second;
      case 2:
        return mapping.getResult();
      default:
        throw new IndexOutOfBoundsException("Index " + columnIndex);
    }
  }
}
