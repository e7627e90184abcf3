/*
 * Shows the sorted presets followed by one manage entry in a combo box and keeps the selection in
 * step with the shared PresetModel in both directions. Choosing a preset writes it to the model's
 * selected-preset property. Choosing the manage entry restores the previous selection, opens the
 * preset manager and then reloads the presets. run() does all the wiring from the injected fields,
 * so injection must have happened first.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.Named2;
import de.lanteno.base.ThrowingTask;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.d.ConcatenatedObservableList;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.SelectableListModel;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Collections;

import javafx.beans.InvalidationListener;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

import javax.inject.Inject;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static de.lanteno.listeners.ListenerGroup.addChangeListener;
import static de.lanteno.listeners.ListenerGroup.addInvalidationListener;
import static de.lanteno.swing.ComboBoxSupport.setLabelFunction;
import static de.lanteno.swing.ComboBoxSupport.setSeparatorPredicate;

public class PresetComboBox extends JComboBox<Named2> implements ThrowingTask {

    @SuppressWarnings("unused")
    private static Logger log = LoggerFactory.getLogger(PresetComboBox.class.getName());

    /**
     * A single shared instance, which the separator predicate and the item listener recognise by
     * identity (==).
     */
    private static final Named2 manageOption = new ManageOption();

    @Inject
    protected PresetModel presetSettings;

    @Inject
    private PresetModelFactory presetDialogFactory;

    /**
     * Backs the combo; run() installs it as the model, and selection changes are applied to it
     * directly.
     */
    private final SelectableListModel<Named2> presetModel = new SelectableListModel<>();

    private ListenerGroup binding = null;

    @Override
    public void run() {
        setName("presetCombo");
        setModel(presetModel);
        setLabelFunction(this, item -> item == null ? "" : item.getLabel());
        // The predicate is true only for the manage entry, which sets it apart from the presets.
        setSeparatorPredicate(this, (item, i) -> item == manageOption);

        // Model to view: every invalidation of the selected preset copies its current value into
        // the combo model and repaints.
        binding = addInvalidationListener(binding, presetSettings.getSelectedPreset(),
                (InvalidationListener) observable -> {
                    presetModel.setSelectedItem(presetSettings.getSelectedPreset().getValue());
                    repaint();
                });
        // initial selection
        presetModel.setSelectedItem(presetSettings.getSelectedPreset().getValue());

        // The items are the sorted presets concatenated with a one-element list holding the manage
        // entry, so that entry always sits last.
        Bindings2.comboItemsBinding(this,
                new ConcatenatedObservableList(
                        presetSettings.getSortedPresets(),
                        Collections.singletonList(manageOption)));

        addItemListener(itemEvent -> {
            // Only SELECTED events are handled; the DESELECTED event for the previous item is
            // ignored.
            if (itemEvent.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            Object item = itemEvent.getItem();
            if (item != null) {
                if (item instanceof Preset) {
                    presetSettings.getSelectedPreset().setValue((Preset) item);
                } else if (manageOption == item) {
                    // The real preset is put back first, so the manage entry never stays selected.
                    // The manager then opens on a later event-queue turn, after this selection
                    // event has finished.
                    presetModel.setSelectedItem(presetSettings.getSelectedPreset().getValue());
                    SwingUtilities.invokeLater(this::openPresetManager);
                }
            }
        });
    }

    /**
     * Hands the dialog a separate property seeded with the current preset, then reloads the
     * presets with whatever value that property holds once showDialog returns.
     */
    private void openPresetManager() {
        Window parent = SwingUtilities.getWindowAncestor(this);
        Property<Preset> editPreset =
                new SimpleObjectProperty<>(presetSettings.getSelectedPreset().getValue());

        presetDialogFactory.create()
                .setSelection(editPreset)
                .setOwner(parent)
                .create()
                .showDialog();

        presetSettings.reloadPresets(editPreset.getValue());
    }

}
