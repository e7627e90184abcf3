/*
 * Table model listing mount points, one FileInfoViewModel per row in five text columns. Every cell
 * goes through valueToString, so nulls show as empty strings. Column indexes outside 0 to 4 throw.
 */
package de.lanteno.mediatool.debug;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.model.FileInfoViewModel;
import de.lanteno.swing.ArrayTableModel;

import java.util.ArrayList;

/**
 * A table model which displays the registered mount points.
 */
class MountPointTableModel extends ArrayTableModel<FileInfoViewModel> {

  final MountPointTablePanel panel;
  
  MountPointTableModel(MountPointTablePanel panel) {
    super();
    
    this.panel = panel;
  }

  @Override 
  public int getColumnCount() {
    return 5;
  }

  @Override
  protected Object getCellValue(FileInfoViewModel row, int rowIndex, int columnIndex) {
    Object cellValue = null;
    
    switch (columnIndex) {
      case 0: cellValue = row.getTitle(); break;
      case 1: cellValue = row.getSubtitle(); break;

      // Builds a flag list from three booleans: isEnabled adds the Internal text, isSelected adds
      // Network, and isVisible adds Ejectable. The flags are joined with ", " and lowercased. A
      // row that is enabled and visible shows the Internal and Ejectable texts as "a, b" in lower
      // case; a row with none set shows an empty cell.
      case 2: {
        ArrayList<String> newlist = Lists.newArrayList();
        
        if (row.isEnabled()) {
          newlist.add(Resources.getText("DebugConsole.MountPointStatus.Label.Internal"));
        }

        if (row.isSelected()) {
          newlist.add(Resources.getText("DebugConsole.MountPointStatus.Label.Network"));
        }

        if (row.isVisible()) {
          newlist.add(Resources.getText("DebugConsole.MountPointStatus.Label.Ejectable"));
        }
        
        cellValue = valueToString(Joiner.on(", ").join(newlist)).toLowerCase();
        break;
      }
      
      // isLocked fills the ReadOnly column and shows as true or false.
      case 3: cellValue = row.isLocked(); break;
      // getDescription fills the column headed UUID.
      case 4: cellValue = row.getDescription(); break;
      default: throw new IndexOutOfBoundsException("Index " + columnIndex); 
    }
    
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
      case 0: return Resources.getText("DebugConsole.MountPointStatus.Columns.Name");
      case 1: return Resources.getText("DebugConsole.MountPointStatus.Columns.Path");
      case 2: return Resources.getText("DebugConsole.MountPointStatus.Columns.DriveType");
      case 3: return Resources.getText("DebugConsole.MountPointStatus.Columns.ReadOnly");
      case 4: return Resources.getText("DebugConsole.MountPointStatus.Columns.UUID");
      default: throw new IndexOutOfBoundsException("Index " + column);
    }
  }

  @Override
  public boolean addElement2(FileInfoViewModel page) {
    return super.addElement2(page);
  }
}
