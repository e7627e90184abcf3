/*
 * UI delegate for SelectableLabel. It shows the text in a JLabel and, while selection is enabled,
 * replaces it with a read-only JTextField that copies the label's font, color and enabled state.
 * installUI sets up focus, cursor and ESC traversal, registers one Handler for property, mouse,
 * motion and focus events, and places the display label with a BorderLayout. enableSelection and
 * disableSelection swap the two children and add or remove the Handler as an application-wide AWT
 * mouse listener. uninstallUI removes the children, listeners and cursor.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.SelectableLabel;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;

import java.awt.AWTEvent;
import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SelectableLabelUI which shows a label and swaps in a read-only text
 * field while the text is selectable.
 */
public class DarkSelectableLabelUI extends SelectableLabelUI {

    final static Logger logger = LoggerFactory.getLogger(DarkSelectableLabelUI.class);

    /**
     * Set in installUI; every other method uses it, so none of them may run before install.
     */
    SelectableLabel selectableLabel;
    /**
     * Child shown while selection is off; null after uninstall.
     */
    JLabel displayLabel;
    /**
     * Non-null only while selection is enabled; installTextField replaces it and removeTextField
     * clears it.
     */
    JTextComponent textField;
    private Handler handler;
    /**
     * Restored as the label's focusability in disableSelection. No method here assigns it, so it
     * stays false unless it is set from outside.
     */
    boolean wasFocusable;
    /**
     * Built from the first text field's bindings, then reused and re-parented onto each new field.
     */
    private InputMap noopInputMap;

    /**
     * Creates a new UI delegate for the given {@link JComponent}.
     *
     * @param c The {@link JComponent} for which to create the UI delegate.
     * @return The UI delegate.
     */
    public static ComponentUI createUI(JComponent c) {
        return new DarkSelectableLabelUI();
    }

    /**
     * Configures the specified component appropriate for the look and what
     * behavior the pluggable look and feel should provide.
     *
     * @param c The {@link JComponent} to be installed.
     */
    @Override
    public void installUI(JComponent c) {
        // Any component other than a SelectableLabel makes this cast throw ClassCastException.
        selectableLabel = (SelectableLabel) c;

        configureSelectable();
        addListeners();
        installSelectableComponents();
    }

    /**
     * Reverses configuration which was done on the specified component
     * during installUI.
     * @param c The component to be uninstalled.
     */
    @Override
    public void uninstallUI(JComponent c) {
        uninstallSelectableComponents();
        removeListeners();
        resetCursor();
    }

    /**
     * Configures focus, traversal keys and cursor of the component.
     * Called from installUI.
     */
    protected void configureSelectable() {
        // The outer component never takes focus; the text field is the focus target while
        // selecting.
        selectableLabel.setFocusable(false);
        // Copy the existing keys first, so that they are kept
        Set<AWTKeyStroke> upCycleKeys = new HashSet<AWTKeyStroke>(selectableLabel.getFocusTraversalKeys(
                KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS));
        // ESC moves focus up one traversal cycle, out of the selectable text.
        upCycleKeys.add(KeyStroke.getKeyStroke("ESCAPE"));
        selectableLabel.setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS,
                upCycleKeys
        );

        selectableLabel.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    }

    /**
     * Resets the cursor on the corresponding component.
     *
     * @see #configureSelectable
     */
    protected void resetCursor() {
        // A null cursor makes the component show its parent's cursor again.
        selectableLabel.setCursor(null);
    }

    protected void addListeners() {
        // getHandler returns the same instance each time, so removeListeners removes exactly what
        // is added here.
        selectableLabel.addPropertyChangeListener(getHandler());
        selectableLabel.addMouseListener(getHandler());
        selectableLabel.addMouseMotionListener(getHandler());
        selectableLabel.addFocusListener(getHandler());
    }

    protected void removeListeners() {
        selectableLabel.removePropertyChangeListener(getHandler());
        selectableLabel.removeMouseListener(getHandler());
        selectableLabel.removeMouseMotionListener(getHandler());
        selectableLabel.removeFocusListener(getHandler());
    }

    protected void enableSelection() {
        removeDisplayLabel();
        installTextField();
        selectableLabel.setFocusable(false);
        selectableLabel.revalidate();
        selectableLabel.repaint();

        // Receives mouse events from the whole application, not just this label, until
        // disableSelection removes it.
        Toolkit.getDefaultToolkit().addAWTEventListener(getHandler(), AWTEvent.MOUSE_EVENT_MASK);
    }

    protected void disableSelection() {
        // Removes the same handler instance that enableSelection registered.
        Toolkit.getDefaultToolkit().removeAWTEventListener(getHandler());

        removeTextField();
        installDisplayLabel();
        selectableLabel.setFocusable(wasFocusable);
        selectableLabel.revalidate();
        selectableLabel.repaint();
    }

    protected void installSelectableComponents() {
        displayLabel = createDisplayLabel();
        // With BorderLayout the one child, label or text field, fills the CENTER.
        selectableLabel.setLayout(new BorderLayout());

        installDisplayLabel();
        configureDisplayLabel();
    }

    protected void uninstallSelectableComponents() {
        // A text field exists only while selection is enabled; its focus listener is removed
        // before the children are dropped.
        if (textField != null) {
            removeTextFieldListener();
        }
        selectableLabel.removeAll();
        displayLabel = null;
        textField = null;
    }

    public void installTextField() {
        // Any previous field is removed first, so there is at most one text field child at a time.
        removeTextField();

        // The text is copied once, when the field is created.
        textField = new JTextField(selectableLabel.getText());
        configureTextField();
        selectableLabel.add(textField, BorderLayout.CENTER);
    }

    public void removeTextField() {
        if (textField != null) {
            removeTextFieldListener();
            selectableLabel.remove(textField);
            textField = null;
        }
    }

    protected void configureTextField() {
        StyleClasses.addStyleClasses(textField, StyleClass.LABEL, StyleClass.ENABLE_SELECT_ALL_ON_FOCUS);
        textField.setEnabled(selectableLabel.isEnabled());
        // Focusable but not editable, so the text can be selected but not changed.
        textField.setFocusable(true);
        textField.setEditable(false);
        // Font and foreground are copied only when they were set on the label explicitly;
        // otherwise the field keeps its own defaults.
        if (selectableLabel.isFontSet()) {
            textField.setFont(selectableLabel.getFont());
        }
        if (selectableLabel.isForegroundSet()) {
            textField.setForeground(selectableLabel.getForeground());
        }
        // Caret at the start, so a long text shows its beginning.
        textField.setCaretPosition(0);

        // Same handler as on the label; removeTextFieldListener takes it off again.
        textField.addFocusListener(getHandler());
        installNoopKeyBindings();
    }

    protected void removeTextFieldListener() {
        textField.removeFocusListener(getHandler());
    }

    private void installNoopKeyBindings() {
        // Only the first field's bindings are scanned, and the map keeps the key strokes bound
        // there to any action listed in DarkTextFieldUI.DISABLED_LABEL_ACTIONS.
        if (noopInputMap == null) {
            noopInputMap = new InputMap();
            InputMap textFieldInputMap = textField.getInputMap();
            List<?> objects = Arrays.asList(DarkTextFieldUI.DISABLED_LABEL_ACTIONS);
            for (KeyStroke metaStroke : textFieldInputMap.allKeys()) {
                if (objects.contains(textFieldInputMap.get(metaStroke))) {
                    // Those strokes are bound to the name noop instead of their action; lookups
                    // for all other keys fall through to the parent map.
                    noopInputMap.put(metaStroke, "noop");
                }
            }
        }
        noopInputMap.setParent(textField.getInputMap());
        // Goes in as the focused-state map, in front of the field's own map.
        textField.setInputMap(JComponent.WHEN_FOCUSED, noopInputMap);
    }

    protected JLabel createDisplayLabel() {
        JLabel label = new JLabel(selectableLabel.getText());
        label.setName("SelectableLabel.label");
        return label;
    }

    public void installDisplayLabel() {
        if (displayLabel != null) {
            // The label takes the outer component's minimum and maximum sizes, so the layout
            // bounds the label the same way as the outer component.
            displayLabel.setMinimumSize(selectableLabel.getMinimumSize());
            displayLabel.setMaximumSize(selectableLabel.getMaximumSize());
            selectableLabel.add(displayLabel, BorderLayout.CENTER);
        }
    }

    public void removeDisplayLabel() {
        if (displayLabel != null) {
            // The displayLabel field is kept, so installDisplayLabel can add the same label back
            // later.
            selectableLabel.remove(displayLabel);
        }
    }

    public void configureDisplayLabel() {
        if (displayLabel != null) {
            displayLabel.setEnabled(selectableLabel.isEnabled());
            displayLabel.setFocusable(false);
            displayLabel.setHorizontalAlignment(selectableLabel.getHorizontalAlignment());
            displayLabel.setVerticalAlignment(selectableLabel.getVerticalAlignment());
            if (selectableLabel.isFontSet()) {
                displayLabel.setFont(selectableLabel.getFont());
            }
            if (selectableLabel.isForegroundSet()) {
                displayLabel.setForeground(selectableLabel.getForeground());
            }
        }
    }

    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(this);
        }
        return handler;
    }

    /**
     * Example: a click at (10,4) with modifiers 16 gives "clicked 10,4 16".
     */
    private String describeMouseEvent(MouseEvent evt) {
        return MessageFormat.format("{0} {1},{2} {3}", describeEventId(evt.getID()), evt.getX(), evt.getY(), evt.getModifiers());
    }

    private String describeEventId(int id) {
        switch (id) {
            case MouseEvent.MOUSE_ENTERED:
                return "pressed";
            case MouseEvent.MOUSE_EXITED:
                return "pressed";
            case MouseEvent.MOUSE_PRESSED:
                return "pressed";
            case MouseEvent.MOUSE_RELEASED:
                return "release";
            case MouseEvent.MOUSE_CLICKED:
                return "clicked";
            case MouseEvent.MOUSE_MOVED:
                return "pressed";
            case MouseEvent.MOUSE_DRAGGED:
                return "pressed";
            default:
                // Ids not listed come back as "unknown-" followed by the number.
                return "unknown-" + id;
        }
    }

}
