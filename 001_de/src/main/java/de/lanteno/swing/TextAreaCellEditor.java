/*
 * Cell editor for tables and trees built on one JTextArea. The constructor installs a
 * NewlineFilter on the area's document and attaches a focus listener and a key listener built from
 * this editor and the area. Reading the value, editability and stopping or canceling all go
 * through a TextAreaDelegate. Both editor-component methods load the cell value into the area and
 * return that same area, so one instance edits one cell at a time.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.table.TableCellEditor;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.tree.TreeCellEditor;

public class TextAreaCellEditor extends AbstractCellEditor implements TableCellEditor, TreeCellEditor {
	
	protected JComponent component;
	
	protected CellEditorDelegate delegate;
	
	protected int clickCountToStart = 1;

	public TextAreaCellEditor(final JTextArea renderer) {
		super();
		this.component = renderer;
		// Raises the field's initial 1 to 2 for editors built by this constructor.
		this.clickCountToStart = 2;
		delegate = new TextAreaDelegate(this, renderer);

		// The cast requires the area's document to be an AbstractDocument.
		final Document doc = renderer.getDocument();
		((AbstractDocument) doc).setDocumentFilter(new NewlineFilter(this));
		
		renderer.addFocusListener(new CommitOnFocusLost(this, renderer));
		
		final EnterKeyCommit ekc = new EnterKeyCommit(this, renderer);
		renderer.addKeyListener(ekc);

	}

	public Component getComponent() {
		return component;
	}

	public int getClickCountToStart() {
		return clickCountToStart;
	}

	public void setClickCountToStart(int count) {
		clickCountToStart = count;
	}

	public Object getCellEditorValue() {
		return delegate.getValue();
	}

	public boolean isCellEditable(EventObject anEvent) {
		return delegate.isCellEditable(anEvent);
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return delegate.shouldSelectCell(anEvent);
	}

	public boolean stopCellEditing() {
		return delegate.stopCellEditing();
	}

	public void cancelCellEditing() {
		delegate.cancelCellEditing();
	}

	// Widened to the package, so that CellEditorDelegate can fire the editor's events.
	@Override
	protected void fireEditingStopped() {
		super.fireEditingStopped();
	}

	@Override
	protected void fireEditingCanceled() {
		super.fireEditingCanceled();
	}

	// Implementing the TreeCellEditor Interface
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
		// Uses the tree's own text for the node, passing false for focus, so editing starts from
		// the label the tree displays.
		String stringValue = tree.convertValueToText(value, isSelected, expanded, leaf, row, false);
		delegate.setValue(stringValue);
		return component;
	}

	// Implementing the TableCellEditor Interface
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The raw value is passed on, and TextAreaDelegate turns it into text.
		delegate.setValue(value);
		return component;
	}

}
