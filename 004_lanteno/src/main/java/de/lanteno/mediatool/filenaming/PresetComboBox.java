/*
 * Combo box listing the PresetModel's presets followed by one placeholder entry, drawn as a
 * separator. Picking a preset writes it to the model's selected preset. Picking the placeholder
 * puts the previous selection back and later opens a preset editor, whose result is applied to the
 * model. The displayed selection follows the model through an invalidation subscription. Both
 * fields are injected, so init must run after injection.
 */
package de.lanteno.mediatool.filenaming;

import de.lanteno.base.Initializable;
import de.lanteno.base.NamedItem;
import de.lanteno.bindings.Subscription;
import de.lanteno.collections.ConcatenatedList;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Collections;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

import javax.inject.Inject;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresetComboBox extends JComboBox<NamedItem> implements Initializable {

    private static Logger LOG = LoggerFactory.getLogger(PresetComboBox.class.getName());

    /**
     * A single shared instance, recognized by reference (==) in the separator predicate and the
     * item listener.
     */
    private static final NamedItem placeholderPreset = new PlaceholderPreset();

    @Inject
    protected PresetModel presetModel;
    @Inject
    private PresetDialogFactory dialogFactory;

    private final SelectableListModel<NamedItem> presetListModel = new SelectableListModel<>();

    private Subscription binding = null;

    @Override
    public void init() {
        setName("presetCombo");
        setModel(presetListModel);
        ComboBoxSupport.setLabelFunction(this, t -> t == null ? "" : t.getDisplayName());

        ComboBoxSupport.setSeparatorPredicate(this, (t, index) -> t == placeholderPreset);

        // The value is read inside the listener, which validates the property so later changes
        // invalidate it again.
        binding = Subscription.onInvalidation(binding, presetModel.selectedPresetProperty(), o -> {
            presetListModel.setSelectedItem(presetModel.selectedPresetProperty().getValue());
            repaint();
        });
        // The invalidation listener reacts only to later changes, so the current selection is
        // copied in once here.
        presetListModel.setSelectedItem(presetModel.selectedPresetProperty().getValue());

        // Items are the live presets with the placeholder always last.
        Bindings2.bindItems(this, new ConcatenatedList(presetModel.getPresets(),
                Collections.singletonList(placeholderPreset)));

        addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;
            Object selectedItem = e.getItem();
            if (selectedItem == null)
                return;

            if (selectedItem instanceof Preset) {
                presetModel.selectedPresetProperty().setValue((Preset) selectedItem);
                return;
            }

            if (placeholderPreset == selectedItem) {
                // Restores the previous selection so the placeholder never stays selected. The
                // editor opens after this event has been handled.
                presetListModel.setSelectedItem(presetModel.selectedPresetProperty().getValue());
                SwingUtilities.invokeLater(this::editPreset);
            }
        });
    }

    private void editPreset() {
        Window parent = SwingUtilities.getWindowAncestor(this);
        // The editor works on a new property that starts with the current preset. applyPreset
        // receives whatever that property holds after showModal returns.
        Property<Preset> editedPreset = new SimpleObjectProperty<Preset>(presetModel.selectedPresetProperty().getValue());
        dialogFactory.builder()
                .preset(editedPreset)
                .owner(parent)
                .build()
                .showModal();
        presetModel.applyPreset(editedPreset.getValue());
    }

}
