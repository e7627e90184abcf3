/*
 * Defines the contract for delayed in-place editing on lists and tables and builds concrete
 * bindings through static factories. The factories choose between ListEditorBinding and
 * TableEditorBinding and fill in defaults, such as an identity component selector and no
 * customizer. Shared helpers supply text-field and text-area table editors styled for the dark
 * look and feel. They also supply two customizers that adjust the text selection of a text editor
 * after it has been opened. The shared logger is used by the click handlers to report why a click
 * did not start editing.
 */
package de.lanteno.swing;

import de.lanteno.swing2.Sequence;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.file.FileUtils;

import java.awt.Component;
import java.awt.Insets;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.swing.DefaultLookup;

/**
 * Binds delayed in-place editing to a table or a list.
 * 
 * @param <T> the type of the edited values
 */
public interface EditorBinding<T> {

    Logger log = LoggerFactory.getLogger(EditorBinding.class);
    /**
     * Customizer that selects the whole text of a text editor component; other components are left
     * untouched.
     */
    Consumer<Component> selectAllText = comp -> {
        if (comp instanceof JTextComponent) {
            ((JTextComponent)comp).selectAll();
        }
    };
    /**
     * Customizer that selects from the start of the text up to the length of the text returned by
     * FileUtils.removeExtension. If that text is 6 characters long, characters 0 to 6 are selected
     * and the caret ends at 0.
     */
    Consumer<Component> resetCaret = comp -> {
        if (comp instanceof JTextComponent) {
            JTextComponent textComp = (JTextComponent) comp;
            String selectable = FileUtils.removeExtension(textComp.getText());

            // Setting the caret first and then moving it to 0 leaves the mark at the end of the
            // selectable part, so that part becomes the selection.
            textComp.setCaretPosition(selectable.length());
            textComp.moveCaretPosition(0);
        }
    };

    static TableCellEditor createTextFieldEditor() {
        JTextField textField = new JTextField();
        // Only the insets of the look-and-feel border are reused below, as an empty border, so the
        // editor gets the same padding without painting that border.
        Border border = DefaultLookup.getBorder(textField, textField.getUI(), "Table.cellNoFocusBorder");

        textField.setBorder(new EmptyBorder(border.getBorderInsets(textField)));
        textField.setBackground(DarkLookAndFeel.translucentSelectionColor);

        DefaultCellEditor ed = new DefaultCellEditor(textField);
        // DefaultCellEditor starts editing from a mouse event only when its click count reaches
        // this value, which no real click does.
        ed.setClickCountToStart(Integer.MAX_VALUE); // Edit only through the editor binding

        return ed;
    }

    /**
     * Builds a word-wrapping text-area editor that uses the table cell padding plus a scaled extra
     * right inset, and a light foreground on the translucent selection colour.
     */
    static TableCellEditor createTextAreaEditor() {
        JTextArea textArea = new JTextArea();

        Border border = DefaultLookup.getBorder(textArea, textArea.getUI(), "Table.cellNoFocusBorder");
        Insets i = border.getBorderInsets(textArea);

        i.right += DpiScaler.scale(3);

        textArea.setBorder(new EmptyBorder(i));
        textArea.setForeground(ThemeConstants.LIGHTEST_GRAY);
        textArea.setBackground(DarkLookAndFeel.translucentSelectionColor);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setAlignmentY(JTextArea.TOP_ALIGNMENT);

        TextAreaCellEditor editor = new TextAreaCellEditor(textArea);
        editor.setClickCountToStart(Integer.MAX_VALUE); // Edit only through the editor binding
        return editor;
    }

    /**
     * column is a model index; the binding converts it to a view index when it installs the column
     * editor.
     */
    static <T> EditorBinding<T> forTable(final JXTable table, final TableModel model,
                                         final Supplier<Sequence<T>> editValue,
                                         final Function<Component, Component> editComponentSelector, Consumer<Component> componentCustomizer, TableCellEditor editor, final int column) {

        return new TableEditorBinding<>(table, model, editValue, editComponentSelector, componentCustomizer, editor, column);
    }

    /**
     * The identity selector makes the whole renderer the hit area. A null editor makes the binding
     * create a text-field editor, and column 0 is edited.
     */
    static <T> EditorBinding<T> forTableSimple(
            JXTable table,
            TableModel model,
            Supplier<Sequence<T>> editValue,
            Consumer<Component> componentCustomizer) {

        return new TableEditorBinding<>(
                table,
                model,
                editValue,
                comp -> comp,
                componentCustomizer,
                null,
                0);
    }

    static <T> EditorBinding<T> forList(final EditableList list, final EditableListModel<T> listModel,
                                        final Supplier<Sequence<T>> editValue,
                                        final Function<Component, Component>editComponentSelector,
                                        final Consumer<Component>componentCustomizer,
                                        final ListCellEditor cellEditor) {

        return new ListEditorBinding<>(list, listModel, editValue, editComponentSelector, componentCustomizer, cellEditor);
    }

    static <T> EditorBinding<T> forListSimple(
            EditableList list,
            EditableListModel<T> listModel,
            Supplier<Sequence<T>> editValue,
            Consumer<Component> componentCustomizer) {

        // A null cell editor here makes the binding build its own text-field list editor.
        return new ListEditorBinding<T>(list, listModel, editValue, comp -> comp, componentCustomizer, null);
    }

    static <T> EditorBinding<T> forListMinimal(
            EditableList list,
            EditableListModel<T> listModel,
            Supplier<Sequence<T>> editValue) {

        // With a null customizer, the dispatcher opens the editor and focuses it without adjusting
        // it.
        return new ListEditorBinding<T>(list, listModel, editValue, comp -> comp, null, null);
    }

    /**
     * Edits the given value.
     * 
     * @param value The value to edit.
     */
    void edit(T value);

    /**
     * Installs this edit handler configuring the UI component.
     */
    void install();

    /**
     * Uninstalls this edit handler from the UI component.
     */
    void uninstall();

    /**
     * Stops the active editor component.
     */
    void stopEditing();

    /**
     * Cancels the active editor component.
     */
    void cancelEditing();
}
