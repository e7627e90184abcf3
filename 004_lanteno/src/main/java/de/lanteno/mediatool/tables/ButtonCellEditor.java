/*
 * Serves as both renderer and editor for a column whose cells show their normal label with an icon
 * button beside it. Painting uses one label-plus-button panel, and a cell being edited uses a
 * second panel whose button takes the click. A click stops editing, then calls the supplied action
 * with a RowActionEvent that names the row in model coordinates.
 */
package de.lanteno.mediatool.tables;

import com.google.common.base.Function;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.table.TableLabelRenderer;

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

public class ButtonCellEditor extends AbstractCellEditor implements ActionListener, MouseListener, TableCellEditor, TableCellRenderer {
	private JTable table;
	private Action action;
	private final DefaultTableCellRenderer cellRenderer = new TableLabelRenderer();
	private final DefaultTableCellRenderer editorRenderer = new TableLabelRenderer();
	private final JPanel rendererPanel;
	private final JButton rendererButton;
	private final JPanel editorPanel;
	private final JButton editorButton;
	private final CC componentConstraints;
	private final CC buttonConstraints;
	/**
	 * Holds the value handed to the editor. getCellEditorValue returns it unchanged, so an edit
	 * writes back what it received.
	 */
	private Object value;
	private boolean pressed;
	private final Function<Integer, Icon> iconProvider;

	public ButtonCellEditor(JXTable table, AbstractAction action, Function<Integer, Icon> iconProvider) {
		this.table = table;
		this.action = action;

		MigLayout layout = new MigLayout(new LC().insetsAll("0"), new AC().gap("0"));

		// In MigLayout, a higher shrink priority shrinks first. The label (priority 1, minimum
		// width 0) gives up space before the button (priority 0), so a narrow column clips the
		// text and keeps the icon.
		this.componentConstraints = new CC().shrinkPrio(1).minWidth("0");
		// Gaps go through DpiScaler so they follow display scaling.
		this.buttonConstraints = new CC().gapLeft("" + DpiScaler.scale(2)).gapRight("" + DpiScaler.scale(2)).alignX("left").alignY("center").shrinkPrioX(0);

		rendererPanel = new JPanel(layout);
		rendererPanel.setOpaque(true);
		rendererButton = new JButton();
		StyleClasses.addStyleClasses(rendererButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
		rendererButton.addActionListener(this);

		editorPanel = new JPanel(layout);
		editorPanel.setOpaque(true);
		editorButton = new JButton();
		StyleClasses.addStyleClasses(editorButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
		editorButton.addActionListener(this);

		table.addMouseListener(this);

		this.iconProvider = iconProvider;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value;

		// The label is rendered as selected and without focus, so the edited cell looks like a
		// selected row.
		Component editorRendererComponent = editorRenderer.getTableCellRendererComponent(table, value, true, false, row, column);

		// The icon provider gets the view row index that JTable passes in, not the model row.
		editorButton.setIcon(iconProvider.apply(row));

		editorPanel.setBackground(editorRendererComponent.getBackground());
		((JLabel)editorRendererComponent).setOpaque(false);

		// Container.add detaches a component from its current parent first, so repeating this on
		// every edit keeps the panel at two children, label then button.
		editorPanel.add(editorRenderer, componentConstraints);
		editorPanel.add(editorButton, buttonConstraints);

		return editorPanel;
	}

	@Override
	public Object getCellEditorValue() {
		return value;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// The row must be read before fireEditingStopped, because the table removes its editor and
		// resets the editing row once editing stops. In a sorted table where view row 0 shows
		// model row 7, the event carries row 7 and the command string "7".
		int row = table.convertRowIndexToModel(table.getEditingRow());
		fireEditingStopped();

		ActionEvent e = new RowActionEvent(this, table, 1001, "" + row, row);
		action.actionPerformed(e);
	}

	public void mouseClicked(MouseEvent evt) {
	}

	public void mousePressed(MouseEvent evt) {
		// The flag is set only while this editor is the table's active editor, so presses during
		// other edits, or with no edit, do not arm mouseReleased.
		if (table.isEditing() && table.getCellEditor() == this)
			pressed = true;
	}

	// a press that began while this editor was active ends the edit on release
	public void mouseReleased(MouseEvent evt) {
		if (pressed && table.isEditing())
			table.getCellEditor().stopCellEditing();
		pressed = false;
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component cellRendererComponent = cellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// Non-editable cells get just the label. The same label object serves every cell and may
		// have been made transparent for an earlier editable cell, so its opacity is restored
		// here.
		if (!table.isCellEditable(row, column)) {
			((JLabel)cellRendererComponent).setOpaque(true);
			return cellRendererComponent;
		}

		rendererButton.setIcon(iconProvider.apply(row));

		// The panel copies the label's background, which reflects selection, and the label turns
		// transparent so that background shows behind both label and button.
		rendererPanel.setBackground(cellRendererComponent.getBackground());
		((JLabel)cellRendererComponent).setOpaque(false);

		rendererPanel.add(cellRendererComponent, componentConstraints);
		rendererPanel.add(rendererButton, buttonConstraints);

		return rendererPanel;
	}
}
