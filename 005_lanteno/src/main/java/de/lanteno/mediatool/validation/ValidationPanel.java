/*
 * Summarizes a ValidationModel's results as one line with a colored icon plus an optional bulleted
 * list, and recolors each result's related component by severity. A change to the updating flag or
 * to the results list schedules a refresh through a zero-delay timer instead of redrawing inside
 * the listener. While updating is true the summary is skipped and a delayed updating status is
 * scheduled instead. initialize must run after injection, since it reads the model.
 */
package de.lanteno.mediatool.validation;

import de.lanteno.base.Initializable;
import de.lanteno.binding.Subscription;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.DelayedAction;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.plaf.dark.Colors;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.text.TextComponents;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;

import javax.inject.Inject;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationPanel extends JPanel implements Initializable {

    private static Logger logger = LoggerFactory.getLogger(ValidationPanel.class);

    @Inject
    private ValidationModel validationModel;

    /**
     * Passed into each listen call and replaced by that call's result, so it ends up holding both
     * listeners.
     */
    private Subscription binding = null;

    public static final Icon ERROR_ICON = SwingResources.getIcon("exclamation-triangle",
            IconSize.SMALL, Theme.RED);

    public static final Icon WARNING_ICON = SwingResources.getIcon("exclamation-triangle",
            IconSize.SMALL, Theme.AMBER);

    private JLabel summaryLabel;

    // the updating status is only shown if updating takes longer than the delay
    private DelayedAction updatingTimer = new DelayedAction(this::showUpdating, 800);

    /**
     * Zero delay: changes are handled through the timer rather than inside the change listener.
     */
    private DelayedAction summaryTimer = new DelayedAction(this::refreshSummary, 0);

    private JTextArea messagesArea;

    /**
     * Compared with the new count so the window is repacked only when the number of messages
     * changes.
     */
    private int lastMessageCount;

    @Override
    public void initialize() {
        setName("validationMessage");
        setLayout(new MigLayout(Layouts.layoutConstraints(), Layouts.columnConstraints(8)));

        summaryLabel = new JLabel();
        summaryLabel.setIconTextGap(6);
        summaryLabel.setName("summary");
        // A single space keeps the label's height while nothing is shown.
        summaryLabel.setText(" ");
        add(summaryLabel, "span 8");

        messagesArea = (JTextArea) TextComponents.createTextArea();
        // Shown only when there is more than one message.
        messagesArea.setVisible(false);
        messagesArea.setName("messages");
        messagesArea.setForeground(Colors.FOREGROUND);

        add(messagesArea, "newline,span 8, growx,wmin pref");

        scheduleRefresh();

        binding = Subscription.listen(binding, validationModel.getUpdating(), (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            scheduleRefresh();
        });

        binding = Subscription.listenList(binding, validationModel.getResults(), (ListChangeListener<ValidationResult>) change -> {
            scheduleRefresh();
        });

    }

    private void showUpdating() {
        // Rechecks the flag, because updating may have finished before this delayed call runs.
        if (validationModel != null && validationModel.getUpdating() != null && validationModel.getUpdating().getValue()) {
            logger.debug("Setting updating status");
            summaryLabel.setForeground(Theme.FOCUS_OVERLAY);
            summaryLabel.setIcon(null);
            summaryLabel.setText(Resources.getFormatted("Updating"));
            summaryLabel.setVisible(true);
        }
    }

    private void scheduleRefresh() {
        summaryTimer.schedule();
    }

    private void refreshSummary() {
        // The updating status takes precedence; no counts or colors change while updating is true.
        if (validationModel.getUpdating().getValue()) {
            updatingTimer.schedule();
            return;
        }
        List<ValidationResult> errors = validationModel.getResults().stream().filter(r -> r.getSeverity() == Severity.ERROR).collect(Collectors.toList());
        List<ValidationResult> warnings = validationModel.getResults().stream().filter(r -> r.getSeverity() == Severity.WARNING).collect(Collectors.toList());
        // messages takes every result that is not valid, which includes a NONE result with a
        // non-empty message, so its count can exceed errors plus warnings.
        List<String> messages = validationModel.getResults().stream().filter(r -> !r.isValid()).map(ValidationResult::getMessage).collect(Collectors.toList());

        int errorCount = errors.size();
        final boolean hasErrors = errorCount > 0;

        int warningCount = warnings.size();
        final boolean hasWarnings = warningCount > 0;

        int messageCount = messages.size();

        String text;

        // With no errors or warnings, the label is blanked and the list hidden, even if some NONE
        // result carries a message.
        if (!hasErrors && !hasWarnings) {
            summaryLabel.setIcon(null);
            summaryLabel.setText(" ");
            summaryLabel.setForeground(Theme.SURFACE_COLOR);
            messagesArea.setVisible(false);
            messagesArea.setText("");
        } else {
            summaryLabel.setVisible(true);
            if (hasErrors) {
                summaryLabel.setIcon(ERROR_ICON);
                summaryLabel.setForeground(Theme.RED);
                // Example: 2 errors and 1 warning give ErrorAndWarningCount with 2 and 1, in red
                // with the error icon. Warnings alone give the amber WarningCount line.
                if (hasWarnings) {
                    text = Resources.getFormatted("ErrorAndWarningCount", errorCount, warningCount);
                } else {
                    text = Resources.getFormatted("ErrorCount", errorCount);
                }
            } else {
                summaryLabel.setIcon(WARNING_ICON);
                summaryLabel.setForeground(Theme.AMBER);
                text = Resources.getFormatted("WarningCount", warningCount);
            }
            logger.debug("Updating summary: {}", text);
            // Example: three messages show the count line and a three-row list "- a\n- b\n- c".
            // With one message, that message itself becomes the summary. This branch has at least
            // one error or warning, so messages is never empty here.
            if (messageCount > 1) {
                summaryLabel.setText(text);
                messagesArea.setVisible(true);
                messagesArea.setRows(messageCount);
                messagesArea.setText("- " + String.join("\n- ", messages));
            } else {
                String message = messages.get(0);
                summaryLabel.setText(message);
                messagesArea.setVisible(false);
                messagesArea.setText("");
            }
        }

        // Every related component is recolored, including back to the normal foreground for a NONE
        // result, so a cleared result undoes earlier coloring.
        validationModel.getResults().stream().forEach(r -> {
            JComponent c = r.getRelatedComponent();
            if (c != null) {
                switch (r.getSeverity()) {
                    case WARNING:
                        c.setForeground(Theme.AMBER);
                        break;
                    case ERROR:
                        c.setForeground(Theme.RED);
                        break;
                    default:
                        c.setForeground(Colors.FOREGROUND);
                }
            }
        });
        if (lastMessageCount != messageCount) {
            lastMessageCount = messageCount;
            // Packed later on the event thread, after this refresh has changed the panel's
            // contents.
            SwingUtilities.invokeLater(() -> UI.packWindow(ValidationPanel.this));
        }
    }

}
