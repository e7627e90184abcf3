/*
 * Sample set listing label, text-field, spinner and text-area variants. Each is registered with
 * addItem as a static factory, a caption, and sometimes width constraints. The focusable labels
 * reuse the selectable-label factories and only switch on focusability. Three shared strings feed
 * the text areas. LONG_WRAP_TEXT repeats LONG_TEXT three times on separate lines, so it is longer
 * than the areas' row counts. The search field is added only when the current look and feel is not
 * Aqua.
 */
package de.lanteno.uicatalog;

import com.apple.laf.AquaLookAndFeel;

import de.lanteno.swing.SelectableLabel;
import de.lanteno.swing.autocomplete.IntTextField;
import de.lanteno.swing.text.TextComponents;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXSearchField;

public class TextFieldDemo extends SampleSet {

    /**
     * The embedded newline splits the hint into two lines even where the area does not wrap.
     */
    private final static String MULTILINE_HINT = "Press Ctrl + TAB to move the focus\nout of multi-line text fields.";
    private final static String LONG_TEXT = "Press Ctrl + TAB to move the focus out of multi-line text fields. Auto-wrapping text fields automatically create line-breaks when the text becomes too long";
    private final static String LONG_WRAP_TEXT = LONG_TEXT + "\n" + LONG_TEXT + "\n" + LONG_TEXT;


    public TextFieldDemo() {
        super("Text Fields");

        // Both argument orders of addItem appear below: caption before constraints for the label
        // items, and constraints before caption for the field items.
        addItem(TextFieldDemo::createLabel, "Label");

        addItem(TextFieldDemo::createClippedLabel, "Clipped", fixedWidthConstraints(2));
        addItem(TextFieldDemo::createSelectableLabel, "Selectable Label");
        addItem(TextFieldDemo::createLongSelectableLabel, "Clipped", fixedWidthConstraints(2));
        addItem(TextFieldDemo::createFocusableLabel, "Focusable");
        addItem(TextFieldDemo::createFocusableClippedLabel, "Focusable, Clipped", fixedWidthConstraints(2));
        addItem(TextFieldDemo::createTextField, minWidthConstraints(4), "Single-line Text Field");
        addItem(TextFieldDemo::createFormattedField, minWidthConstraints(4), "Formatted");
        addItem(TextFieldDemo::createPasswordField, minWidthConstraints(4), "Password");
        // minWidthConstraints(2) is chained with a maxWidth of the same toWidthString(2), giving
        // these narrow numeric inputs a matching lower and upper width.
        addItem(TextFieldDemo::createSpinner, minWidthConstraints(2).maxWidth(toWidthString(2)), "Numeric");
        addItem(TextFieldDemo::createIntegerField, minWidthConstraints(2).maxWidth(toWidthString(2)), "Integer");
        addItem(TextFieldDemo::createReadOnlyTextField, "Read-only");
        addItem(TextFieldDemo::createLabelStyleReadOnlyField, "Read-only (label-style)");

        // The look and feel is checked once, at construction, so switching it later neither adds
        // nor removes the search field.
        if (!(javax.swing.UIManager.getLookAndFeel() instanceof AquaLookAndFeel)) {
            addItem(TextFieldDemo::createSearchField, minWidthConstraints(4), "Search Field");
        }

        // The text areas begin after a top gap, which separates them from the single-line fields
        // above; this one also caps its width at four units.
        addItem(TextFieldDemo::createMultilineTextArea, topGapConstraints().maxWidth(toWidthString(4)), "Multi-line TextArea");
        addItem(TextFieldDemo::createScrollableTextArea, maxWidthConstraints(4), "Scrollable");
        addItem(TextFieldDemo::createReadOnlyTextArea, "Read-only");
        addItem(TextFieldDemo::createWrappingReadOnlyTextArea, fixedWidthConstraints(4), "Read-only (wrapping)");
        addItem(TextFieldDemo::createLabelStyleTextArea, "Label-style");
        addItem(TextFieldDemo::createLabelStyleWrappingArea, fixedWidthConstraints(4), "Label-style (wrapping)");
        addItem(TextFieldDemo::createLabelStyleScrollableArea, fixedWidthConstraints(4), "Label-style (scrollable)");
    }

    public static SelectableLabel createSelectableLabel() {
        SelectableLabel c = new SelectableLabel("Selectable Label");
        c.setToolTipText("This is a tooltip of a selectable label");
        return c;
    }

    public static SelectableLabel createLongSelectableLabel() {
        SelectableLabel c = new SelectableLabel("Some text that is longer than the available width");
        c.setToolTipText("This is a tooltip of a selectable label");
        return c;
    }

    public static SelectableLabel createFocusableLabel() {
        // Reuses the selectable-label factory so text and tooltip stay identical between the two
        // items.
        SelectableLabel c = createSelectableLabel();
        c.setFocusable(true);
        return c;
    }

    public static SelectableLabel createFocusableClippedLabel() {
        SelectableLabel c = createLongSelectableLabel();
        c.setFocusable(true);
        return c;
    }

    public static JLabel createLabel() {
        return new JLabel("Label");
    }

    public static JLabel createClippedLabel() {
        return new JLabel("Some text that is longer than the available width");
    }

    public static JTextComponent createTextField() {
        return new JTextField("Text Field");
    }

    public static JTextComponent createReadOnlyTextField() {
        JTextField tf = new JTextField("Single-line read-only Text Field");
        tf.setEditable(false);
        return tf;
    }

    public static JTextComponent createLabelStyleReadOnlyField() {
        return TextComponents.createLabel("Label-style single-line read-only Text Field");
    }
    public static JTextComponent createLabelStyleField() {
        return TextComponents.createLabel("Label-style single-line read-only Text Field");
    }

    public static JTextComponent createFormattedField() {
        return new JFormattedTextField("Formatted TextField");
    }

    public static JTextComponent createPasswordField() {
        return new JPasswordField("Password Field");
    }

    public static JSpinner createSpinner() {
        // The default model starts at value 0 with step 1; bounds of 0 and Integer.MAX_VALUE leave
        // only non-negative integers.
        SpinnerNumberModel m = new SpinnerNumberModel();
        m.setMinimum(0);
        m.setMaximum(Integer.MAX_VALUE);
        return new JSpinner(m);
    }

    public static JTextComponent createIntegerField() {
        return new IntTextField(20, 9, 1000);
    }

    public static JXSearchField createSearchField() {
        JXSearchField tf = new JXSearchField();
        // INSTANT mode searches while typing instead of waiting for Enter, and the MAC layout
        // style sets how the field arranges its buttons.
        tf.setSearchMode(JXSearchField.SearchMode.INSTANT);
        tf.setLayoutStyle(JXSearchField.LayoutStyle.MAC);
        tf.setPrompt("Search Input");
        return tf;
    }

    public static JTextComponent createMultilineTextArea() {
        // Three rows and forty columns set the preferred size. Wrapping breaks at characters,
        // since word-style wrapping is not enabled.
        JTextArea ta = new JTextArea(MULTILINE_HINT, 3, 40);
        ta.setLineWrap(true);
        return ta;
    }

    public static JScrollPane createScrollableTextArea() {
        JTextArea ta = new JTextArea(LONG_WRAP_TEXT, 3, 40);
        ta.setLineWrap(true);
        // Horizontal scrolling is turned off, so the wrapping area grows only vertically and
        // scrolls when the three repeated paragraphs exceed three rows.
        return new JScrollPane(ta, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    public static JTextComponent createReadOnlyTextArea() {
        // Read-only but without line wrap, so each line of the hint keeps its full length.
        JTextArea ta = new JTextArea(MULTILINE_HINT, 2, 5);
        ta.setEditable(false);
        return ta;
    }

    public static JTextComponent createWrappingReadOnlyTextArea() {
        // Built without row or column counts; word-style wrapping makes lines break at word
        // boundaries instead of mid-word.
        JTextArea ta = new JTextArea(LONG_TEXT);
        ta.setEditable(false);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        return ta;
    }

    public static JTextComponent createLabelStyleTextArea() {
        return TextComponents.createTextArea(MULTILINE_HINT, 5, 2);
    }

    public static JTextComponent createLabelStyleWrappingArea() {
        return TextComponents.createTextArea(LONG_TEXT);
    }

    public static JScrollPane createLabelStyleScrollableArea() {

        // Wrapped the same way as createScrollableTextArea, with only vertical scrolling allowed.
        JTextComponent ta = TextComponents.createTextArea(LONG_WRAP_TEXT, 30, 3);
        return new JScrollPane(ta, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

}
