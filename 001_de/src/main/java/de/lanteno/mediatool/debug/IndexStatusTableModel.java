/*
 * Table model for the index status view, one ResourceViewModel per row with six text columns.
 * Every cell passes through valueToString, so nulls render as empty cells and getColumnClass
 * reports String for every column. Column headers come from resource keys, and both lookups throw
 * for indexes outside 0 to 5.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.model.ResourceViewModel;
import de.lanteno.swing.ArrayTableModel;

/**
 * A table model which displays the index status of each resource.
 */
class IndexStatusTableModel extends ArrayTableModel<ResourceViewModel> {
  final IndexStatusPanel owner;
  
  IndexStatusTableModel(IndexStatusPanel owner) {
    super();
    
    this.owner = owner;
  }

  @Override
  public int getColumnCount() {
    return 6;
  }

  @Override
  protected Object getCellValue(ResourceViewModel row, int rowIndex, int columnIndex) {
    Object cellValue = null;
    
    switch (columnIndex) {
      // The location is appended to a resource key prefix, so each location value needs a matching
      // "Navigator.Categories." entry.
      case 0: cellValue = Resources.getText("Navigator.Categories." + row.getLocation()); break;
      case 1: cellValue = row.getLabel(); break;
      // The storage type is turned into a string before lowercasing, so a null type yields an
      // empty string instead of a NullPointerException.
      case 2: cellValue = valueToString(row.getStorageType()).toLowerCase(); break;
      case 3: cellValue = row.getCount(); break;
      case 4: cellValue = row.getParent(); break;
      case 5: cellValue = row.isReadOnly(); break;
      default: throw new IndexOutOfBoundsException("Index " + columnIndex); 
    }
    
    // Numbers and booleans from columns 3 and 5 become their toString form; for example, true
    // shows as "true".
    return valueToString(cellValue);
  } 

  private String valueToString(Object val) {
    if (val == null) {
      return "";
    }
    
    return val.toString();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return String.class;
  }

  @Override
  public String getColumnName(int column) {
    switch (column) {
      case 0: return Resources.getText("DebugConsole.IndexStatus.Columns.Category");
      case 1: return Resources.getText("DebugConsole.IndexStatus.Columns.Name");
      case 2: return Resources.getText("DebugConsole.IndexStatus.Columns.DriveRoot");
      case 3: return Resources.getText("DebugConsole.IndexStatus.Columns.IndexQueueSize");
      case 4: return Resources.getText("DebugConsole.IndexStatus.Columns.NextEntry");
      case 5: return Resources.getText("DebugConsole.IndexStatus.Columns.Indexing");
      default: throw new IndexOutOfBoundsException("Index " + column);
    }
  }

  @Override
  public boolean addElement2(ResourceViewModel page) {
    return super.addElement2(page);
  }
}
