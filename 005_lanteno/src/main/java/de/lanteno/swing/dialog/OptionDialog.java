/*
 * Reproduces JOptionPane's static show methods but wraps the pane in its own modal
 * FrameOwnedDialog or DialogOwnedDialog, chosen by the nearest Frame or Dialog above the parent
 * component. The short show methods pass defaults down a chain ending in showConfirmFull or
 * showInputWithOptions. Those build the pane, create the wrapper through createWrapperDialog and
 * configureDialog, block in the modal show(), dispose the dialog and read the answer.
 * configureDialog links pane and dialog through value, window and component listeners, so that
 * setting a value hides the dialog and closing it counts as no answer.
 */
package de.lanteno.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionDialog extends JOptionPane {

    static final Logger LOG = LoggerFactory.getLogger(OptionDialog.class);

    public OptionDialog(Object msg, int msgType, int optType, Icon icon,
            Object[] options, Object init) {
        super(msg, msgType, optType, icon, options, init);
    }

    /**
     * Maps a message type to the JRootPane decoration style used when the look and feel draws
     * window decorations; unknown types get the plain style.
     */
    private static int decorationStyle(int type) {
        switch (type) {
        case ERROR_MESSAGE:
            return JRootPane.ERROR_DIALOG;
        case QUESTION_MESSAGE:
            return JRootPane.QUESTION_DIALOG;
        case WARNING_MESSAGE:
            return JRootPane.WARNING_DIALOG;
        case INFORMATION_MESSAGE:
            return JRootPane.INFORMATION_DIALOG;
        case PLAIN_MESSAGE:
        default:
            return JRootPane.PLAIN_DIALOG;
        }
    }

    /**
     * Walks up the parent chain until it reaches a Frame or Dialog. With no parent, or when the
     * top is reached without one, it falls back to the root frame, so the result is a Frame or a
     * Dialog.
     */
    static Window findWindow(Component parentComponent) {
        if (parentComponent == null) {
            return getRootFrame();
        }
        if (parentComponent instanceof Frame || parentComponent instanceof Dialog) {
            return (Window) parentComponent;
        }
        return findWindow(parentComponent.getParent());
    }

    public static int showConfirm(Component parentComponent, Object message) {
        return showConfirmTitled(parentComponent, message, UIManager.getString("OptionPane.titleText"),
                YES_NO_CANCEL_OPTION);
    }

    public static int showConfirmTitled(Component parentComponent, Object message,
            String title, int optionType) {
        return showConfirmTyped(parentComponent, message, title, optionType, QUESTION_MESSAGE);
    }

    public static int showConfirmTyped(Component parentComponent, Object message,
            String title, int optionType, int messageType) {
        return showConfirmWithIcon(parentComponent, message, title, optionType, messageType, null);
    }

    public static int showConfirmWithIcon(Component parentComponent, Object message,
            String title, int optionType, int messageType, Icon icon) {
        return showConfirmFull(parentComponent, message, title, optionType, messageType, icon, null, null);
    }

    public static void showMessage(Component parentComponent, Object message) {
        // The title comes from the look and feel, localised for the parent's locale, or for the
        // default locale when there is no parent. The int from showConfirmFull is dropped, since a
        // message needs no answer.
        showMessageTitled(parentComponent, message, UIManager.getString("OptionPane.messageDialogTitle", parentComponent == null ? Locale.getDefault() : parentComponent.getLocale()), INFORMATION_MESSAGE);
    }

    public static void showMessageTitled(Component parentComponent, Object message,
            String title, int messageType) {
        showMessageWithIcon(parentComponent, message, title, messageType, null);
    }

    public static void showMessageWithIcon(Component parentComponent, Object message,
            String title, int messageType, Icon icon) {
        showConfirmFull(parentComponent, message, title, JOptionPane.DEFAULT_OPTION, messageType, icon, null, null);
    }

    public static String showInput(Component parentComponent, Object message, Object initialSelectionValue) {
        // The cast holds for plain text input, where no selection values are given. A null return
        // means no input was accepted, as when the dialog is closed.
        return (String) showInputWithOptions(parentComponent, message, UIManager.getString("OptionPane.inputDialogTitle", parentComponent == null ? Locale.getDefault() : parentComponent.getLocale()), JOptionPane.QUESTION_MESSAGE, null, null, initialSelectionValue);
    }

    public static String showInputTitled(Component parentComponent, Object message, String title, int messageType) {
        return (String) showInputWithOptions(parentComponent, message, title, messageType, null, null, null);
    }

    /**
     * Returns CLOSED_OPTION when nothing was chosen or the window was closed. Without custom
     * options, the pane's Integer value is returned, for example YES_OPTION. With custom options,
     * the index of the chosen one is returned, so options {"Save", "Discard"} with "Discard"
     * picked gives 1.
     */
    public static int showConfirmFull(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue) {
        OptionDialog pane = new OptionDialog(message, messageType,
                optionType, icon, options, initialValue);

        pane.setInitialValue(initialValue);
        pane.setComponentOrientation(((parentComponent == null) ? getRootFrame()
                : parentComponent).getComponentOrientation());

        int style = decorationStyle(messageType);
        JDialog dialog = pane.createWrapperDialog(parentComponent, title, style);
        pane.selectInitialValue();

        // show() blocks because the dialog is modal, so the value below is read only after the
        // user has answered or the dialog was hidden.
        dialog.show();
        dialog.dispose();

        Object selectedValue = pane.getValue();

        if (selectedValue == null)
            return CLOSED_OPTION;
        if (options == null) {
            if (selectedValue instanceof Integer)
                return ((Integer) selectedValue).intValue();
            return CLOSED_OPTION;
        }
        for (int counter = 0, maxCounter = options.length;
                counter < maxCounter; counter++) {
            if (options[counter].equals(selectedValue))
                return counter;
        }
        return CLOSED_OPTION;
    }

    public static Object showInputWithOptions(Component parentComponent,
            Object message, String title, int messageType, Icon icon, Object[] selectionValues, Object initialSelectionValue) {
        OptionDialog pane = new OptionDialog(message, messageType,
                OK_CANCEL_OPTION, icon, null, null);

        // The pane shows an input field, or a choice from selectionValues when those are given;
        // OK_CANCEL_OPTION supplies the buttons.
        pane.setWantsInput(true);
        pane.setSelectionValues(selectionValues);
        pane.setInitialSelectionValue(initialSelectionValue);
        pane.setComponentOrientation(((parentComponent == null) ?
                getRootFrame() :
                    parentComponent).getComponentOrientation());

        int style = decorationStyle(messageType);
        JDialog dialog = pane.createWrapperDialog(parentComponent, title, style);
        pane.selectInitialValue();

        dialog.show();
        dialog.dispose();

        Object value = pane.getInputValue();

        if (value == UNINITIALIZED_VALUE) // Dialog was closed
            return null;
        return value;
    }

    @Override
    public JDialog createDialog(String title) {

        return super.createDialog(title);
    }

    /**
     * Routing the instance API through createWrapperDialog gives callers of createDialog the same
     * owned dialog and listeners as the static methods.
     */
    @Override
    public JDialog createDialog(Component parentComponent, String title) {
        int style = decorationStyle(getMessageType());

        return createWrapperDialog(parentComponent, title, style);
    }

    private JDialog createWrapperDialog(Component parentComponent,
            String title, int style) {

        Window window = findWindow(parentComponent);
        JDialog dialog;
        // findWindow yields only a Frame or a Dialog, so the cast in the else branch holds.
        if (window instanceof Frame) {
            dialog = new FrameOwnedDialog(this, (Frame) window, title, true);
        } else {
            dialog = new DialogOwnedDialog(this, (Dialog) window, title, true);
        }
        // When the owner is Swing's hidden shared owner frame, that frame is also added as a
        // window listener of the dialog. This happens only if the root frame is of that class and
        // listens for window events.
        if (window.getClass().getName().equals("javax.swing.SwingUtilities$SharedOwnerFrame")) {
            // register the shared owner frame as window listener
            Frame rootFrame = JOptionPane.getRootFrame();
            if (rootFrame.getClass().isInstance(window) && rootFrame instanceof WindowListener) {
                dialog.addWindowListener((WindowListener) rootFrame);
            }
        }

        configureDialog(dialog, style, parentComponent);
        return dialog;
    }

    private void configureDialog(JDialog dialog, int style, Component parentComponent) {
        dialog.setComponentOrientation(this.getComponentOrientation());

        Container contentPane = dialog.getContentPane();

        contentPane.setLayout(new BorderLayout());
        contentPane.add(this, BorderLayout.CENTER);
        dialog.setResizable(false);
        // With a decorating look and feel, the native frame is dropped and the root pane draws the
        // style chosen from the message type.
        if (JDialog.isDefaultLookAndFeelDecorated()) {
            boolean supportsWindowDecorations = UIManager.getLookAndFeel().getSupportsWindowDecorations();
            if (supportsWindowDecorations) {
                dialog.setUndecorated(true);
                getRootPane().setWindowDecorationStyle(style);
            }
        }
        dialog.pack();
        dialog.setLocationRelativeTo(parentComponent);

        // This listener ends the modal show(): once the pane's value becomes a real answer while
        // the dialog is visible, it hides the dialog. Null and UNINITIALIZED_VALUE are ignored, so
        // closing the window and the reset on showing do not trigger it.
        PropertyChangeListener listener = (PropertyChangeEvent event) -> {
            if (dialog.isVisible()
                    && event.getSource() == OptionDialog.this
                    && event.getPropertyName().equals(VALUE_PROPERTY)
                        && event.getNewValue() != null
                            && event.getNewValue() != UNINITIALIZED_VALUE) {
                dialog.setVisible(false);
            }
        };
        // The window listener also removes this value listener when the dialog closes, so the pane
        // stops hiding a dialog it no longer belongs to.
        OptionDialogWindowListener windowListener = new OptionDialogWindowListener(this, listener, dialog);
        dialog.addWindowListener(windowListener);
        dialog.addWindowFocusListener(windowListener);
        dialog.addComponentListener(new OptionDialogComponentListener(this));
        this.addPropertyChangeListener(listener);
    }
}
