/*
 * Preferences panel with a spinner bound to the stored maxConcurrentTranscodings setting and a
 * list of the preset manager's custom presets. Selecting presets enables a Remove button, which
 * asks for confirmation, deletes each selected preset and then reloads the list. A separate button
 * clears the preset usage history. The list model is filled from getCustomPresets at construction
 * and again after each removal.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.storage.DataStore;
import de.lanteno.media.components.options.Preset;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.plaf.dark.UI;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class PresetsPanel extends JPanel {

    /**
     * Same value as JOptionPane.YES_OPTION (0); any other answer, including closing the dialog,
     * cancels removal.
     */
    private static final int YES_OPTION = 0;

    private final PresetManager presetStore;

    private ArrayListModel<Preset> presetModel = new ArrayListModel<>();
    private JList presetList;

    public PresetsPanel(PresetManager presetStore, DataStore settings) {
        this.presetStore = presetStore;
        presetList = new JList<>(presetModel);

        setLayout(new MigLayout(new LC().debug(0)));

        add(UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.Conversion.Labels.MaxParallelConversions")),
                UI.rightAlignedLabelConstraints());
        // Range 1 to 16 in steps of 1, starting from the stored value; a stored value outside that
        // range makes this constructor throw IllegalArgumentException.
        SpinnerNumberModel maxConvs = new SpinnerNumberModel(
                settings.getInt("maxConcurrentTranscodings"), 1, 16, 1);
        JSpinner maxConvsSpinner = new JSpinner(maxConvs);
        // Each spinner change is written straight back to the settings store.
        maxConvsSpinner.addChangeListener(e -> settings.putInt("maxConcurrentTranscodings",
                maxConvs.getNumber().intValue()));
        add(maxConvsSpinner, new CC().wrap());

        add(UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.Conversion.Labels.UserDefinedPresets")),
                UI.rightAlignedLabelConstraints());
        add(new JScrollPane(presetList), new CC().width("250").height("300").wrap());

        JButton removeButton = new JButton(Resources.getString("PreferencesDialog.Tabs.Conversion.Buttons.Remove"));
        add(removeButton, new CC().skip().wrap());
        removeButton.setEnabled(false);
        // Enabled only while at least one preset is selected.
        presetList.addListSelectionListener(e ->
                removeButton.setEnabled(presetList.getSelectedValue() != null));

        removeButton.addActionListener(e -> {
            // Uses the plural wording when more than one preset is selected.
            int rc = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                    Resources.getString("PreferencesDialog.Tabs.Conversion.RemoveDialog.Labels.Description") + "" +
                            (presetList.getSelectedValues().length > 1 ?
                                    Resources.getString("PreferencesDialog.Tabs.Conversion.RemoveDialog.Labels.Presets") :
                                    Resources.getString("PreferencesDialog.Tabs.Conversion.RemoveDialog.Labels.Preset")),
                    Resources.getString("PreferencesDialog.Tabs.Conversion.RemoveDialog.Title"),
                    JOptionPane.YES_NO_OPTION);
            if (YES_OPTION != rc) return;
            // Indices are resolved against the model before it is refreshed, so each one still
            // maps to the preset that was selected.
            for (int i : presetList.getSelectedIndices()) {
                presetStore.deletePreset(presetModel.getElementAt(i));
            }
            refreshList();
        });

        JButton clearHistoryButton = new JButton(Resources.getString("PreferencesDialog.Tabs.Conversion.Buttons.ClearHistory"));
        clearHistoryButton.addActionListener(e -> presetStore.clearUsageHistory());
        add(clearHistoryButton, "skip, wrap");

        refreshList();
    }

    /**
     * Clears and reloads the model, so deleted presets drop out and any new custom ones appear.
     */
    private void refreshList() {
        presetModel.clear();
        presetModel.addAll(presetStore.getCustomPresets());
    }
}
