/*
 * Builds a one-row preferences panel holding a right-aligned label and a checkbox for the
 * play-on-open setting. The box starts from the stored value, and a PlayOnOpenListener writes
 * every later change back to the same settings key.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.DataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.plaf.dark.UI;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class PlayOnOpenPanel extends JPanel {
    private static final String EMPTY = "";

    public PlayOnOpenPanel(final DataStore settings, FeatureToggles featureToggles) {
        // Two columns: the first holds the label at its natural width, and the second fills and
        // grows with the checkbox.
        setLayout(new MigLayout("", "[][fill, grow]", EMPTY));
        add(UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.VideoPlayer.Labels.PlayOnOpen")), UI.rightAlignedLabelConstraints());
        final JCheckBox checkbox = new JCheckBox();
        // The stored value is set before the listener is added, so loading the initial state does
        // not write it straight back to the settings.
        checkbox.setSelected(settings.getBoolean("videoPlayer.playOnOpen"));
        checkbox.addItemListener(new PlayOnOpenListener(this, settings, checkbox));
        add(checkbox, new CC().wrap());
    }
}
