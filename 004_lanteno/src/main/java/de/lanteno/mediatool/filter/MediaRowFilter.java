/*
 * Swing row filter driven by four checkboxes. Clearing audio, video or other hides rows of that
 * media type, and checking flagged hides rows that are not flagged. The checks run in order, and
 * the first one that fails hides the row.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Sets;

import de.lanteno.media.av.MediaType;

import javax.swing.JCheckBox;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

class MediaRowFilter extends RowFilter<TableModel, Integer> {
	final JCheckBox audioBox;

	final JCheckBox videoBox;

	final JCheckBox otherBox;

	final JCheckBox flaggedBox;
	
	final MediaTable owner;

	MediaRowFilter(MediaTable mediaTable, JCheckBox audioBox, JCheckBox videoBox, JCheckBox otherBox, JCheckBox flaggedBox) {
		super();
		this.owner = mediaTable;
		this.audioBox = audioBox;
		this.videoBox = videoBox;
		this.otherBox = otherBox;
		this.flaggedBox = flaggedBox;
	}

	@Override
	public boolean include(final javax.swing.RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {

		// Column 2 must hold a MediaType; any other value type throws ClassCastException.
		final MediaType rowType = (MediaType) entry.getValue(2);

		if (!audioBox.isSelected() && rowType == MediaType.AUDIO) {
			return false;
		} else if (!videoBox.isSelected() && rowType == MediaType.VIDEO) {
			return false;
		} else if (!otherBox.isSelected() && !Sets.newHashSet(MediaType.VIDEO, MediaType.AUDIO).contains(rowType)) {
			return false;
		} else if (flaggedBox.isSelected() && !(boolean) entry.getValue(8)) {
			return false;
		}

		return true;
	}
}
