/*
 * Shows a RenameSession's entries in a table with a status line below it. run() builds the table
 * with file path and issue renderers, row striping and highlighters coloured by status, and a
 * bottom bar with a show-paths check box and a status label. bindProperties ties the table items
 * to the session's entries and the check box to its ready flag. Ready changes resize the columns,
 * and changes of the valid flag call updateStatus again. singleColumn chooses between column-width
 * sets for two or three columns.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.listeners.ListenerGroup;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.base.ThrowingRunnable;

import java.io.File;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.CompoundHighlighter;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewPanel extends JPanel implements ThrowingRunnable {

    private static final Logger LOG = LoggerFactory.getLogger(PreviewPanel.class.getName());

    /**
     * Read by run() and by the ready listener, so it has to be set before run() is called.
     */
    boolean singleColumn = false;

    @Inject
    protected RenameSession previewModel;

    private JXTable table;
    private JCheckBox showPathsCheckBox;
    private JLabel statusLabel;

    private ListenerGroup binding = null;

    @Override
    public void run() {
        // One growing column. The first row holds the table and takes the extra height; the second
        // row is the bottom bar.
        setLayout(new MigLayout("insets 0,gap 0,fill,wrap", "[fill,grow]", "[top,grow,fill][]"));

        table = new JXTable(new FileNamingTableModel(this));
        table.setDefaultRenderer(File.class, new FilePathRenderer(this));
        table.setDefaultRenderer(ValidationIssue.class, new ErrorCellRenderer(this));

        table.setHighlighters(
                HighlighterFactory.createSimpleStriping(ThemeConstants.CHARCOAL),
                createHighlighters());
        // With AUTO_RESIZE_LAST_COLUMN, width changes are absorbed by the last column, so the
        // preferred widths below mainly set its starting share.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // Starting widths: 100 and 300 in single-column mode, otherwise 100, 100 and 300.
        table.getColumn(0).setPreferredWidth(100);
        if (singleColumn) {
            table.getColumn(1).setPreferredWidth(300);
        } else {
            table.getColumn(1).setPreferredWidth(100);
            table.getColumn(2).setPreferredWidth(300);
        }

        JScrollPane container = new JScrollPane(table);
        container.setBorder(BorderFactory.createEmptyBorder());
        container.getVerticalScrollBar().setUnitIncrement(3);
        add(container, "gap 0 0 2 2");

        // Two columns: the check box on the left, and a right-aligned status column that does not
        // grow.
        JPanel bottomBar = new JPanel(new MigLayout("insets 5 3 5 20,gap 0,fill,wrap", "[][grow 0,align right]"));
        add(bottomBar);

        showPathsCheckBox = new JCheckBox(Resources.getString("FileNamingPreview.Labels.ShowPaths"));
        showPathsCheckBox.setName("showFullPaths");
        bottomBar.add(showPathsCheckBox);

        statusLabel = new JLabel();
        statusLabel.setForeground(ThemeConstants.RED);
        statusLabel.setIconTextGap(6);
        statusLabel.setName("status");
        bottomBar.add(statusLabel, "alignx right");

        bindProperties();
        // Called once here because the valid listener only reacts to later changes.
        updateStatus();
    }

    private void bindProperties() {
        Bindings2.tableItemsBinding(table, this.previewModel.getEntries());
        Bindings2.toggleSelectedBinding(showPathsCheckBox, previewModel.getReady());

        // While ready is true, the leading column or columns widen to 300 (with the last column at
        // 300 too); when it turns false they go back to 100.
        binding = ListenerGroup.addChangeListener(binding, previewModel.getReady(),
                (v, o, n) -> {
                    table.getColumn(0).setPreferredWidth(n ? 300 : 100);
                    if (this.singleColumn) {
                        table.getColumn(1).setPreferredWidth(300);
                    } else {
                        table.getColumn(1).setPreferredWidth(n ? 300 : 100);
                        table.getColumn(2).setPreferredWidth(300);
                    }
                    table.repaint();
                });
        binding = ListenerGroup.addChangeListener(binding, previewModel.getValid(),
                (value, oldValue, valid) -> updateStatus());
    }

    /**
     * When getValid() holds true, the label shows the updating text in half grey and nothing is
     * counted. Otherwise entries with a null result are ignored and the rest are counted by
     * severity. For example, 2 errors and no warnings give a red icon and the ErrorCount text for
     * 2. Unlike FileNamingForm, no issue description is appended here.
     */
    private void updateStatus() {
        if (previewModel.getValid().getValue()) {
            statusLabel.setForeground(ThemeConstants.LIGHT_GRAY_HALF);
            statusLabel.setIcon(null);
            statusLabel.setText(Resources.getString(
                    "FileNamingPreview.Status.Updating"));
            return;
        }
        int fileCount = previewModel.getEntries().size();
        long errorCount = previewModel.getEntries().stream()
                .filter(i -> i.getResult() != null)
                .filter(i -> i.getResult().getSeverity() == IssueSeverity.ERROR)
                .count();
        
        long warningCount = previewModel.getEntries().stream()
                .filter(i -> i.getResult() != null)
                .filter(i -> i.getResult().getSeverity() == IssueSeverity.WARNING)
                .count();
        
        boolean hasErrors = errorCount > 0;
        boolean hasWarnings = warningCount > 0;  

        if (hasErrors && hasWarnings) {
            statusLabel.setForeground(ThemeConstants.RED);
            statusLabel.setIcon(SwingResources.getIcon(
                    "exclamation-triangle", Size.SMALL, ThemeConstants.RED)); //NOI18N
            statusLabel.setText(Resources.formatText(
                    "ErrorAndWarningCount", errorCount, warningCount));
            return;
        }
        if (hasErrors) {
            statusLabel.setForeground(ThemeConstants.RED);
            statusLabel.setIcon(SwingResources.getIcon(
                    "exclamation-triangle", Size.SMALL, ThemeConstants.RED)); //NOI18N
            statusLabel.setText(Resources.formatText("ErrorCount", errorCount));
        } else if (hasWarnings) {
            statusLabel.setForeground(ThemeConstants.ORANGE);
            statusLabel.setIcon(SwingResources.getIcon(
                    "exclamation-triangle", Size.SMALL, ThemeConstants.ORANGE)); //NOI18N
            statusLabel.setText(Resources.formatText("WarningCount", warningCount));
        } else {
            statusLabel.setForeground(ThemeConstants.GREEN);
            statusLabel.setIcon(null);
            // The key ends in the session's mode. The count is the number of all entries,
            // including those with a null result.
            String key = "FileNamingPreview.Status.NoProblemFound."
                + previewModel.getMode();
            statusLabel.setText(Resources.formatText(key, fileCount));
        }
    }

    /**
     * The three highlighters colour the foreground and the selected foreground red, orange or
     * green according to their status predicates. Their backgrounds are null, so the striping
     * background stays visible. Being public and static, the same combination can be used for
     * other tables.
     */
    public static Highlighter createHighlighters() {
        ColorHighlighter errorHighlighter = new ColorHighlighter(
                StatusHighlightPredicate.ERROR_PREDICATE,
                null,
                ThemeConstants.RED,
                null,
                ThemeConstants.RED);

        ColorHighlighter warningHighlighter = new ColorHighlighter(
                StatusHighlightPredicate.WARNING_PREDICATE,
                null,
                ThemeConstants.ORANGE,
                null,
                ThemeConstants.ORANGE);

        ColorHighlighter goodHighlighter = new ColorHighlighter(
                StatusHighlightPredicate.NO_ERROR_PREDICATE,
                null,
                ThemeConstants.GREEN,
                null,
                ThemeConstants.GREEN);

        return new CompoundHighlighter(
                errorHighlighter,
                warningHighlighter,
                goodHighlighter);
    }
}
