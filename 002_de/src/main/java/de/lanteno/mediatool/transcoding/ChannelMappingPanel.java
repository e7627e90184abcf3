/*
 * Builds one row of an audio mapping editor, with a label naming one target channel of the owning
 * track panel's layout and a combo box listing every channel of every source audio pair. The
 * constructor flattens the dialog's channel pairs into ChannelItem entries and preselects a given
 * track and channel. The combo's listener keeps the choice in two fields and notifies the dialog's
 * listeners. isComplete and getChannelSpec expose that choice as a ChannelRef.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class ChannelMappingPanel extends JPanel {

    final TrackMappingPanel owner;

    /**
     * Index into the owner's channelLayout channel list that picks the target channel this row
     * labels; it must be below that list's size.
     */
    private final int trackIndex;
    private JComboBox<ChannelItem> channelCombo;

    /**
     * -1 means no selection; both stay -1 when the combo has no items.
     */
    private int selectedTrack = -1;
    private int selectedChannel = -1;

    ChannelMappingPanel(
            TrackMappingPanel owner,
            int trackIndex,
            Pair selectedValues) {

        super(new MigLayout("insets 0, fillx"));

        this.owner = owner;
        this.trackIndex = trackIndex;

        Vector<ChannelItem> items = new Vector<ChannelItem>();

        // Counts source pairs to give each item a 1-based position. A first pair whose layout has
        // two channels and a second with one channel yield (position 1, channel 0), (1, 1) and (2,
        // 0).
        int trackCounter = 0;
        for (Pair channelPair : owner.owner.channelPairs) {
            int channelIndex = 0;
            for (ChannelType channel : ((ChannelLayout) channelPair.second).getChannels()) {
                ChannelType channel2 = owner.remapFrontChannels((ChannelLayout)channelPair.second, channel);
                ChannelItem channelItem =
                    new ChannelItem(this,
                                    (Integer)channelPair.first,
                                    trackCounter + 1,
                                    (ChannelLayout)channelPair.second, channelIndex++, channel2);
                items.add(channelItem);
            }
            trackCounter++;
        }

        channelCombo = new JComboBox<ChannelItem>(items);

        // The pair holds a track number and a 0-based channel index. Guava's Iterables.find throws
        // NoSuchElementException when no item matches, so the pair must name an existing source
        // channel.
        if (selectedValues != null) {
            ChannelItem channelItem = Iterables.find(
                    items,
                    item -> item.track == (Integer) selectedValues.first && item.channel == (Integer) selectedValues.second
            );

            channelCombo.setSelectedItem(channelItem);
        }

        // A non-empty model already selects its first item, so this picks up that default or the
        // preselection. With no items the index is -1, getItemAt returns null and the fields stay
        // -1.
        ChannelItem selectedChannelItem = channelCombo.getItemAt(channelCombo.getSelectedIndex());
        if (selectedChannelItem != null) {
            selectedTrack = selectedChannelItem.track;
            selectedChannel = selectedChannelItem.channel;
        }

        // Added after the initial selection, so construction fires no notification; each later
        // selection updates both fields before the dialog's listeners are notified.
        channelCombo.addItemListener(
                event -> {
                    if (event.getStateChange() == ItemEvent.SELECTED) {
                        ChannelItem selectedChannelItem1 =
                                (ChannelItem)channelCombo.getSelectedItem();
                        selectedTrack = selectedChannelItem1.track;
                        selectedChannel = selectedChannelItem1.channel;

                        owner.owner.notifyListeners();
                    }
                });

        channelCombo.setRenderer(
                ListRenderers.textRenderer(
                        object -> {
                            ChannelItem item = (ChannelItem) object;
                            StringBuilder builder = new StringBuilder();

                            // The "#position" audio prefix appears only with more than one source
                            // pair. A mono layout shows just the mono text; other layouts show a
                            // 1-based channel number and the channel type's resource text.
                            if (owner.owner.channelPairs.size() > 1) {
                                builder.append(Resources.getString("Media.Audio") + " #" + item.position + " ");
                            }

                            if (item.layout.equals(ChannelLayout.MONO)) {
                                builder.append(Resources.getString("Media.Mono"));
                            } else {
                                builder
                                    .append(Resources.getString("Media.Channel"))
                                    .append(" #" + (item.channel + 1))
                                    .append(" (")
                                    .append(Resources.getString(
                                        "AudioChannelType." + owner.remapFrontChannels(item.layout, item.channelType).name()))
                                    .append(")");
                            }

                            return builder.toString();
                        })
        );

        ChannelType channelType = owner.channelLayout.getChannels().get(trackIndex);
        String sourceDescription =
            owner.channelLayout.equals(ChannelLayout.MONO) ?
                Resources.getString("Media.Mono") :
                Resources.getString("AudioChannelType." + owner.remapFrontChannels(owner.channelLayout, channelType).name());

        add(new JLabel(sourceDescription), "pushx");
        add(UI.createFieldLabel("Source"), UI.rightAlignedLabelConstraints());
        add(channelCombo, "alignx right, w 220!");
    }

    public boolean isComplete() {
        return selectedTrack >= 0 && selectedChannel >= 0;
    }

    public ChannelRef getChannelSpec() {
        // Throws IllegalStateException while no channel is chosen, so callers check isComplete
        // first.
        Preconditions.checkState(isComplete(), "Incomplete channel spec");
        return new ChannelRef(selectedTrack, selectedChannel);
    }
}
