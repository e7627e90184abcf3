package de.lanteno.mediatool.transcoding;

import com.google.common.collect.Iterables;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.channel.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.channel.ChannelConfig;
import de.lanteno.media.components.options.ChannelMappingMode;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;

/**
 * Rebuilds the track mapping sub-panel whenever a mapping mode is selected, and stores the mode
 * and resulting mapping in the preset.
 */
class MappingItemListener
        implements ItemListener {
    final JComboBox mappingBox;
    final List tracks;
    final JPanel panel;
    final AudioSettingsPanel dialog;

    MappingItemListener(AudioSettingsPanel dialog, JComboBox mappingBox, List tracks, JPanel panel) {
        this.dialog = dialog;
        this.mappingBox = mappingBox;
        this.tracks = tracks;
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED (1) events are handled; the matching DESELECTED events are ignored.
        if (e.getStateChange() == 1) {

            ChannelMappingMode mode = (ChannelMappingMode)this.mappingBox.getSelectedItem();
            this.dialog.owner.preset.audioMappingOption().set(mode);
            // Drops the previous mode's controls before building the new ones.
            this.dialog.trackMappingPanel.removeAll();

            if (mode.equals(ChannelMappingMode.COMBINE_TO_STEREO)) {

                // The tracks here are the mono tracks. There are at least two whenever
                // COMBINE_TO_STEREO is offered.
                SingleSelectionListModel<Pair<Integer, ChannelLayout>> lModel = new SingleSelectionListModel<Pair<Integer, ChannelLayout>>(this.tracks);
                SingleSelectionListModel<Pair<Integer, ChannelLayout>> rModel = new SingleSelectionListModel<Pair<Integer, ChannelLayout>>(this.tracks);

                ListCellRenderer<Pair<Integer, ChannelLayout>> renderer = ListRenderers.createRenderer(p -> Resources.getString("Media.Track") + " " + p.first);

                JComboBox<Pair<Integer, ChannelLayout>> leftBox = new JComboBox<Pair<Integer, ChannelLayout>>(lModel);
                leftBox.setRenderer(renderer);
                JComboBox<Pair<Integer, ChannelLayout>> rightBox = new JComboBox<Pair<Integer, ChannelLayout>>(rModel);
                rightBox.setRenderer(renderer);

                this.dialog.trackMappingPanel.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.AudioSettings.TracksChannels.Labels.StereoLeftChannel")), UI.rightAlignedLabelConstraints());
                this.dialog.trackMappingPanel.add(leftBox, "wrap");

                this.dialog.trackMappingPanel.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.AudioSettings.TracksChannels.Labels.StereoRightChannel")), UI.rightAlignedLabelConstraints());
                this.dialog.trackMappingPanel.add(rightBox, "wrap");

                ItemListener listener = p -> {
                    if (p.getStateChange() == 1) {
                        Pair<Integer, ChannelLayout> left = (Pair<Integer, ChannelLayout>)leftBox.getSelectedItem();
                        Pair<Integer, ChannelLayout> right = (Pair<Integer, ChannelLayout>)rightBox.getSelectedItem();

                        // The mapping is written only once both sides have a selection. Each side
                        // uses channel 0 of its track.
                        if (left != null && right != null) {
                            this.dialog.owner.preset.audioMapping().set(new AudioMapping(
                                    ChannelConfig.ofStereo(
                                            new ChannelRef(left.first.intValue(), 0),
                                            new ChannelRef(right.first.intValue(), 0)
                                    )
                            ));
                        }
                    }
                };

                leftBox.addItemListener(listener);
                rightBox.addItemListener(listener);

                AudioMapping savedMapping = this.dialog.owner.preset.audioMapping().get();
                boolean initedFromSavedMapping = false;
                if (savedMapping != null) {
                    List<ChannelConfig> configs = savedMapping.getConfigs();
                    // A saved mapping is reused only if it is a single stereo config whose two
                    // tracks are still among the mono tracks. Otherwise the first two tracks are
                    // used.
                    if (configs.size() == 1) {
                        ChannelConfig config = configs.get(0);
                        if (config.getLayout() == ChannelLayout.STEREO) {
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

                if (!initedFromSavedMapping) {
                    leftBox.setSelectedItem(this.tracks.get(0));
                    rightBox.setSelectedItem(this.tracks.get(1));
                }
            } else if (mode.equals(ChannelMappingMode.CUSTOM_MAPPING)) {

                // Fixed height of 300 for the mapper. It is non-null here because CUSTOM_MAPPING
                // is only offered when it was created.
                this.dialog.trackMappingPanel.add(this.dialog.mapper, new CC().growX().height("300!"));

                if (this.dialog.owner.preset.audioMapping().get() == null) {
                    // With no mapping yet, an add step is started after the panel is shown.
                    // Otherwise the mapper's current mapping is written to the preset.
                    SwingUtilities.invokeLater(() -> this.dialog.mapper.clickAdd());
                } else {
                    this.dialog.owner.preset.audioMapping().set(this.dialog.mapper.getMapping());
                }

            } else {
                // Modes without a sub-panel carry no explicit mapping.
                this.dialog.owner.preset.audioMapping().set(null);
            }

            // Packed again after the queued layout work so the window fits the rebuilt sub-panel.
            UI.packWindow(this.panel);
            this.dialog.trackMappingPanel.revalidate();
            this.panel.revalidate();

            SwingUtilities.invokeLater(() -> UI.packWindow(this.panel));

            this.dialog.owner.refreshUi(this.mappingBox);
        }
    }

    private Pair<Integer, ChannelLayout> findTrackByChannel(ChannelRef channel, List<Pair<Integer, ChannelLayout>> tracks) {
        // Matches by track number; returns null when no mono track matches.
        return Iterables.find(tracks, p -> ((Integer)p.first).equals(channel.getTrack()), null);
    }
}
