package de.lanteno.swing;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * A {@link ListCellEditor} that uses a list's cell renderer's label's text for initial editor configuration. If the cell renderer for a given object
 * is not an instance of {@link JLabel} the object's {@link Object#toString() toString()} is used, an empty string otherwise.
 */
public class RenderedTextCellEditor extends DefaultCellEditor implements ListCellEditor
{
	private final EditableList<?> model;

	public RenderedTextCellEditor(EditableList<?> model, JTextField editor)
	{
		super(editor);
		this.model = model;
	}

	public RenderedTextCellEditor(EditableList<?> model, JCheckBox editor)
	{
		super(editor);
		this.model = model;
	}

	public RenderedTextCellEditor(EditableList<?> model, JComboBox editor)
	{
		super(editor);
		this.model = model;
	}

	/** {@inheritDoc} */
	@Override
	public Component getEditorComponent(JList list, Object object, boolean selected, int index)
	{
		// use the rendered text rather than the object itself as the editor's initial value
		delegate.setValue(getRenderedText(object));
		return editorComponent;
	}

	/**
	 * Renders with index -1, unselected and unfocused, so the text does not depend on the cell's
	 * position or state. The editable list itself serves as the JList argument.
	 */
	public String getRenderedText(Object object)
	{
		// we ask the list's cellrenderer for the label that is used to render the given item and set
		// its content as the initial value for the editor
		Component listCellRendererComponent = model.getCellRenderer().getListCellRendererComponent(model, object, -1, false, false);
		if (listCellRendererComponent instanceof JLabel)
			return ((JLabel) listCellRendererComponent).getText();
		else
		{
			// A null object, or one whose toString returns null, gives an empty string.
			return object != null && object.toString() != null ? object.toString() : "";
		}
	}
}
