/*
 * Hides stream-table rows by the state of three check boxes. Column 2 holds the MediaType and
 * column 4 a Boolean. Audio and video rows are hidden when their box is cleared, and when the hide
 * box is checked, rows whose column 4 is not true are hidden too.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.MediaType;

import javax.swing.JCheckBox;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

class MediaRowFilter extends RowFilter<TableModel, Integer> {

	final JCheckBox audioBox;
	final JCheckBox videoBox;
	final JCheckBox hideUnknownBox;

	MediaRowFilter(MediaPanel parent, JCheckBox audioBoxp, JCheckBox videoBoxp,
			JCheckBox hideUnknownBoxp) {
		this.audioBox = audioBoxp;
		this.videoBox = videoBoxp;
		this.hideUnknownBox = hideUnknownBoxp;
	}

	@Override
	public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
		MediaType type = (MediaType) entry.getValue(2);
		if (!audioBox.isSelected() && type == MediaType.AUDIO) {
			return false;
		}
		if (!videoBox.isSelected() && type == MediaType.VIDEO) {
			return false;
		}
		Boolean high = (Boolean) entry.getValue(4);
		// A null column 4 counts as false, so such rows are hidden whenever the hide box is
		// checked.
		if (hideUnknownBox.isSelected() && (high == null || !high.booleanValue())) {
			return false;
		}
		return true;
	}

}
