/*
 * One row of a track's channel mapping: a label naming the target channel and a combo box choosing
 * its source from every channel of every source audio in the panel's mappings. The chosen track
 * and channel are kept in two int fields, starting at -1 until a choice exists, and each new
 * choice notifies the mapping panel's listeners. buildSpec turns the choice into a ChannelRef once
 * isComplete holds.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class ChannelMappingRow extends JPanel {
    private final int           trackIndex;
    private JComboBox<ChannelChoice> sourceBox;

    private int                 selectedTrack   = -1;
    private int                 selectedChannel = -1;
    final TrackPanel            owner;

    ChannelMappingRow(TrackPanel owner, int trackIndex, Pair<Integer, Integer> selected) {
        super(new MigLayout("insets 0, fillx"));
        this.owner = owner;
        this.trackIndex = trackIndex;

        // Options are flattened in list order; source layouts of two channels and one channel give
        // audio 1 channel 0, audio 1 channel 1 and audio 2 channel 0, with trackNumber taken from
        // each pair's first value.
        Vector<ChannelChoice> sourceOptions = new Vector<>();
        int trackNumber = 0;
        for (Pair<Integer, ChannelLayout> mapping : owner.mappingPanel.mappings) {
            int channelIdx = 0;
            for (ChannelType channel : mapping.second.getChannels()) {
                sourceOptions.add(new ChannelChoice(this, mapping.first, trackNumber + 1, mapping.second, channelIdx++,
                        channel));
            }
            trackNumber++;
        }

        sourceBox = new JComboBox<>(new SelectableListModel<ChannelChoice>(sourceOptions));
        ComboBoxSupport.setLabelFunction(sourceBox, s -> {
            if (s == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // The "Audio #n" prefix appears only when there is more than one source; for a
            // non-mono layout, channelIndex 1 reads "Channel #2".
            if (ChannelMappingRow.this.owner.mappingPanel.mappings.size() > 1) {
                sb.append(Resources.getString("Media.Audio")).append(" #").append(s.audioNumber).append(" ");
            }
            if (s.layout.equals(ChannelLayouts.MONO_1_0)) {
                sb.append(Resources.getString("Media.Mono"));
            } else {
                sb.append(Resources.getString("Media.Channel")).append(" #").append(s.channelIndex + 1).append(" (")
                        .append(Resources.getString("AudioChannel." + s.channel.getName())).append(")");
            }
            return sb.toString();
        });

        if (selected != null) {
            // Iterables.find throws NoSuchElementException when no option matches the given track
            // and channel, so a preset pair must name an existing source.
            ChannelChoice choice = Iterables.find(sourceOptions, new com.google.common.base.Predicate<ChannelChoice>() {
                @Override
                public boolean apply(ChannelChoice input) {
                    return input.trackNumber == selected.first.intValue()
                            && input.channelIndex == selected.second.intValue();
                }
            });
            sourceBox.setSelectedItem(choice);
        }

        // With no selection the index is -1, getItemAt returns null, and both fields stay -1.
        ChannelChoice selectedItem = sourceBox.getItemAt(sourceBox.getSelectedIndex());
        if (selectedItem != null) {
            selectedTrack = selectedItem.trackNumber;
            selectedChannel = selectedItem.channelIndex;
        }

        sourceBox.addItemListener(e -> {
            // Only SELECTED events are handled, so the DESELECTED event of the same change does
            // not notify twice.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                ChannelChoice choice = (ChannelChoice) sourceBox.getSelectedItem();
                selectedTrack = choice.trackNumber;
                selectedChannel = choice.channelIndex;
                ChannelMappingRow.this.owner.mappingPanel.notifyListeners();
            }
        });

        // trackIndex must be a valid index into the owning track's layout channels, since this
        // lookup runs even for mono.
        ChannelType resultingChannel = owner.layout.getChannels().get(trackIndex);
        String targetChannelName = owner.layout.equals(ChannelLayouts.MONO_1_0) ? Resources.getString("Media.Mono")
                : Resources.getString("AudioChannel." + resultingChannel.getName());
        JLabel targetChannelLabel = new JLabel(targetChannelName);
        add(targetChannelLabel, "pushx");
        add(UI.createFieldLabel("Source"), UI.rightAlignedLabelConstraints());
        add(sourceBox, "alignx right, w 220!");
    }

    public boolean isComplete() {
        return selectedTrack >= 0 && selectedChannel >= 0;
    }

    public ChannelRef buildSpec() {
        // Throws IllegalStateException while incomplete; call isComplete first.
        Preconditions.checkState(isComplete(), "Incomplete channel spec");
        return new ChannelRef(selectedTrack, selectedChannel);
    }

}
