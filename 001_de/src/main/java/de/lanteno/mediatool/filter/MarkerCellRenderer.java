/*
 * Renders each row of the metadata panel's marker list as plain text. The text is the marker's
 * title, or, when the title is null or empty, a localized untitled prefix followed by the marker's
 * timecode. That text is then handed to the base renderer, which draws it with the usual selection
 * and focus state.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.renderers.DefaultListRenderer;

import java.awt.Component;

import javax.swing.JList;

class MarkerCellRenderer extends DefaultListRenderer {

	final TimeBase timeFormat;
	final long offset;
	final MetadataPanel owner;

	MarkerCellRenderer(MetadataPanel owner, TimeBase timeFormat, long offset) {
		this.owner = owner;
		this.timeFormat = timeFormat;
		this.offset = offset;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The cast assumes the list model holds only Marker objects; any other element raises a
        // ClassCastException.
        Marker data = (Marker) value;

		// The timestamp is converted into timeFormat and the offset ticks are added before
		// formatting, so a marker at 50 ticks with an offset of 1000 shows the timecode for 1050
		// ticks.
		String label = Strings.isNullOrEmpty(data.getTitle()) ?
				Resources.getString("Untitled") + Timecode.ofTicks(timeFormat, data.getTimestamp().convertTo(timeFormat).ticks + offset).format() : data.getTitle();

		return super.getListCellRendererComponent(
				list,
				label,
				index,
				isSelected,
				cellHasFocus);
	}
}
