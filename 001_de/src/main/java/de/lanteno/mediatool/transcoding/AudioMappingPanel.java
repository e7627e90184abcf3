/*
 * Swing editor that builds an AudioMapping as an ordered list of output tracks, each shown by a
 * TrackPanel. Tracks come from the "+" button, from addTrack, or from setMapping, which rebuilds
 * them from an existing mapping; removeTrack renumbers the rest. The source audio list in mappings
 * is read by each ChannelMappingRow to offer its source choices. Any change calls notifyListeners,
 * which rebuilds the whole mapping and passes it, or null while incomplete, to each
 * MappingListener.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.SelectableListModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioMappingPanel extends JPanel {

    /**
     * Source audio streams as (number, layout) pairs; ChannelMappingRow turns each channel of each
     * layout into one selectable source, using first as the track number.
     */
    final List<Pair<Integer, ChannelLayout>> mappings;
    /**
     * Kept in display order, which is also the order of tracks in getMapping and of numbering in
     * relayoutTracks.
     */
    private final List<TrackPanel>           trackPanels = new ArrayList<>();
    /**
     * Number given to the first track; later tracks count up from it.
     */
    int                                      firstTrackNumber;

    private final JPanel                     trackContainer;
    private Logger                           logger      = LoggerFactory.getLogger(getClass());
    private final JButton                    addButton;

    /**
     * Copy-on-write, so notifyListeners iterates a snapshot and a listener may register another
     * listener without a ConcurrentModificationException.
     */
    private List<MappingListener>            listeners   = new CopyOnWriteArrayList<>();

    public AudioMappingPanel(List<Pair<Integer, ChannelLayout>> mappings, int firstTrackNumber) {
        super(new MigLayout("insets 0, fill"));
        trackContainer = new JPanel(new MigLayout("insets 2"));
        this.mappings = mappings;
        this.firstTrackNumber = firstTrackNumber;
        final JScrollPane scrollPane = new JScrollPane(trackContainer);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        addButton = new JButton("+");
        ComponentUtils.setFontSize(addButton, 1);
        // Offers four fixed layouts in a dialog; a null result adds nothing, otherwise the new
        // track is appended and listeners are told.
        addButton.addActionListener(ev -> {
            JComboBox<ChannelLayout> layoutBox = new JComboBox<>(new SelectableListModel<>(new ChannelLayout[] {
                    ChannelLayouts.MONO_1_0, ChannelLayouts.STEREO_2_0, ChannelLayouts.SURROUND_5_1,
                    ChannelLayouts.SURROUND_7_1 }));
            ComboBoxSupport.setLabelFunction(layoutBox, ch -> ch == null ? "" : ch.getName());

            ChannelLayout selectedLayout = (ChannelLayout) new ChannelLayoutDialog(this, EventWindows.windowFor(ev),
                    Resources.getString("AudioMappingEditor.AddTrackDialog.Title"), layoutBox).showForResult();
            if (selectedLayout != null) {
                addTrack(selectedLayout, null, true);
            }
        });
        add(addButton, "alignx left, wrap");

        add(scrollPane, "grow, push, wrap");
    }

    public void addListener(MappingListener listener) {
        listeners.add(listener);
    }

    /**
     * doClick runs the same action listener as a user click, including the layout dialog.
     */
    public void pressAddButton() {
        addButton.doClick();
    }

    /**
     * The new number is one above the highest present, or firstTrackNumber when there are no
     * tracks; with firstTrackNumber 1 and tracks 1 and 2 the new track gets 3. setMapping passes
     * notifyListeners false so a rebuild fires one event, not one per track.
     */
    public void addTrack(ChannelLayout layout, List<Pair<Integer, Integer>> fixedPairs, boolean notifyListeners) {
        int highestTrackNumber = -1;
        for (TrackPanel trackPanel : trackPanels) {
            if (trackPanel.getTrackNumber() > highestTrackNumber) {
                highestTrackNumber = trackPanel.getTrackNumber();
            }
        }

        int trackNumber = highestTrackNumber == -1 ? firstTrackNumber : highestTrackNumber + 1;

        TrackPanel trackPanel = new TrackPanel(this, trackNumber, layout, fixedPairs);
        trackPanels.add(trackPanel);
        trackContainer.add(trackPanel, "growx, pushx, wrap");
        revalidate();
        if (notifyListeners) {
            notifyListeners();
        }
    }

    /**
     * After removal the remaining tracks are renumbered from firstTrackNumber in list order, so
     * removing track 2 of 1, 2, 3 turns track 3 into 2.
     */
    void removeTrack(TrackPanel trackPanel) {
        logger.debug("Removing panel for track #" + trackPanel.getTrackNumber());
        trackPanels.remove(trackPanel);
        trackContainer.remove(trackPanel);
        relayoutTracks();
        notifyListeners();
    }

    /**
     * Numbers are reassigned purely by list position, ignoring the numbers the panels held before.
     */
    private void relayoutTracks() {
        int trackNo = firstTrackNumber;
        for (TrackPanel trackPanel : trackPanels) {
            trackPanel.setTrackNumber(trackNo++);
            trackPanel.revalidate();
        }
        trackContainer.revalidate();
        trackContainer.repaint();
        revalidate();
    }

    /**
     * Detaches every panel before clearing the list; it does not notify, leaving that to
     * setMapping.
     */
    private void clearTracks() {
        for (TrackPanel trackPanel : trackPanels) {
            trackContainer.remove(trackPanel);
        }
        trackPanels.clear();
        relayoutTracks();
    }

    /**
     * The mapping is rebuilt once per call and the same object, possibly null, goes to every
     * listener.
     */
    final void notifyListeners() {
        AudioMapping mapping = getMapping();
        for (MappingListener listener : listeners) {
            listener.mappingChanged(mapping);
        }
    }

    /**
     * Returns null when there are no tracks or any track is incomplete; otherwise one ChannelSet
     * per track in panel order.
     */
    public AudioMapping getMapping() {
        if (!isComplete()) {
            return null;
        }
        List<ChannelSet> tracks = new ArrayList<>();
        for (TrackPanel trackPanel : trackPanels) {
            tracks.add(trackPanel.buildMapping());
        }
        return new AudioMapping(tracks);
    }

    public void setMapping(AudioMapping mapping) {
        clearTracks();
        if (mapping != null) {
            for (ChannelSet track : mapping.getChannels()) {
                List<Pair<Integer, Integer>> fixedPairs = new ArrayList<>();
                // Each ChannelRef becomes an (inTrack, inChannel) pair, and the layout is
                // converted through MediaFormat.toId into a mask for ChannelLayout.fromMask.
                for (ChannelRef channelSpec : track.getChannels()) {
                    fixedPairs.add(Pair.of(channelSpec.getInTrack(), channelSpec.getInChannel()));
                }
                addTrack(ChannelLayout.fromMask(MediaFormat.toId(track.getLayout())), fixedPairs, false);
            }
        }
        // Notifies once even for a null mapping, which leaves the panel empty and sends null.
        notifyListeners();
    }

    /**
     * An empty panel counts as incomplete, so getMapping never returns a mapping with no tracks.
     */
    private boolean isComplete() {
        if (trackPanels.isEmpty()) {
            return false;
        }
        for (TrackPanel trackPanel : trackPanels) {
            if (!trackPanel.isComplete()) {
                return false;
            }
        }
        return true;
    }

}
