/*
 * Edits an audio mapping as a scrolling stack of TrackMappingPanel rows, one per output track. A
 * "+" button asks for a channel layout in a ChannelLayoutDialog and appends a track. Tracks are
 * numbered consecutively from firstTrackNumber, and removing one renumbers the rest. Adding with
 * notify, removing, or calling setMapping rebuilds the mapping and passes it to every registered
 * MappingListener. Listeners receive null while the mapping is incomplete.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.channel.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.channel.ChannelConfig;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.SwingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioMappingPanel extends JPanel {

    private final JButton addButton;
    /**
     * Copy-on-write list, so a listener added during notification does not disturb the loop in
     * progress.
     */
    private List<MappingListener> listeners = new CopyOnWriteArrayList<>();

    final List<Pair<Integer, ChannelLayout>> channelPairs;
    private final List<TrackMappingPanel> tracks = new ArrayList<>();
    private final JPanel tracksPanel = new JPanel(new MigLayout("insets 2"));
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Number given to the first track; renumbering restarts from here.
     */
    int firstTrackNumber;

    public AudioMappingPanel(final List<Pair<Integer, ChannelLayout>> channelPairs, int firstTrackNumber) {
        super(new MigLayout("insets 0, fill"));

        this.channelPairs = channelPairs;
        this.firstTrackNumber = firstTrackNumber;

        JScrollPane scroller = new JScrollPane(tracksPanel);
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        this.addButton = new JButton("+");
        SwingHelper.withFontSize(addButton, 1);
        // The layout choice is limited to mono, stereo, 5.1 and 7.1; a null result from the dialog
        // adds no track.
        addButton.addActionListener(e -> {
            JComboBox channelLayoutBox = new JComboBox<>(new ChannelLayout[]{
                    ChannelLayout.MONO,
                    ChannelLayout.STEREO, ChannelLayout.FIVE_POINT_ONE, ChannelLayout.SEVEN_POINT_ONE
            });
            channelLayoutBox.setRenderer(ListRenderers.create(l -> ((ChannelLayout) l).getName()));
            ChannelLayoutDialog dialog = new ChannelLayoutDialog(this, SwingEvents.findWindow(e),
                    Resources.getString("AudioMappingEditor.AddTrackDialog.Title"), channelLayoutBox);
            ChannelLayout layout = (ChannelLayout) dialog.showAndGetValue();
            if (layout != null) {
                addTrack(layout, null, true);
            }
        });
        add(addButton, "alignx left, wrap");
        add(scroller, "grow, push, wrap");
    }

    public void addListener(MappingListener l) {
        listeners.add(l);
    }

    /**
     * Clicks the add button in code, which runs the same dialog flow as a user click.
     */
    public void clickAdd() {
        addButton.doClick();
    }

    public void addTrack(ChannelLayout layout, List<Pair<Integer, Integer>> channelMap, boolean notify) {
        // The new track takes one more than the highest existing number, or firstTrackNumber when
        // there are no tracks; with tracks 2 and 3 the next is 4.
        int largestTrackNumber = -1;
        for (TrackMappingPanel p : tracks) {
            if (p.getTrackNumber() > largestTrackNumber) largestTrackNumber = p.getTrackNumber();
        }

        TrackMappingPanel trackPanel = new TrackMappingPanel(this,
                largestTrackNumber == -1 ? firstTrackNumber : largestTrackNumber + 1,
                layout, channelMap);

        tracks.add(trackPanel);
        tracksPanel.add(trackPanel, "growx, pushx, wrap");
        revalidate();

        // setMapping passes false here and notifies once after adding every track.
        if (notify) {
            notifyListeners();
        }
    }

    /**
     * Removing a track renumbers the rest in list order: with first 2 and tracks 2, 3, 4, removing
     * 3 leaves 2 and 3.
     */
    void removeTrack(TrackMappingPanel trackMappingPanel) {
        log.debug("Removing panel for track #" + trackMappingPanel.getTrackNumber());
        tracks.remove(trackMappingPanel);
        tracksPanel.remove(trackMappingPanel);
        renumberTracks();
        notifyListeners();
    }

    /**
     * Assigns consecutive numbers in list order, then revalidates and repaints so that titles and
     * layout update.
     */
    private void renumberTracks() {
        int trackNumber = firstTrackNumber;
        for (TrackMappingPanel trackMappingPanel : tracks) {
            trackMappingPanel.setTrackNumber(trackNumber++);
            trackMappingPanel.revalidate();
        }
        tracksPanel.revalidate();
        tracksPanel.repaint();
        revalidate();
    }

    /**
     * Detaches every panel before emptying the list; renumbering then only refreshes the now-empty
     * layout.
     */
    private void clearTracks() {
        for (final TrackMappingPanel trackMappingPanel : tracks) {
            tracksPanel.remove(trackMappingPanel);
        }
        tracks.clear();
        renumberTracks();
    }

    /**
     * Builds the mapping once and hands the same object, possibly null, to each listener.
     */
    final void notifyListeners() {
        AudioMapping mapping = getMapping();
        for (MappingListener listener : listeners) {
            listener.mappingChanged(mapping);
        }
    }

    /**
     * Null when there are no tracks or any track has an invalid channel; otherwise one
     * ChannelConfig per track, in panel order.
     */
    public AudioMapping getMapping() {
        if (!isComplete()) {
            return null;
        }

        List<ChannelConfig> trackMap = new ArrayList<>();
        for (TrackMappingPanel trackPanel : tracks) {
            trackMap.add(trackPanel.getMapping());
        }
        return new AudioMapping(trackMap);
    }

    /**
     * Replaces all tracks with those in config, turning each ChannelRef into a (track, channel)
     * pair for the new panel. A null config just clears the panel. Listeners get a single
     * notification at the end, which is null when no tracks result.
     */
    public void setMapping(AudioMapping config) {
        clearTracks();
        if (config != null) {
            for (ChannelConfig tc : config.getTracks()) {
                List<Pair<Integer, Integer>> channelMap = new ArrayList<>();
                for (ChannelRef c : tc.getChannels()) {
                    channelMap.add(Pair.of(c.getTrack(), c.getChannel()));
                }
                addTrack(tc.getLayout(), channelMap, false);
            }
        }
        notifyListeners();
    }

    /**
     * An empty panel counts as incomplete, so getMapping never returns a mapping with zero tracks.
     */
    private boolean isComplete() {
        if (tracks.isEmpty()) return false;
        for (TrackMappingPanel trackPanel : tracks) {
            if (!trackPanel.allChannelsValid()) {
                return false;
            }
        }
        return true;
    }
}
