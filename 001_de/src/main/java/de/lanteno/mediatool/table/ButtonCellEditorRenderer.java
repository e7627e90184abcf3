/*
 * Draws a table cell as its normal text with a small button beside it, and serves the same look as
 * the cell editor so the button can be clicked. Rendering and editing each use their own renderer,
 * panel and button, so repainting other cells does not touch the live editor's components. When a
 * button fires, actionPerformed converts the editing row to a model row, stops editing and passes
 * a RowActionEvent to the shared action. A mouse listener on the table ends the active edit after
 * a press and release on the table that began while this editor was active.
 */
package de.lanteno.mediatool.table;

import com.google.common.base.Function;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.table.FocusTableCellRenderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

public class ButtonCellEditorRenderer extends AbstractCellEditor implements ActionListener, MouseListener, TableCellEditor, TableCellRenderer {

  private JTable table;
  private Action action;

  /**
   * Renderer for drawing cells; its label sits in viewPanel beside viewButton.
   */
  private final DefaultTableCellRenderer viewRenderer;
  private final JPanel viewPanel;
  private final JButton viewButton;

  /**
   * Separate renderer, panel and button for the editor.
   */
  private final DefaultTableCellRenderer editRenderer;
  private final JPanel editPanel;
  private final JButton editButton;
  /**
   * The label may shrink to zero width first, while the button, with shrink priority 0, keeps its
   * size.
   */
  private final CC shrinkConstraint;
  private final CC gapConstraint;

  /**
   * Value captured when editing starts and returned unchanged by getCellEditorValue.
   */
  private Object value;

  /**
   * Set when a table press happens while this editor is active; cleared on every release.
   */
  private boolean pressedInTable;

  /**
   * Maps a view row index to the icon shown on that row's button.
   */
  private final Function<Integer, Icon> iconProvider;

  public ButtonCellEditorRenderer(final JXTable table, final AbstractAction action, Function<Integer, Icon> iconProvider) {

    this.viewRenderer = new FocusTableCellRenderer();
    this.editRenderer = new FocusTableCellRenderer();

    this.table = table;
    this.action = action;
    // One layout instance with zero insets and zero column gap, used by both panels.
    MigLayout migLayout = new MigLayout(new LC().insetsAll("0"), new AC().gap("0")); //$NON-NLS-1$

    shrinkConstraint = new CC().shrinkPrio(1).minWidth("0"); //$NON-NLS-1$
    // Gaps of DpiScaler.scale(2) on each side of the button, left-aligned, centered vertically and
    // never shrunk horizontally.
    gapConstraint = new CC().gapLeft("" + DpiScaler.scale(2)).gapRight("" + DpiScaler.scale(2)).alignX("left").alignY("center") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        .shrinkPrioX(0);

    viewPanel = new JPanel(migLayout);
    viewPanel.setOpaque(true);
    viewButton = new JButton();
    StyleClasses.addStyleClasses(viewButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
    // Both buttons report to this object's actionPerformed.
    viewButton.addActionListener(this);

    editPanel = new JPanel(migLayout);
    editPanel.setOpaque(true);
    editButton = new JButton();
    StyleClasses.addStyleClasses(editButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
    editButton.addActionListener(this);

    // Registers for table presses and releases so mouseReleased can end the edit.
    table.addMouseListener(this);
    this.iconProvider = iconProvider;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    this.value = value;
    // The editor always draws the cell as selected and unfocused, whatever isSelected says.
    Component rendererComponent = editRenderer.getTableCellRendererComponent(table, value, true, false, row, column);
    editButton.setIcon(iconProvider.apply(row));
    // The panel takes the renderer's background so the cell keeps its selection color while the
    // label is made transparent.
    editPanel.setBackground(rendererComponent.getBackground());
    ((JLabel) rendererComponent).setOpaque(false);
    // Adds editRenderer itself, the label configured just above; re-adding an existing child moves
    // it instead of duplicating it, so the panel keeps two children across calls.
    editPanel.add(editRenderer, shrinkConstraint);
    editPanel.add(editButton, gapConstraint);
    return editPanel;
  }

  @Override
  public Object getCellEditorValue() {
    return value;
  }

  /**
   * Called if button of button cell editor was pressed.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    // stop cell editing
    final int row = table.getEditingRow();
    // Read before fireEditingStopped, because stopping the edit resets the table's editing row;
    // for example view row 3 of a sorted table may map to model row 7, giving command "7" and
    // getRow() 7.
    int modelRow = table.convertRowIndexToModel(row);
    fireEditingStopped();
    RowActionEvent rae = new RowActionEvent(this, table, ActionEvent.ACTION_PERFORMED, String.valueOf(modelRow), modelRow);
    // The event source is the table and the row is a model index, so the action can address the
    // underlying data directly.
    action.actionPerformed(rae);
  }

  @Override
  public void mouseClicked(MouseEvent event) {
  }

  @Override
  public void mousePressed(MouseEvent event) {
    // Only presses made while this object is the table's active editor arm the release handling.
    if (table.isEditing() && table.getCellEditor() == this) {
      pressedInTable = true;
    }
  }

  @Override
  public void mouseReleased(MouseEvent event) {
    // Stops whichever editor is active at release time, which need not be this one.
    if (pressedInTable && table.isEditing()) {
      TableCellEditor tce = table.getCellEditor();
      tce.stopCellEditing();
    }
    pressedInTable = false;
  }

  @Override
  public void mouseEntered(MouseEvent event) {
  }

  @Override
  public void mouseExited(MouseEvent event) {
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    final Component rendererComponent = viewRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // Non-editable cells skip the button; opacity is restored because an earlier editable cell
    // made the same label transparent.
    if (!table.isCellEditable(row, column)) {
      // render like a normal cell
      ((JLabel) rendererComponent).setOpaque(true);
      return rendererComponent;
    }
    // iconProvider receives the view row, not the model row.
    viewButton.setIcon(iconProvider.apply(row));
    viewPanel.setBackground(rendererComponent.getBackground());
    ((JLabel) rendererComponent).setOpaque(false);
    // rendererComponent is viewRenderer itself, so re-adding moves it and the panel keeps two
    // children.
    viewPanel.add(rendererComponent, shrinkConstraint);
    viewPanel.add(viewButton, gapConstraint);
    return viewPanel;
  }
}
