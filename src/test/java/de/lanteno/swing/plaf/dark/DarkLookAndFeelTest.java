/*
 * Installs DarkLookAndFeel before each test and puts the previous look and feel back after it. The
 * tests then check what the dark look and feel gives to Swing components and to the program's own
 * components. These are the UI delegate of each component kind, hit testing of segmented toggles
 * in a FocusRaisePanel, and the selectable label's swap to a read-only text field and back. The
 * rest cover Enter in an autocompleted editable combo box, button growth after a font change, and
 * the table renderer's alternate row color. UIManager's look and feel is global, so the
 * before/after pair keeps one test's setting from reaching the others.
 */
package de.lanteno.swing.plaf.dark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.EditableEditor;
import de.lanteno.swing.FocusRaisePanel;
import de.lanteno.swing.SelectableLabel;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.table.FocusTableCellRenderer;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DarkLookAndFeelTest {

    private LookAndFeel previous;

    @BeforeEach
    void installDarkLookAndFeel() throws Exception {
        // The current look and feel is saved before the switch so restoreLookAndFeel can reinstall
        // it. Components made inside a test get the dark delegates because they are created after
        // setLookAndFeel.
        previous = UIManager.getLookAndFeel();
        UIManager.setLookAndFeel(new DarkLookAndFeel());
    }

    @AfterEach
    void restoreLookAndFeel() throws Exception {
        UIManager.setLookAndFeel(previous);
    }

    @Test
    void everyComponentKindTheLookAndFeelNamesGetsItsDarkDelegate() {
        JComponent[] components = { new JTextField(), new JPasswordField(), new JFormattedTextField(), new JTextArea(),
                new JTabbedPane(), new JToggleButton(), new JTable(), new SelectableLabel("x") };
        for (JComponent c : components) {
            // The delegate class must be named Dark plus the component's UI class ID; for example,
            // a JTextField, whose ID is TextFieldUI, must get DarkTextFieldUI.
            String expected = "Dark" + c.getUIClassID();
            assertEquals(expected, c.getUI().getClass().getSimpleName());
        }
    }

    @Test
    void segmentTogglesInAFocusRaisePanelEachTakeTheClickOnTheirOwnFace() {
        // set up as the browser sets up its view-mode toggles
        JToggleButton grid = new JToggleButton(), list = new JToggleButton(), detail = new JToggleButton();
        // The segment style classes, with FIRST and LAST on the outer toggles, are set before the
        // panel is built, in the same order the browser uses.
        StyleClasses.addStyleClasses(grid, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
        StyleClasses.addStyleClasses(list, StyleClass.BUTTON_SEGMENT);
        StyleClasses.addStyleClasses(detail, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        FocusRaisePanel panel = new FocusRaisePanel(1, grid, list, detail);
        // Sizing the panel and laying it out gives each toggle real bounds. Without doLayout every
        // bound stays zero and no centre point would fall on a toggle.
        panel.setSize(panel.getPreferredSize());
        panel.doLayout();

        for (JToggleButton toggle : List.of(grid, list, detail)) {
            // getComponentAt returns the first child in z-order that contains the point, so this
            // fails if a neighbouring segment covers a toggle's centre.
            assertSame(toggle, panel.getComponentAt(toggle.getX() + toggle.getWidth() / 2, toggle.getY() + toggle.getHeight() / 2));
        }
    }

    @Test
    void pressOnSelectableLabelSwapsInReadOnlyTextFieldWithItsText() {
        SelectableLabel label = new SelectableLabel("clip-0001.mov");
        DarkSelectableLabelUI ui = (DarkSelectableLabelUI) label.getLabelUI();
        // Before any press, the label shows its text in a JLabel child at index 0.
        assertTrue(label.getComponent(0) instanceof JLabel);

        // This is a synthetic press with time 0, no modifiers, the point (1,1) and a click count
        // of 1. dispatchEvent runs it through the label's listeners before returning.
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, false));

        JTextComponent field = (JTextComponent) label.getComponent(0);
        // The new child is the very field the UI keeps in textField, which is how the test later
        // sees it cleared.
        assertSame(ui.textField, field);
        assertEquals("clip-0001.mov", field.getText());
        assertFalse(field.isEditable());
        // Text set on the label after the swap reaches the field, so the field mirrors the label
        // while selection is on.
        label.setText("clip-0002.mov");
        assertEquals("clip-0002.mov", field.getText());

        // disableSelection drops the field and puts a JLabel back. The label carries the latest
        // text, not the text the field had at press time.
        ui.disableSelection();
        assertNull(ui.textField);
        assertEquals("clip-0002.mov", ((JLabel) label.getComponent(0)).getText());
    }

    @Test
    void pressedSelectableLabelKeepsItsCopyAndSelectAllKeysButNotItsPasteKeys() {
        SelectableLabel label = new SelectableLabel("clip-0001.mov");
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, false));

        JTextComponent field = (JTextComponent) label.getComponent(0);
        // allKeys and get also look through the input map's parent maps, so a paste binding
        // anywhere in that chain fails the test.
        InputMap keys = field.getInputMap();
        List<Object> actions = new ArrayList<>();
        for (KeyStroke key : keys.allKeys()) {
            actions.add(keys.get(key));
        }
        assertTrue(actions.contains(DefaultEditorKit.copyAction));
        assertTrue(actions.contains(DefaultEditorKit.selectAllAction));
        // Copy and select-all stay bound and paste does not, matching a field that is not
        // editable.
        assertFalse(actions.contains(DefaultEditorKit.pasteAction));
    }

    @Test
    void enterOnTextTypedIntoAnAutocompletedBoxTellsTheEditorsEditingListeners() {
        // set up as the tags dialog sets up its tag input
        JComboBox<Object> box = new JComboBox<>(new Object[] { "studio" });
        // The box is made editable so that its editor component is the text field the test types
        // into. The cast on the next line expects the dark look and feel's editor to be an
        // EditableEditor.
        box.setEditable(true);
        List<Object> committed = new ArrayList<>();
        ((EditableEditor) box.getEditor()).addEditingListener(e -> committed.add(box.getSelectedItem()));
        // The editing listener is registered before ComboBoxSupport.decorate runs, so the commit
        // has to reach a listener that was already on the editor.
        ComboBoxSupport.decorate(box);

        JTextField field = (JTextField) box.getEditor().getEditorComponent();
        field.setText("outdoor");
        // what Enter does with the list closed: the focused field's accept action posts its action event
        field.postActionEvent();

        // The listener records the box's selected item at commit time. The list must therefore
        // hold the typed text exactly once: the event fires once, and the typed text is already
        // the selection when it does.
        assertEquals(List.of("outdoor"), committed);
    }

    @Test
    void buttonGrowsWhenItsFontGrowsAfterItWasLaidOut() {
        JButton button = new JButton("Import");
        // The preferred size is read once before the font change. Doubling the font must then give
        // a wider button, so a size kept from this first call would fail.
        Dimension before = button.getPreferredSize();

        // deriveFont(float) keeps the style and sets only the size, here twice the current point
        // size.
        button.setFont(button.getFont().deriveFont(button.getFont().getSize2D() * 2));

        assertTrue(button.getPreferredSize().width > before.width);
    }

    @Test
    void unselectedOddRowsOfATableGetTheAlternateRowColor() {
        // Two rows and one column give one even row (0) and one odd row (1).
        JTable table = new JTable(2, 1);
        FocusTableCellRenderer renderer = new FocusTableCellRenderer();

        // With isSelected false, row 0 keeps the table's own background and row 1 gets the
        // Table.alternateRowColor default.
        assertEquals(table.getBackground(), renderer.getTableCellRendererComponent(table, "a", false, false, 0, 0).getBackground());
        assertEquals(UIManager.getColor("Table.alternateRowColor"), renderer.getTableCellRendererComponent(table, "b", false, false, 1, 0).getBackground());
    }
}
