/*
 * Builds an application-modal OK/Cancel dialog on top of an ImportMetadataModel, which pairs
 * imported item paths with media items. The constructor ties the model's ready flag to the dialog
 * and shows a glass pane while the model reports busy. buildContent lays out a status strip, a
 * three-column item table, the selected item's two paths with a locate button, and a merge policy
 * chooser. Every view reads the model through JavaFX bindings on its item list and selected-item
 * property, so matches found in the background appear without any explicit refresh. The dialog's
 * result is built by the model, which also saves the chosen merge policy.
 */
package de.lanteno.mediatool.importmetadata;

import de.lanteno.app.actions.ActionRegistry;
import de.lanteno.base.NaturalComparator;
import de.lanteno.resources.MediaInput;
import de.lanteno.resources.util.IndexStore;
import de.lanteno.mediatool.GlassPane;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.TextFitter;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.table.BooleanCellRenderer;
import de.lanteno.swing.table.CheckBoxHeaderRenderer;
import de.lanteno.swing.table.LabelCellRenderer;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.process.Platform;
import de.lanteno.borders.RoundedBorder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.table.TableColumnExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImportMetadataDialog extends ButtonDialog
{
    final Logger log = LoggerFactory.getLogger(ImportMetadataDialog.class);

    /**
     * Shared with the table, labels and combo box; every visible state is derived from this
     * model's properties.
     */
    final ImportMetadataModel model;

    public ImportMetadataDialog(final Window parent, final ActionRegistry actions,
        final ImportMetadataModel model)
    {
        super(parent, Resources.getString("ImportMetadataDialog.Title"),
            Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON,
            ButtonType.SHORT_MESSAGE);

        this.model = model;

        // The model sets this flag only while at least one item is selected, so the dialog's
        // readiness follows the selection in the table.
        bindReadyFlag(model.readyFlag());

        setGlassPane(new GlassPane());

        // The listener below fires only on later changes, and the model's initial detection may
        // already have set busy to true during its construction, so the current value is applied
        // once here.
        getGlassPane().setVisible(model.busyProperty()
            .get());

        model.busyProperty()
            .addListener((observable, oldValue, newValue) ->
            {
                getGlassPane().setVisible(newValue);
            });
    }

    /**
     * Delegates to the model; the base model returns null unless a subclass overrides it.
     */
    protected ImportExtras extras()
    {
        return model.extras();
    }

    /**
     * Hook for subclasses; a panel returned here is added below the form at the BorderLayout
     * "Last" position.
     */
    protected Optional<JPanel> footerPanel()
    {
        return Optional.empty();
    }

    @Override
    protected void buildContent(final Container root)
    {
        root.setLayout(new BorderLayout());

        // Vertical margins use the standard dialog margin, and the horizontal ones use a
        // DPI-scaled 26 pixels. The form below uses the same values.
        final Insets insets = new Insets(
            LayoutConstants.DIALOG_MARGIN,
            DpiScaler.scale(26),
            LayoutConstants.DIALOG_MARGIN,
            DpiScaler.scale(26));

        // MigLayout takes the insets as strings in top, left, bottom, right order.
        final JPanel statusPane = new JPanel(new MigLayout(LayoutConstants.newLayout()
            .insets(String.valueOf(insets.top),
                String.valueOf(insets.left),
                String.valueOf(insets.bottom),
                String.valueOf(insets.right)),
            LayoutConstants.columns(10)));

        statusPane.setBackground(ThemeConstants.resolve(ThemeConstants.DARK_GRAY, false));

        final JLabel statusLabel = new JLabel();
        // The model's status binding depends on the items and the policy, so this label changes
        // whenever either changes.
        Bindings2.bindText(statusLabel, model.statusBinding());

        statusPane.add(statusLabel, "span, " +
            "ay center, ax center, " +
            "hmin " + DpiScaler.scale(60) + ", gapbottom " + DpiScaler.scale(5));
        statusPane.setBorder(new RoundedBorder(5, 1, true, true));

        root.add(statusPane, "North");

        final JTable table = createTable(model.items(), model.selectedItemProperty());

        final LocateAction locateAction = new LocateAction(this,
            Resources.formatText("Actions.Ellipsify", Resources.getString("ImportMetadataDialog.Label.Button.Locate")));

        // True exactly while a table row is selected. It enables the locate button and makes the
        // media path label visible.
        final BooleanBinding isPathEditable = Bindings.createBooleanBinding(
            () -> model.selectedItemProperty()
                .get() != null,
            model.selectedItemProperty());

        final JButton locateButton = new JButton(locateAction);
        Bindings2.bindEnabled(locateButton, isPathEditable);

        final JLabel basePathLabel = new JLabel();
        basePathLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        // Shows the selected item's own path, abbreviated to two thirds of the root width. For
        // example, a width of 900 gives 900 / 3 * 2 = 600 pixels. The width is read only when the
        // selection changes, so resizing alone does not re-abbreviate the text.
        Bindings2.bindText(basePathLabel,
            Bindings.createStringBinding(() ->
            {
                final ImportItem item = model.selectedItemProperty()
                    .get();
                if (item == null) {
                    // A single space rather than an empty string keeps the label's text height, so
                    // the panel does not shrink when nothing is selected.
                    return " ";
                }

                return TextFitter.abbreviate(item.path()
                    .toString(),
                    getFontMetrics(basePathLabel.getFont()),
                    root.getWidth() / 3 * 2);
            }, model.selectedItemProperty()));

        final JLabel mediaPathLabel = new JLabel();
        mediaPathLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        // Shows where the matched media file lives. The binding also depends on the item list,
        // whose extractor reports media-item changes, so a match found in the background updates
        // this label while the row stays selected.
        Bindings2.bindText(mediaPathLabel, Bindings.createStringBinding(() ->
        {
            final ImportItem item = model.selectedItemProperty()
                .get();

            if (item == null || item.mediaItem() == null) {
                // An unmatched or missing selection shows a dash instead of a path.
                return "—";
            }

            return TextFitter.abbreviate(IndexStore.inputFileOf((MediaInput) item.mediaItem())
                .toPath()
                .toString(),
                getFontMetrics(mediaPathLabel.getFont()),
                root.getWidth() / 3 * 2);
        }, model.selectedItemProperty(), model.items()));
        // Together with hidemode 0 below, hiding this label keeps its space in the layout, so the
        // locate button does not jump.
        Bindings2.bindVisible(mediaPathLabel, isPathEditable);

        // hidemode 0 makes MigLayout size invisible components as if they were visible.
        final JPanel northPanel = new JPanel(new MigLayout(DpiScaler.insets(
            0, 2, 5, 2) + ", hidemode 0, gapx " + LayoutConstants.HORIZONTAL_GAP + ", fillx"));

        northPanel.add(basePathLabel, "newline, pushx, ax left");
        // The locate button spans both label rows on the right, and the two labels stack on the
        // left.
        northPanel.add(locateButton, "spany 2, ax right, ay top");
        northPanel.add(mediaPathLabel, "newline, pushx, ax left");


        // Offers every MergePolicy constant. Each display text is looked up under the resource key
        // prefix plus the constant's name.
        final JComboBox<MergePolicy> mergePolicyComboBox =
            new JComboBox<>(new SelectableListModel<>(MergePolicy.values()));
        ComboBoxSupport.setLabels(mergePolicyComboBox,
            mergePolicy -> Resources.getString("ImportMetadataDialog.Label.MergePolicy." + mergePolicy.name()));

        // Connects the choice to the model's policy property, which the status text and
        // createResult read.
        Bindings2.bindSelectedValue(mergePolicyComboBox, model.policyProperty());

        final JPanel centerPanel = new JPanel();
        root.add(centerPanel, "Center");

        // The table comes first in the form. The northPanel row has no label key, so only the
        // merge policy row gets a caption.
        FormBuilder.create()
            .layout(FormLayout.REGULAR_1_COLUMN_LAYOUT)
            .resources(Resources.getBundle())
            .fill(true)
            .container(centerPanel)
            .insets(new Insets(
                LayoutConstants.DIALOG_MARGIN,
                DpiScaler.scale(26),
                LayoutConstants.DIALOG_MARGIN,
                DpiScaler.scale(26)))
            .addComponent(table, FieldAlignment.FULL,
                316, Platform.isMac() ? -1 : DpiScaler.scale(3))
            .addField(null, northPanel, FieldAlignment.FULL)
            .addField("ImportMetadataDialog.Label.MergePolicy", mergePolicyComboBox, FieldAlignment.L)
            .build();

        // Added only when a subclass supplies a footer panel.
        footerPanel()
            .ifPresent(rollLeading -> root.add(rollLeading, "Last"));
    }

    /**
     * Builds the item table. Column 0 is the selection checkbox, column 1 the item path and column
     * 2 the matched media file, which is null while the item is unmatched. Rows and the selected
     * row are bound to the model's list and selected-item property.
     */
    private JTable createTable(final ObservableList<ImportItem> items,
        final ObjectProperty<ImportItem> selectedItemProperty)
    {
        final ItemTableModel tableModel = new ItemTableModel();

        final JXTable table = new JXTable(tableModel);

        // Stops key presses from starting a cell edit, so typing in the table does not toggle or
        // edit cells.
        table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

        table.setBorder(BorderFactory.createEmptyBorder(0, DpiScaler.scale(20), 0, DpiScaler.scale(20)));

        table.getTableHeader()
            .setReorderingAllowed(false);

        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.setRowSorter(null);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.setDefaultRenderer(Boolean.class, new BooleanCellRenderer());
        TableColumnExt selectedColumn = table.getColumnExt(0);
        TableColumnExt itemPathColumn = table.getColumnExt(1);
        TableColumnExt mediaPathColumn = table.getColumnExt(2);

        final LabelCellRenderer labelTextRenderer = new LabelCellRenderer();
        labelTextRenderer.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);

        final NaturalComparator labelTextComparator = new NaturalComparator();

        // header renderer whose checkbox selects or deselects all items
        final CheckBoxHeaderRenderer checkBoxHeaderRenderer =
            new CheckBoxHeaderRenderer(table, e ->
            {
                // Only clicks that come from the header's checkbox are acted on.
                if (!(e.getSource() instanceof JCheckBox)) {
                    return;
                }

                final boolean selected = ((JCheckBox) e.getSource()).isSelected();

                // Each setSelected fires an update through the list extractor. That update runs
                // the listener below and refreshes the model's ready flag.
                items.forEach(item -> item.setSelected(selected));
            });

        // Keeps the header checkbox checked only while every item is selected. For example, with
        // three items of which one is deselected, the loop breaks with false. An empty list leaves
        // allSelected true.
        items.addListener((ListChangeListener<ImportItem>) c ->
        {
            boolean allSelected = true;

            for (ImportItem item : items) {
                if (!item.isSelected()) {
                    allSelected = false;

                    break;
                }
            }

            // The header state and the repaint are changed only on a real change, which avoids a
            // repaint on every list update.
            if (checkBoxHeaderRenderer.isSelected() != allSelected) {
                checkBoxHeaderRenderer.setSelected(allSelected);

                // repaint the header so the changed checkbox state is shown
                table.getTableHeader()
                    .repaint();
            }
        });

        // initial state of the header checkbox
        if (model.items()
            .stream()
            .allMatch(ImportItem::isSelected)) {
            // The listener reacts only to later changes, so the header starts out checked here
            // when all current items are selected. allMatch is also true for an empty list.
            checkBoxHeaderRenderer.setSelected(true);
        }

        // Equal preferred, minimum and maximum widths fix the checkbox column at a scaled 30
        // pixels.
        final int width = DpiScaler.scale(30);
        selectedColumn.setPreferredWidth(width);
        selectedColumn.setMaxWidth(width);
        selectedColumn.setMinWidth(width);
        selectedColumn.setComparator(null);
        selectedColumn.setHeaderRenderer(checkBoxHeaderRenderer);

        itemPathColumn.setComparator(labelTextComparator);
        itemPathColumn.setCellRenderer(labelTextRenderer);

        // True once any item has a media item. Until then no row is highlighted, so a fresh import
        // is not shown entirely in orange.
        final BooleanBinding isTableEditable = Bindings.createBooleanBinding(
            () -> this.model.items()
                .stream()
                .anyMatch(item -> item.mediaItem() != null),
            this.model.items());

        // Highlights the item path cell of rows whose column 2 is still null, meaning unmatched
        // rows, but only while at least one match exists.
        final HighlightPredicate unmatchedHighlightPredicate = (renderer, adapter) ->
        {
            return isTableEditable.getValue() && adapter.getValue(2) == null;
        };

        final ColorHighlighter unmatchedPathHighlighter = new ColorHighlighter(
            unmatchedHighlightPredicate, null, ThemeConstants.ORANGE_FAINT, null, ThemeConstants.ORANGE);

        itemPathColumn.setHighlighters(unmatchedPathHighlighter);

        // Media files are compared by file name alone, in natural order, so "clip2" sorts before
        // "clip10".
        mediaPathColumn.setComparator((o1, o2) ->
            labelTextComparator.compare(((File) o1).getName(), ((File) o2).getName()));
        mediaPathColumn.setCellRenderer(labelTextRenderer);

        // Rows follow the observable item list, and the table selection is tied to the model's
        // selected-item property in both directions used above.
        Bindings2.bindRows(table, items);
        Bindings2.bindSelectedRow(table, selectedItemProperty);

        return table;
    }

    /**
     * The model saves the current merge policy as part of creating the result.
     */
    protected ImportResult result()
    {
        return model.createResult();
    }

    @Override
    protected Object getResult()
    {
        return result();
    }
}
