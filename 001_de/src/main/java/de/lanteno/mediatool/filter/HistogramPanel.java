/*
 * Hosts the colour-histogram views inside a vertical scroll pane. The luminance view sits in one
 * collapsible group, and the red, green and blue views share a second group. Incoming frames are
 * handed to every ChannelHistogram on the Swing event thread. Collapsing a group deactivates its
 * channels through a HistogramToggleListener, which also reports the change to the registered
 * PlaybackStateListener.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Joiner;

import de.lanteno.media.player.ColorChannel;
import de.lanteno.media.player.ColorConverter;
import de.lanteno.mediatool.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistogramPanel extends JPanel implements ColorPanelView {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Holds every channel view in creation order; HistogramToggleListener scans this list to find
	 * the views of a toggled group.
	 */
	ArrayList<ChannelHistogram> channels;
	private JPanel channelContainer = new JPanel(new MigLayout("insets 0, gap 0, fillx, wrap 1", "[grow,fill]"));
	PlaybackStateListener listener;

	/**
	 * Foreground colour per channel; ChannelHistogram doubles each alpha for its fill.
	 */
	private HashMap<ColorChannel, Color> channelColors;
	private Dimension expandedSize;
	private Dimension collapsedSize;

	public HistogramPanel() {
	    super(new MigLayout("fill, insets 0", "[grow,fill]"));
	    JScrollPane scroll = new JScrollPane(channelContainer);
	    scroll.setBorder(BorderFactory.createEmptyBorder());
	    scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	    scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroll, "grow");

	    channelColors = new HashMap<ColorChannel, Color>();
		channelColors.put(ColorChannel.R, new Color(0.8f, 0, 0, 0.35f));
		channelColors.put(ColorChannel.G, new Color(0, 0.8f, 0, 0.25f));
		channelColors.put(ColorChannel.B, new Color(0, 0, 1.0f, 0.45f));
		channelColors.put(ColorChannel.Y, new Color(1.0f, 1.0f, 1.0f, 0.35f));

	    expandedSize = new Dimension(256, 198);
	    collapsedSize = new Dimension(256, 132);
	    // Capacity covers every channel constant, but only the four views added below are stored.
	    channels = new ArrayList<ChannelHistogram> (ColorChannel.values().length);
	    
	    addChannels(ColorChannel.Y);
	    addChannels(ColorChannel.R, ColorChannel.G, ColorChannel.B);
	}
	
	private void addChannels(ColorChannel... selected) {
		
	    // SwingClientFactory.configure must have run first, or getInstance throws. Each call
	    // returns a new controller, so each group gets its own collapsible panel.
	    ItemListController control = SwingClientFactory.getInstance().getController();
	    control.setTitle(buildTabTitle(selected));
	    control.setListener(new HistogramToggleListener(this, selected));
	    
	    for (int i=0; i < selected.length; i++) {
	    	ColorChannel channel = selected[i];
		    ChannelHistogram channelView = new ChannelHistogram(channel);
		    // The luminance view gets the taller minimum size (198 instead of 132).
		    channelView.setMinimumSize(channel == ColorChannel.Y ? expandedSize : collapsedSize);
		    channelView.setForeground(channelColors.get(channel));
		    
		    control.addComponent(channelView);
		    channels.add(channelView);
		    channelContainer.add((Component)control, "growx");
	    }
	}
	
	private String buildTabTitle(ColorChannel... selected) {
		// The resource key ends with the selected channels' string forms run together with no
		// separator, giving one key per group.
		return Resources.getText("AVMetaDataPanel.Tabs.Color.Histogram." + Joiner.on("").join(selected));
	}
	
	@Override
	public void addListener(PlaybackStateListener listener) {
		// Only one listener is kept; a later call replaces it.
		this.listener = listener;
	}

	@Override
	public void onFrame(ColorConverter frame) {
		if (EventQueue.isDispatchThread()) {
			updateChannels(frame);			
		}
		else {
			// The frame reference is captured as is and processed later on the event thread, so
			// the Swing components are only touched there.
			EventQueue.invokeLater(() -> updateChannels(frame));
		}
	}
	
	public void updateChannels(ColorConverter frame) {
		for (ChannelHistogram channelView : channels) {
			channelView.setData(frame);
		}
	}
}
