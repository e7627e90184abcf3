/*
 * Responds when a channel-mapping mode is picked: it stores the mode in the dialog's settings,
 * empties the dialog's mapping panel and refills it for that mode. For combine-to-stereo it adds
 * two track pickers whose shared listener writes a stereo mapping. For custom mapping it embeds
 * the dialog's channel-mapping component. Any other mode clears the stored mapping. Afterwards the
 * window is repacked and the status handler is told about the change.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.collect.Iterables;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.components.transcode.ChannelMapping;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;

class MappingOptionListener
        implements ItemListener {
    final JComboBox mappingBox;
    /**
     * Raw list of (track number, layout) pairs offered in both stereo pickers; the stereo fallback
     * reads its first two entries.
     */
    final List tracks;
    /**
     * Container whose window is packed again after the mapping panel changes.
     */
    final JPanel panel;
    final AudioSettingsDialog dialog;

    MappingOptionListener(AudioSettingsDialog dialog, JComboBox mappingBox, List tracks, JPanel panel) {
        this.dialog = dialog;
        this.mappingBox = mappingBox;
        this.tracks = tracks;
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events (value 1) act, so the DESELECTED event for the old item does not
        // rebuild the panel a second time.
        if (e.getStateChange() == 1) {

            ChannelMapping mode = (ChannelMapping)this.mappingBox.getSelectedItem();
            this.dialog.settings.audioMappingOption().set(mode);
            this.dialog.mappingPanel.removeAll();

            if (mode.equals(ChannelMapping.COMBINE_TO_STEREO)) {

                // Each box gets its own model over the same track list, so left and right can hold
                // different selections.
                SelectableListModel<Pair<Integer, ChannelLayout>> lModel = new SelectableListModel<Pair<Integer, ChannelLayout>>(this.tracks);
                SelectableListModel<Pair<Integer, ChannelLayout>> rModel = new SelectableListModel<Pair<Integer, ChannelLayout>>(this.tracks);

                JComboBox<Pair<Integer, ChannelLayout>> leftBox = new JComboBox<Pair<Integer, ChannelLayout>>(lModel);
                // Shows the translated track label plus the pair's track number; an empty
                // selection renders as an empty string.
                ComboBoxSupport.setLabelFunction(leftBox, p -> p == null ? "" : Resources.getString("Media.Track") + " " + p.first);
                JComboBox<Pair<Integer, ChannelLayout>> rightBox = new JComboBox<Pair<Integer, ChannelLayout>>(rModel);
                ComboBoxSupport.setLabelFunction(rightBox, p -> p == null ? "" : Resources.getString("Media.Track") + " " + p.first);

                this.dialog.mappingPanel.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.AudioSettings.TracksChannels.Labels.StereoLeftChannel")), UI.rightAlignedLabelConstraints());
                this.dialog.mappingPanel.add(leftBox, "wrap");

                this.dialog.mappingPanel.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.AudioSettings.TracksChannels.Labels.StereoRightChannel")), UI.rightAlignedLabelConstraints());
                this.dialog.mappingPanel.add(rightBox, "wrap");

                // Shared by both boxes: a stereo mapping is written only when both sides have a
                // selection, always using channel 0 of each chosen track; e.g. left track 2 and
                // right track 3 give ChannelRef(2, 0) and ChannelRef(3, 0).
                ItemListener listener = p -> {
                    if (p.getStateChange() == 1) {
                        Pair<Integer, ChannelLayout> left = (Pair<Integer, ChannelLayout>)leftBox.getSelectedItem();
                        Pair<Integer, ChannelLayout> right = (Pair<Integer, ChannelLayout>)rightBox.getSelectedItem();

                        if (left != null && right != null) {
                            this.dialog.settings.audioMapping().set(new AudioMapping(
                                    ChannelSet.ofStereo(
                                            new ChannelRef(left.first.intValue(), 0),
                                            new ChannelRef(right.first.intValue(), 0)
                                    )
                            ));
                        }
                    }
                };

                // The listener is attached before the initial selections below, so those
                // selections can reach the settings through it.
                leftBox.addItemListener(listener);
                rightBox.addItemListener(listener);

                AudioMapping savedMapping = this.dialog.settings.audioMapping().get();
                boolean initedFromSavedMapping = false;
                // A saved mapping is reused only if it has exactly one channel set with a
                // STEREO_2_0 layout whose first two channels both point at tracks in the list.
                if (savedMapping != null) {
                    List<ChannelSet> configs = savedMapping.getChannels();
                    if (configs.size() == 1) {
                        ChannelSet config = configs.get(0);
                        if (config.getLayout() == ChannelLayout2.STEREO_2_0) {
                            List<ChannelRef> channels = config.getChannels();

                            ChannelRef left = channels.get(0);
                            ChannelRef right = channels.get(1);

                            Pair<Integer, ChannelLayout> leftMatch = findTrackByChannel(left, this.tracks);
                            Pair<Integer, ChannelLayout> rightMatch = findTrackByChannel(right, this.tracks);

                            if (leftMatch != null && rightMatch != null) {
                                leftBox.setSelectedItem(leftMatch);
                                rightBox.setSelectedItem(rightMatch);

                                initedFromSavedMapping = true;
                            }
                        }
                    }
                }

                // Fallback pairs the first two tracks, which needs the list to hold at least two
                // entries.
                if (!initedFromSavedMapping) {
                    leftBox.setSelectedItem(this.tracks.get(0));
                    rightBox.setSelectedItem(this.tracks.get(1));
                }
            } else if (mode.equals(ChannelMapping.CUSTOM_MAPPING)) {

                // The shared channel-mapping component is shown at a fixed height of 300.
                this.dialog.mappingPanel.add(this.dialog.channelMapping, new CC().growX().height("300!"));

                // With no mapping yet, the add button is pressed after pending UI events run;
                // otherwise the component's current mapping is copied into the settings.
                if (this.dialog.settings.audioMapping().get() == null) {
                    SwingUtilities.invokeLater(() -> this.dialog.channelMapping.pressAddButton());
                } else {
                    this.dialog.settings.audioMapping().set(this.dialog.channelMapping.getMapping());
                }

            } else {
                // Modes without an explicit mapping drop any mapping left from an earlier choice.
                this.dialog.settings.audioMapping().set(null);
            }

            // Packs now and again after queued events, so the size also reflects the layout done
            // after revalidation.
            UI.packWindow(this.panel);
            this.dialog.mappingPanel.revalidate();
            this.panel.revalidate();

            SwingUtilities.invokeLater(() -> UI.packWindow(this.panel));

            // Runs last, after the settings already hold the new mode and mapping.
            this.dialog.statusHandler.onChanged(this.mappingBox);
        }
    }

    /**
     * Returns the first track whose number equals the channel's input track, or null when none
     * matches.
     */
    private Pair<Integer, ChannelLayout> findTrackByChannel(ChannelRef channel, List<Pair<Integer, ChannelLayout>> tracks) {
        return Iterables.find(tracks, p -> p.first.equals(channel.getInTrack()), null);
    }
}
