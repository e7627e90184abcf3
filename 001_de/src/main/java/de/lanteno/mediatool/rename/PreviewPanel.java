/*
 * Shows the preview mappings from the injected view model in a table, with a status line below it.
 * run() builds the table with renderers for File and ValidationIssue cells and a colour
 * highlighter. bindData then binds the table to the items and the checkbox to the busy property.
 * It also registers listeners: changes to the busy property resize the columns, and changes to the
 * enabled value recompute the status text.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.listeners.ListenerGroup;
import de.lanteno.base.ThrowingTask;
import de.lanteno.mediatool.Resources;
import de.lanteno.process.Platform;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import java.io.File;

import javafx.beans.value.ChangeListener;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.CompoundHighlighter;
import org.jdesktop.swingx.decorator.Highlighter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static de.lanteno.swing.ThemeConstants.GREEN;
import static de.lanteno.swing.ThemeConstants.LIGHT_GRAY_HALF;
import static de.lanteno.swing.ThemeConstants.ORANGE;
import static de.lanteno.swing.ThemeConstants.RED;

public class PreviewPanel extends JPanel implements ThrowingTask {

    private static final Logger log = LoggerFactory.getLogger(PreviewPanel.class.getName());
    /**
     * Read when run() sizes the columns and again on every busy change; in compact mode column 2
     * is never sized.
     */
    boolean compact = false;

    @Inject
    protected FileNamingPresetViewModel previewData;

    private JXTable problemTable;

    private JCheckBox showPathsCheckBox;

    private JLabel statusLabel;

    private ListenerGroup binding = null;

    @Override
    public void run() {
        // Uses one filling column: the first row holds the table and grows, and the second holds
        // the status bar at its natural height.
        setLayout(new MigLayout("insets 0,gap 0,fill,wrap", "[fill,grow]", "[top,grow,fill][]"));

        problemTable = new JXTable(new NamingPreviewTableModel(this));
        problemTable.setDefaultRenderer(File.class, new PathCellRenderer(this));
        problemTable.setDefaultRenderer(ValidationIssue.class, new ErrorCellRenderer(this));
        problemTable.setHighlighters(createHighlighter());
        problemTable.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
        // Every sized column starts at 300; AUTO_RESIZE_LAST_COLUMN lets the last column take up
        // any remaining width.
        problemTable.getColumn(0).setPreferredWidth(300);

        if (compact) {
            problemTable.getColumn(1).setPreferredWidth(300);
        } else {
            problemTable.getColumn(1).setPreferredWidth(300);
            problemTable.getColumn(2).setPreferredWidth(300);
        }

        JScrollPane tableScroller = new JScrollPane(problemTable);
        tableScroller.setBorder(BorderFactory.createEmptyBorder());
        // On platforms other than Mac, one scroll unit is a DPI-scaled 3.
        if (!Platform.isMac()) {
            tableScroller.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
        }
        add(tableScroller, "gap 0 0 2 2");

        JPanel statusPanel = new JPanel(new MigLayout("insets 5 3 5 20,gap 0,fill,wrap",
                "[][grow 0,align right]"));
        add(statusPanel);

        showPathsCheckBox = new JCheckBox(Resources.getText("FileNamingPreview.Labels.ShowPaths"));
        showPathsCheckBox.setName("showFullPaths");
        statusPanel.add(showPathsCheckBox);

        statusLabel = new JLabel();
        statusLabel.setForeground(ThemeConstants.RED);
        statusLabel.setIconTextGap(6);
        statusLabel.setName("status");
        statusPanel.add(statusLabel, "alignx right");

        // bindData must come before updateStatus. updateStatus is called once directly because the
        // listener reacts only to later changes.
        bindData();
        updateStatus();
    }

    private void bindData() {
        Bindings2.tableItemsBinding(problemTable, previewData.getItems());
        // The checkbox's selected state is bound to the view model's busy property, the same
        // property whose changes resize the columns.
        Bindings2.toggleSelectedBinding(showPathsCheckBox, previewData.busyProperty());

        binding = ListenerGroup.addChangeListener(binding, previewData.busyProperty(),
                (ChangeListener<Boolean>) (observableValue, aBoolean, t1) -> {
                    // When the property is true, column 0 shrinks to 200 and, outside compact
                    // mode, column 1 widens to 500. When it is false, both go back to 300. In
                    // compact mode column 1 is set to 600 on every change.
                    problemTable.getColumn(0).setPreferredWidth(t1 ? 200 : 300);
                    if (compact) {
                        problemTable.getColumn(1).setPreferredWidth(600);
                    } else {
                        problemTable.getColumn(1).setPreferredWidth(t1 ? 500 : 300);
                        problemTable.getColumn(2).setPreferredWidth(300);
                    }
                    problemTable.repaint();
                });
        binding = ListenerGroup.addChangeListener(binding, previewData.getEnabled(),
                (ChangeListener<Boolean>) (observableValue, aBoolean, t1) -> updateStatus());

    }

    /**
     * While the enabled value is true, only the updating message is shown. Otherwise the items are
     * counted by issue severity, and items without an issue count as neither.
     */
    private void updateStatus() {
        if (previewData.getEnabled().getValue()) {
            statusLabel.setForeground(LIGHT_GRAY_HALF);
            statusLabel.setIcon(null);
            statusLabel.setText(Resources.getText("FileNamingPreview.Status.Updating"));
        } else {
            // Counts all items, not just those with problems, and is used only in the no-problem
            // message; for example, 8 clean items give the context's message formatted with 8.
            int problems = previewData.getItems().size();

            long errorCount = previewData.getItems().stream().filter(m -> m.getIssue() != null)
                    .filter(m -> m.getIssue().getSeverity() == Severity.ERROR).count();
            long warningCount = previewData.getItems().stream().filter(m -> m.getIssue() != null)
                    .filter(m -> m.getIssue().getSeverity() == Severity.WARNING).count();
            boolean hasErrors = errorCount > 0;
            boolean hasWarnings = warningCount > 0;

            // Errors dominate: with both present, the icon and colour are red and the text carries
            // both counts.
            if (hasErrors && hasWarnings) {
                statusLabel.setForeground(ThemeConstants.RED);
                statusLabel.setIcon(
                        SwingResources.getIcon("exclamation-triangle", Size.SMALL, RED));
                statusLabel.setText(
                        Resources.formatText("ErrorAndWarningCount", errorCount, warningCount));
            } else if (hasErrors) {
                statusLabel.setForeground(RED);
                statusLabel.setIcon(
                        SwingResources.getIcon("exclamation-triangle", Size.SMALL, RED));
                statusLabel.setText(Resources.formatText("ErrorCount", errorCount));
            } else if (hasWarnings) {
                statusLabel.setForeground(ORANGE);
                statusLabel.setIcon(
                        SwingResources.getIcon("exclamation-triangle", Size.SMALL, ORANGE));
                statusLabel.setText(Resources.formatText("WarningCount", warningCount));
            } else {
                statusLabel.setForeground(GREEN);
                statusLabel.setIcon(null);
                String key = "FileNamingPreview.Status.NoProblemFound." + previewData.getContext();
                statusLabel.setText(Resources.formatText(key, problems));
            }
        }
    }

    /**
     * Each ColorHighlighter leaves cell backgrounds unchanged (null) and sets the foreground for
     * both unselected and selected cells. CompoundHighlighter applies them in the listed order, so
     * where predicates overlap, the later highlighter's colour is the one left on the cell. The
     * method uses no panel state.
     */
    public static Highlighter createHighlighter() {
        ColorHighlighter errorHighlighter =
                new ColorHighlighter(ProblemHighlightPredicate.error, null, RED, null, RED);
        ColorHighlighter warningHighlighter =
                new ColorHighlighter(ProblemHighlightPredicate.warning, null, ORANGE, null, ORANGE);
        ColorHighlighter anyHighlighter =
                new ColorHighlighter(ProblemHighlightPredicate.any, null, GREEN, null, GREEN);
        return new CompoundHighlighter(errorHighlighter, warningHighlighter, anyHighlighter);
    }

}
