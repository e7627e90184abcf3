package de.lanteno.swing;

import de.lanteno.swing2.Sequence;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import sun.swing.DefaultLookup;

public class ListEditorBinding<T> extends AbstractEditorBinding<T> {

    /**
     * Handles click events on the associated list component.
     */
    private final ListClickHandler<T> clickHandler;
    private final EditableList list;
    private final ListCellEditor cellEditor;

    public ListEditorBinding(EditableList list, EditableListModel<T> listModel, Supplier<Sequence<T>> editValue, Function<Component, Component> editComponentSelector, Consumer<Component> componentCustomizer, ListCellEditor cellEditor) {
        // The dispatcher is created in the super constructor first; the click handler below reuses
        // it and the edit action built there.
        super(new ListValueDispatcher<>(list, listModel, editComponentSelector, componentCustomizer), editValue);

        this.list = list;
        this.clickHandler = new ListClickHandler<T>(dispatcher, list, listModel, editComponentSelector, editAction);

        if (cellEditor == null) {
            this.cellEditor = createCellEditor();
        } else {
            this.cellEditor = cellEditor;
        }
    }

    private ListCellEditor createCellEditor() {
        JTextField textField = new JTextField();
        Border border = DefaultLookup.getBorder(textField, textField.getUI(), "List.cellNoFocusBorder");

        // A look and feel without this border falls back to zero insets.
        textField.setBorder(new EmptyBorder(border != null ? border.getBorderInsets(textField) : ThemeConstants.ZERO_INSETS));
        textField.setBackground(DarkLookAndFeel.translucentSelectionColor);

        // The editor never starts on clicks alone.
        RenderedTextCellEditor ed = new RenderedTextCellEditor(list, textField);
        ed.setClickCountToStart(Integer.MAX_VALUE); // Edit only through the editor binding
        return ed;
    }

    @Override
    public void install() {
        // Add a mouse listener to the list that will trigger the edit handler
        // action.
        list.addMouseListener(clickHandler);
        // Register to all selection changes.
        list.addListSelectionListener(clickHandler);
        // Add a key-to-action mapping for the Enter key when pressed on this list.
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "startEditing");
        // Register the edit action by the newly defined key.
        list.getActionMap().put("startEditing", editAction);
        // Install the list cell editor that will perform editing in place.
        list.setDefaultEditor(cellEditor);
        list.setKeepEditing(true);
    }

    @Override
    public void uninstall() {
        // Remove the Enter key stroke from the action map.
        list.getActionMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        // Unregister the edit action from this list.
        list.getActionMap().remove("startEditing");
        // Unregister from all selection changes.
        list.removeListSelectionListener(clickHandler);
        // Remove the mouse listener from the list that was responsible to
        // trigger the edit handler if needed.
        list.removeMouseListener(clickHandler);
        list.setKeepEditing(false);
    }

    @Override
    public void stopEditing() {
        // Acts on the editor held by this binding, whether created here or passed in.
        cellEditor.stopCellEditing();
    }

    @Override
    public void cancelEditing() {
        cellEditor.cancelCellEditing();
    }
}
