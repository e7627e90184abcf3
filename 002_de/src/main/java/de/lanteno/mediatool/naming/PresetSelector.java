/*
 * Shows the store's sorted presets in a combo box, followed by one manage entry, and keeps the
 * combo's selection in sync with the store's selected preset in both directions. Picking a preset
 * writes it to the store. A store change sets the combo's selection again through an invalidation
 * listener. Picking the manage entry puts the current preset back as the selection and, after
 * event processing has finished, opens the preset management dialog. When that dialog returns, the
 * store's presets are refreshed with the preset left selected there. run() must be called after
 * injection.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.Named2;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.observable.ConcatenatedList;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Collections;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

import javax.inject.Inject;
import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresetSelector extends JComboBox<Named2> implements ThrowingRunnable {
    private static Logger LOG = LoggerFactory.getLogger(PresetSelector.class.getName());
    
    /**
     * One shared instance. The item listener and ManageOptionRenderer both recognise it by
     * identity, not by equals.
     */
    static final Named2 MANAGE_OPTION = new ManageOptionItem();
   
    @Inject
    protected PresetPickerController presetStore;
    
    @Inject
    private PresetDialogFactory presetDialogFactory;
    
    private final SingleSelectionListModel<Named2> presetList = new SingleSelectionListModel<>();
    private ListenerGroup presetBinding = null;   

    @Override
    public void run() {
        setName("presetCombo");
        
        // model and renderer for presets and manage option
        setModel(presetList);
        setRenderer(createRenderer());       
        
        // Keeps the combo in step when the selection changes elsewhere, for example after
        // refreshPresets.
        presetBinding = ListenerGroup.addInvalidationListener(
                presetBinding,
                presetStore.getSelectedPresetProperty(), observable -> {
                    presetList.setSelectedItem(presetStore.getSelectedPresetProperty().getValue());
                    repaint();
                });         
        
        // The invalidation listener only fires on later changes, so the current value is applied
        // once here.
        presetList.setSelectedItem(presetStore.getSelectedPresetProperty().getValue());
        
        // binding
        Bindings2.comboItemsBinding(this,
                new ConcatenatedList<>(
                    presetStore.getSortedPresets(),
                    Collections.singletonList(MANAGE_OPTION)));
        
        // add listener for manage action 
        this.addItemListener(event -> {         
            // A selection change also fires a DESELECTED event for the previous item. Only the
            // SELECTED half is acted on.
            if (event.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            Object item = event.getItem();
            if (item != null) {
                if (item instanceof NamingPreset) {
                    presetStore.getSelectedPresetProperty().setValue((NamingPreset) item);
                    return;
                }
                
                // The selection is reset before the dialog opens, so the combo never stays on the
                // manage entry, even if the dialog is cancelled.
                if (MANAGE_OPTION == item) {
                    // reset the selection to current before 
                    // opening the dialog
                    presetList.setSelectedItem(presetStore.getSelectedPresetProperty().getValue());
                    
                    // show dialog after the event processing is finished
                    SwingUtilities.invokeLater(this::openManagePresets);
                }
            }            
        });    
    }
    
    private ListCellRenderer<Named2> createRenderer() {
        PresetCellRenderer mainRenderer = new PresetCellRenderer(this);
        return new ManageOptionRenderer(this, mainRenderer);
    }
   
    /**
     * The dialog edits a separate property that starts with the current selection. Whatever value
     * it holds after showAndGetResult returns is passed to refreshPresets, and the store's change
     * then comes back to the combo through the invalidation listener.
     */
    private void openManagePresets() {
        Window ancestorWindow = SwingUtilities.getWindowAncestor(this);
        Property<NamingPreset> selected = new SimpleObjectProperty<>(
                presetStore.getSelectedPresetProperty().getValue());        
        presetDialogFactory.create()
                .setSelected(selected)
                .setWindow(ancestorWindow)
                .build()
                .showAndGetResult();
        presetStore.refreshPresets(selected.getValue());
    }
}
