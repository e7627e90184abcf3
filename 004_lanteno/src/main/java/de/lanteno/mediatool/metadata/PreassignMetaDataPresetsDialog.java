/*
 * Dialog that chooses a metadata preset and a date range, then returns a MarkerTimeRange built by
 * the presets model. The combo lists the model's presets followed by a special manage entry.
 * Choosing the manage entry restores the previous selection and, on a later event-queue turn,
 * opens another dialog from ExportRequestFactory and then refreshes the model. Choosing a normal
 * preset writes it straight to the model's selected-preset property, and an invalidation listener
 * pushes model changes back into the combo. The two date pickers write range bounds to the model,
 * and resultValue asks the model for the selection.
 */
package de.lanteno.mediatool.metadata;




import de.lanteno.mediatool.export2.AssignMetaDataPresetsDialog;
import de.lanteno.mediatool.export2.AssignMetaDataPresetsDialog;
import de.lanteno.mediatool.export2.AssignMetaDataPresetsDialog;
import de.lanteno.base.Named2;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.observable.ConcatenatedList;
import de.lanteno.mediatool.export2.ExportRequestFactory;
import de.lanteno.mediatool.export2.MarkerTimeRange;
import de.lanteno.mediatool.export2.MetaDataPreset;
import de.lanteno.mediatool.export2.MetaDataPresetsModel;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class PreassignMetaDataPresetsDialog extends ButtonDialog<MarkerTimeRange>
{

    /**
     * Holds the preset list, the selected preset and the date range, and builds the returned
     * MarkerTimeRange.
     */
    private final MetaDataPresetsModel manager;
    /**
     * Supplies the dialog opened when the manage entry is chosen.
     */
    private final ExportRequestFactory controller;

    /**
     * There is a single shared instance, and the separator predicate and item listener compare
     * against it by identity.
     */
    private static final Named2 manageOption = new ManageOptionItem();

    /**
     * Passed to addInvalidationListener as the previous group; it starts as null.
     */
    private ListenerGroup binding = null;

    @Inject
    public PreassignMetaDataPresetsDialog(Window owner,
            MetaDataPresetsModel manager,
            ExportRequestFactory controller)
    {
        super(owner, Resources.getText("AssignMetaDataPresetsDialog.Title"), ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON);

        this.manager = manager;
        this.controller = controller;

        setName("preassignMetaDataPresets");
        setOkText(Resources.getText("AssignMetaDataPresetsDialog.Actions.Assign"));

        setMinimumSize(new Dimension(LayoutConstants.spanWidthWithPadding(8), 0));
    }

    /**
     * Same as the two-argument version, but the picker starts with no initial date.
     */
    private static JXDatePicker createDatePicker(@Nonnull Consumer<Instant> instantConsumer)
    {
        return createDatePicker(instantConsumer, null);
    }

    /**
     * Both listeners forward the picker's date as an Instant, or null when cleared. A commit
     * action and a date property change can each deliver the same value, so the consumer may be
     * called more than once per edit. Because the listeners are attached before setDate, the
     * initial date can already reach the consumer.
     */
    private static JXDatePicker createDatePicker(@Nonnull Consumer<Instant> instantConsumer, @Nullable Date initialDate)
    {
        JXDatePicker datePicker = new JXDatePicker();
        // This colours the first component of the picker's link panel.
        datePicker.getLinkPanel().getComponent(0).setForeground(ThemeConstants.TEAL);
        datePicker.addActionListener(e -> {
            if ("datePickerCommit".equals(e.getActionCommand()))
                instantConsumer.accept(datePicker.getDate() == null ? null : datePicker.getDate().toInstant());
        });
        datePicker.addPropertyChangeListener(e -> {
            if ("date".equals(e.getPropertyName()))
                instantConsumer.accept(datePicker.getDate() == null ? null : datePicker.getDate().toInstant());
        });
        datePicker.setDate(initialDate);
        return datePicker;
    }

    @Override
    protected void buildContent(Container window)
    {
        window.setLayout(new MigLayout(LayoutConstants.createLayout(),
                LayoutConstants.createRowsSpec(8)));

        SelectableListModel comboModel = new SelectableListModel<Named2>();

        JComboBox<Named2> presetComboBox = new JComboBox<>(comboModel);

        // The separator is drawn for the manage entry only.
        ComboBoxSupport.setSeparatorPredicate(
                presetComboBox,
                (BiPredicate<Named2, Integer>) (item, index) -> item == manageOption);
        // EMPTY_PRESET is shown with the localized "None" text rather than its own label.
        ComboBoxSupport.setLabelFunction(presetComboBox, metaDataPreset -> {
            if (metaDataPreset == null)
                return null;
            if (metaDataPreset != MetaDataPresetsModel.EMPTY_PRESET)
                return metaDataPreset.getLabel();
            else
                return Resources.getText("AssignMetaDataPresetsDialog.Labels.Preset.None");
        });

        // Force updating of combo model when external models change
        binding = ListenerGroup.addInvalidationListener(
                binding,
                manager.selectedPresetProperty(),
                (InvalidationListener) observable -> {
                    // Model changes are copied into the combo model directly, and the dialog is
                    // repainted to show them.
                    comboModel.setSelectedItem(manager.selectedPresetProperty().getValue());
                    this.repaint();
                });

        // Force updating of combo model since binding might not be called initially
        comboModel.setSelectedItem(manager.selectedPresetProperty().getValue());

        // Because the manage entry is concatenated after the presets, it is always the last item.
        Bindings2.comboItemsBinding(
                presetComboBox,
                new ConcatenatedList(manager.getPresets(), Collections.singletonList(manageOption)));

        presetComboBox.addItemListener((ItemEvent e) -> {
            // Deselection events are ignored, so each change of selection is handled once.
            if (e.getStateChange() != ItemEvent.SELECTED)
            {
                return;
            }
            Object selectedItem = e.getItem();
            // The manage entry is never kept selected; the combo falls back to the model's current
            // preset before the other dialog opens.
            if (selectedItem == manageOption)
            {
                // Preselect current item
                comboModel.setSelectedItem(manager.selectedPresetProperty().getValue());
                // Call application after all changes have been propagated thru the whole chain
                SwingUtilities.invokeLater(this::applyPreassignment);
            }
            else
            {
                // All items other than the manage entry come from the model's preset list, so the
                // cast holds.
                manager.selectedPresetProperty().setValue((MetaDataPreset) selectedItem);
            }
        });

        // This inner panel lays out start picker, dash and end picker on one row.
        JPanel datePickerPanel = new JPanel(new MigLayout("insets 0, gapx 10"));

        // Start defaults to the current time. End starts with no date. A cleared date leaves that
        // side of the range open, as the model's defaults do.
        JXDatePicker startDatePicker = createDatePicker(
                instant -> manager.setRangeStart(instant != null ? instant : Instant.MIN), Date.from(Instant.now()));
        datePickerPanel.add(startDatePicker);

        datePickerPanel.add(new JLabel("—"));

        // For example, clearing the end date calls setRangeEnd(Instant.MAX).
        JXDatePicker endDatePicker = createDatePicker(instant -> manager.setRangeEnd(instant != null ? instant : Instant.MAX));
        datePickerPanel.add(endDatePicker);

        FormBuilder.create()
                .panel(window)
                .withInsets(true)
                .layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .resources(Resources.getFactory())
                .field("AssignMetaDataPresetsDialog.Labels.Preset", presetComboBox)
                .field("AssignMetaDataPresetsDialog.Labels.PreassignmentDateRange", datePickerPanel)
                .build();
    }

    /**
     * The model builds the result from its current preset and range.
     */
    protected MarkerTimeRange getPreassignment()
    {
        return manager.createSelection();
    }

    /**
     * The refresh runs only after the nested dialog's showDialog call returns.
     */
    private void applyPreassignment()
    {
        controller.create().setWindow(this).create().showDialog();
        manager.refresh();
    }

    /**
     * This is the value the dialog returns as its result.
     */
    @Override
    protected MarkerTimeRange resultValue()
    {
        return getPreassignment();
    }

}
