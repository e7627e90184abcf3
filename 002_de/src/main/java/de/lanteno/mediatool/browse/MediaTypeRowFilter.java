/*
 * Decides which table rows stay visible from four checkboxes, which are read each time a row is
 * tested. Column 2 holds the row's MediaType and column 8 holds a Boolean selection flag.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Sets;

import de.lanteno.media.codec.MediaType;

import javax.swing.JCheckBox;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

 class MediaTypeRowFilter extends RowFilter<TableModel, Integer> {

	final JCheckBox audioCheck;
	final JCheckBox videoCheck;
	final JCheckBox otherCheck;
	final JCheckBox selectedOnlyCheck;
	final AVMetaDataPanel owner;

	MediaTypeRowFilter(AVMetaDataPanel owner,
			JCheckBox audioCheck, JCheckBox videoCheck,	JCheckBox otherCheck,
			JCheckBox selectedOnlyCheck) {
		this.owner = owner;
		this.audioCheck = audioCheck;
		this.videoCheck = videoCheck;
		this.otherCheck = otherCheck;
		this.selectedOnlyCheck = selectedOnlyCheck;
	}

	@Override
	public boolean include(
			javax.swing.RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
		MediaType type = (MediaType)entry.getValue(2);
		if (!audioCheck.isSelected() && type == MediaType.AUDIO) {
			return false;
		}
		if (!videoCheck.isSelected() && type == MediaType.VIDEO) {
			return false;
		}
		// Anything that is neither VIDEO nor AUDIO, null included, counts as other.
		if (!otherCheck.isSelected() && !Sets.newHashSet(MediaType.VIDEO, MediaType.AUDIO).contains(type)) {
			return false;
		}
		// When the selected-only box is ticked, a null in column 8 fails on unboxing.
		if (selectedOnlyCheck.isSelected() && !(Boolean)entry.getValue(8)) {
			return false;
		}
		return true;
	}

}
