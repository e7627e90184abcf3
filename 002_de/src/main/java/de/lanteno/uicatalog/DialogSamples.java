/*
 * Builds the "Dialogs" sample tab. Each item supplies a button that, on click, assembles a dialog
 * from the shared result factory's builder using a title, a content supplier and a set of
 * DialogOption flags, then shows it. The same option list feeds both the builder's options and the
 * configurer's choice of message text. A separate button opens an ExceptionDialog for a fixed
 * exception. Buttons come from suppliers, so a fresh button is made each time the tab is built,
 * and a fresh dialog on each click.
 */
package de.lanteno.uicatalog;

import de.lanteno.swing.ExceptionDialog;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.builder.DialogBuilder;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.builder.ResultFactory;
import de.lanteno.swing.text.TextComponents;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogSamples extends SampleSet {

    /**
     * Shared by every dialog button; each click starts its builder chain from createResult.
     */
    private static final ResultFactory<String> resultHolder = new ResultFactory<>();
    public static final String SHORT_MESSAGE = "Einige schreibgesch\u00fctzte Dateien werden nicht gel\u00f6scht";
    public static final String LONG_MESSAGE = "This is a message that will span multiple lines, because it is very, very long. " +
            "The space reserved in the message are should be large enough and scrollable, because we don't want to have " +
            "to pack the dialog every time the message changes as that would make things too hectic and would reset " +
            "user resized dialogs.";
    private static Logger logger = LoggerFactory.getLogger(DialogSamples.class);

    public DialogSamples() {
        super("Dialogs");

        // Each call registers a supplier and a row label; the row label shown beside the button
        // differs from the dialog title passed as the first argument.
        addItem(() -> buildDialogButton("Simple Dialog", DialogOption.OK_BUTTON), "Simple Dialog");
        addItem(() -> buildDialogButton("Resizable Dialog", DialogOption.OK_BUTTON, DialogOption.RESIZABLE), "Resizable");
        addItem(() -> buildDialogButton("Ok/Cancel Dialog", DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON), "Ok, Cancel");
        addItem(() -> buildDialogButton("Ok/Cancel/Apply Dialog", DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON, DialogOption.APPLY_BUTTON), "Ok, Cancel, Apply");
        addItem(() -> buildDialogButton("Ok/Cancel/Help Dialog", DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON, DialogOption.HELP_BUTTON), "Ok, Cancel, Help");
        addItem(() -> buildDialogButton("Message Dialog", DialogOption.CANCEL_BUTTON, DialogOption.APPLY_BUTTON, DialogOption.SHORT_MESSAGE), "Cancel, Apply, Short Message");
        addItem(() -> buildDialogButton("Long Message Dialog", DialogOption.CANCEL_BUTTON, DialogOption.APPLY_BUTTON, DialogOption.MESSAGE_AREA), "Cancel, Apply, Long Message");
        addItem(() -> buildDialogButton("Full Dialog", DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON, DialogOption.APPLY_BUTTON, DialogOption.HELP_BUTTON, DialogOption.RESIZABLE, DialogOption.SHORT_MESSAGE), "All Flags");
        // Uses its own content supplier instead of the tabbed-pane default: 100 numbered lines,
        // "... line number 1" through "... 100", inside a scroll pane, with RESIZABLE so the user
        // can enlarge the dialog.
        addItem(() -> buildDialogButton("Dialog with a Scrollable Text Area", () -> {
            StringBuilder builder = new StringBuilder();
            for(int i=0; i<100; i++) {
                builder.append("This is a multiline text creating scrollbar and this is line number ").append(i+1).append('\n');
            }
            final JTextComponent messageArea = TextComponents.createTextArea(builder.toString(), 0, 15, false, false);
            StyleClasses.addStyleClasses(messageArea, StyleClass.IS_DIALOG_ROOT_CONTENT);
            return new JScrollPane(messageArea);
        }, DialogOption.OK_BUTTON, DialogOption.RESIZABLE), "Dialog with Text Area");
        addItem(() -> buildDialogButton("Full Dialog", DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON, DialogOption.APPLY_BUTTON, DialogOption.HELP_BUTTON, DialogOption.RESIZABLE, DialogOption.SHORT_MESSAGE), "All Flags");

        addItem(() -> buildErrorButton("Error Dialog"), "Error Dialog");
    }

    /**
     * Shorthand that uses TabbedPaneDemo::createTabbedPane as the content supplier.
     */
    public static JButton buildDialogButton(String label, DialogOption... options) {
        return buildDialogButton(label, TabbedPaneDemo::createTabbedPane, options);
    }

    public static JButton buildDialogButton(String label, Supplier<Component> contentFactory, DialogOption... options) {
        // The button text wraps the label, so "Simple Dialog" becomes "Open Simple Dialog...".
        final JButton result = new JButton("Open " + label + "...");

        result.addActionListener(e -> {
            // The owner window is looked up at click time because a button has no window ancestor
            // until it has been added to a window's hierarchy.
            final DialogBuilder builder = resultHolder.createResult().setOwner(SwingUtilities.getWindowAncestor(result))
                    .setTitle(label)
                    .setParent(contentFactory)
                    .setResultSupplier(() -> "Result")
                    .setModality(Dialog.ModalityType.APPLICATION_MODAL)
                    .setFooter(i -> logger.debug("Simple Dialog Result: {}", i))
                    .setConfigurer(c -> {
                        logger.debug("Simple Dialog Apply presse");
                        // MESSAGE_AREA is checked first, so when both flags are given the long
                        // message wins; with neither flag no message is set.
                        if (Arrays.asList(options).contains(DialogOption.MESSAGE_AREA)) {
                            c.setMessage(LONG_MESSAGE);
                        } else if (Arrays.asList(options).contains(DialogOption.SHORT_MESSAGE)) {
                            c.setMessage(SHORT_MESSAGE);
                        }
                    });
            // Every option passed in is added, including the message flags that the configurer
            // also reads.
            for (DialogOption option : options) {
                builder.addOption(option);
            }

            // With application modality set, setVisible(true) blocks this listener until the
            // dialog closes.
            builder.build().setVisible(true);
        });
        return result;
    }

    public static JButton buildErrorButton(String label) {
        final JButton result = new JButton("Open " + label + "...");

        result.addActionListener(e -> {
            // A new dialog is built on each click, with the button's window and the label, for a
            // fixed RuntimeException.
            ExceptionDialog dialog = new ExceptionDialog(SwingUtilities.getWindowAncestor(result), label,
                    new RuntimeException("A descriptive error message"));
            dialog.setVisible(true);
        });

        return result;
    }
}
