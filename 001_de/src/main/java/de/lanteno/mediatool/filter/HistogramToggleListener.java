/*
 * Links one collapsible group to its channel views. onToggle sets the active flag on each view
 * whose channel is in the group, then reports the new state and the group's channels to the
 * panel's listener, if one is set. setActive itself triggers no repaint.
 */
package de.lanteno.mediatool.filter;

import java.util.Arrays;
import java.util.List;

import de.lanteno.media.player.ColorChannel;

class HistogramToggleListener implements ToggleListener {
    final ColorChannel[] channels;
    final HistogramPanel owner;

	HistogramToggleListener(HistogramPanel owner, ColorChannel[] channels) {
		this.owner = owner;
		this.channels = channels;
	}

	@Override
	public void onToggle(boolean active) {
		List<ColorChannel> list = Arrays.asList(channels);
		for (ChannelHistogram channelView : owner.channels) {
			if (list.contains(channelView.getChannel())) {
				channelView.setActive(active);
			}
		}
		if (owner.listener != null) {
			owner.listener.onStateChanged(active, channels);
		}
	}
}
