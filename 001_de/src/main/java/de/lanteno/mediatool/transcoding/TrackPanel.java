/*
 * Shows one output audio track as a bordered panel with a title, a remove button and one
 * ChannelMappingRow per channel of its layout. Each row can be prefilled from a list of source
 * pairs. The owning AudioMappingPanel supplies firstTrackNumber, which the title uses to show a
 * relative index, and it handles removal. setTrackNumber lets the owner renumber the panel.
 * isComplete checks every row, and buildMapping gathers each row's spec into a ChannelSet tagged
 * with a library format derived from the layout.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.swing.ComponentUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class TrackPanel extends JPanel {

    private int trackNumber;
    final ChannelLayout layout;
    private final List<ChannelMappingRow> channelRows = new ArrayList<>();
    private final JLabel titleLabel = new JLabel();
    final AudioMappingPanel mappingPanel;

    TrackPanel(AudioMappingPanel mappingPanel, int trackNumber,
                      ChannelLayout channelLayout, List<Pair<Integer, Integer>> channelMap) {
        super(new MigLayout("insets 5, fillx"));

        this.mappingPanel = mappingPanel;
        this.trackNumber = trackNumber;
        this.layout = channelLayout;

        // A null map leaves every row empty; otherwise the map needs exactly one entry per
        // channel, so a stereo layout takes a list of two pairs.
        Preconditions.checkArgument(channelMap == null || channelMap.size() == channelLayout.getChannelCount(),
                "initial mappings have incorrect size (%s) for %s", channelMap, channelLayout);

        ComponentUtils.setFontSize(titleLabel, 1);
        this.add(titleLabel);

        JButton removeButton = new JButton("-");
        ComponentUtils.setFontSize(removeButton, 1);
        removeButton.addActionListener(e -> mappingPanel.removeTrack(this));
        this.add(removeButton, "alignx right, wrap");

        for (int i = 0; i < channelLayout.getChannelCount(); ++i) {
            Pair<Integer, Integer> channelSpec = null;
            if (channelMap != null) {
                // Entry i of the map seeds row i.
                channelSpec = channelMap.get(i);
            }
            ChannelMappingRow row = new ChannelMappingRow(this, i, channelSpec);
            channelRows.add(row);
            this.add(row, "span, pushx, growx, wrap");
        }

        this.setBorder(BorderFactory.createLineBorder(new Color(0x23, 0x23, 0x23), 1, true));
        updateTitle();
    }

    private void updateTitle() {
        // The shown index is relative to the owner's first track: with firstTrackNumber 3 and
        // trackNumber 4 the title reads "Output track #2".
        this.titleLabel.setText("Output track #" + (trackNumber - mappingPanel.firstTrackNumber + 1) +
                " (" + layout.getName() + ")");
        // Revalidates so that the label's changed text is laid out again.
        this.validate();
    }

    final int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
        updateTitle();
    }

    /**
     * True only when every row is complete; a layout with zero channels has no rows and therefore
     * counts as complete.
     */
    final boolean isComplete() {
        for (ChannelMappingRow row : channelRows) {
            if (!row.isComplete()) {
                return false;
            }
        }
        return true;
    }

    public ChannelSet buildMapping() {
        ArrayList<ChannelRef> channelList = new ArrayList<>();
        for (ChannelMappingRow row : channelRows) {
            channelList.add(row.buildSpec());
        }
        // The mapping names its layouts in the library's form, found by channel mask.
        MediaFormat format = ChannelLayout2.fromChannelMask(layout.getChannelMask());
        // When no format matches the mask (null), falls back to a format chosen by channel count
        // alone.
        return new ChannelSet(format != null ? format : ChannelLayout2.fromChannelCount(layout.getChannelCount()), channelList);
    }

    /**
     * Swaps front left and right for the stereo-specific channel types only when the layout is
     * stereo; any other combination returns the channel unchanged.
     */
    final ChannelType remapFrontChannels(ChannelLayout channelLayout, ChannelType channel) {
        if (channelLayout.equals(ChannelLayout.STEREO) && channel.equals(ChannelType.FRONT_LEFT)) {
            channel = ChannelType.STEREO_LEFT;
        } else if (channelLayout.equals(ChannelLayout.STEREO) && channel.equals(ChannelType.FRONT_RIGHT)) {
            channel = ChannelType.STEREO_RIGHT;
        }
        return channel;
    }
}
