/*
 * Defines the edit lifecycle of a bound editor and offers factories that wrap a JXTable in a
 * TableEditor or an EditableList in a ComponentEditor. The shorter overloads pass null for the
 * start-of-edit hook and the cell editor, and pass column 0 for tables. The two shared consumers
 * are ready-made onStartEdit values for text editors.
 */
package de.lanteno.swing;

import de.lanteno.file.FileUtils;
import de.lanteno.swing2.Selection;

import java.awt.Component;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXTable;

public interface EditBinding<T> {

	/**
	 * Selects all text when the editor is a text component; any other component is left as it is.
	 */
	Consumer<Component> selectAllConsumer = component -> {
		if (component instanceof JTextComponent) {
			((JTextComponent) component).selectAll();
		}
	};
	
	// selects the text up to the file extension
	Consumer<Component> resetCaretConsumer = component -> {
		if (component instanceof JTextComponent) {
			JTextComponent textField = (JTextComponent) component;
			// setCaretPosition puts both caret and mark after the name part, then
			// moveCaretPosition(0) moves only the caret, so the name is selected with the caret at
			// its start.
			textField.setCaretPosition(FileUtils.removeExtension(textField.getText()).length());
			textField.moveCaretPosition(0);
		}
	};
	
	static <T> EditBinding<T> create(JXTable table, TableModel model, Supplier<Selection<T>> selection, Consumer<Component> onStartEdit, TableCellEditor cellEditor, int column) {
		return new TableEditor<>(table, model, selection, onStartEdit, cellEditor, column);
	}
	
	static <T> EditBinding<T> create(JXTable table, TableModel model, Supplier<Selection<T>> selection, Consumer<Component> onStartEdit, TableCellEditor cellEditor) {
		return new TableEditor<>(table, model, selection, onStartEdit, cellEditor, 0);
	}
	
	/**
	 * The fourth argument becomes onStartEdit, so either shared consumer fits here; there is no
	 * custom cell editor and the column is 0.
	 */
	static <T> EditBinding<T> create(JXTable table, TableModel model, Supplier<Selection<T>> selection, Consumer<Component> selectAll) {
		return new TableEditor<>(table, model, selection, selectAll, null, 0);
	}

	static <T> EditBinding<T> create(JXTable table, TableModel model, Supplier<Selection<T>> selection) {
		return new TableEditor<>(table, model, selection, null, null, 0);
	}
	
	static <T> EditBinding<T> create(EditableList editor, EditableListModel<T> model, Supplier<Selection<T>> selection, Consumer<Component> onStartEdit, ListCellEditor cellEditor) {
		return new ComponentEditor<>(editor, model, selection, onStartEdit, cellEditor);
	}
	
	static <T> EditBinding<T> create(EditableList editor, EditableListModel<T> model, Supplier<Selection<T>> selections, Consumer<Component> onStartEdit) {
		return new ComponentEditor<>(editor, model, selections, onStartEdit, null);
	}
	
	static <T> EditBinding<T> create(EditableList editor, EditableListModel<T> model, Supplier<Selection<T>> selections) {
		return new ComponentEditor<>(editor, model, selections, null, null);
	}
	
	void setValue(T value);
	
	void activate();
	
	void deactivate();
	
	void cancel();
	
	void refresh();
}
