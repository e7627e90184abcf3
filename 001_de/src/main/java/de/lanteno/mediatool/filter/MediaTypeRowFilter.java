/*
 * Swing table row filter driven by four checkboxes. It hides rows whose media type checkbox is
 * cleared and, when the flagged checkbox is set, rows that are not flagged. Column 2 is read as
 * the media type and column 8 as a Boolean flag.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Sets;

import de.lanteno.media.av.MediaType;

import javax.swing.JCheckBox;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

class MediaTypeRowFilter extends RowFilter<TableModel, Integer> {

	final JCheckBox audioBox;

	final JCheckBox videoBox;

	final JCheckBox otherBox;

	final JCheckBox flaggedBox;

	final AVMetaDataPanel owner;

	MediaTypeRowFilter(AVMetaDataPanel owner, JCheckBox a, JCheckBox v, JCheckBox o, JCheckBox f) {
		super();
		this.owner = owner;
		audioBox = a;
		videoBox = v;
		otherBox = o;
		flaggedBox = f;
	}

	@Override
	public boolean include(final Entry<? extends TableModel, ? extends Integer> entry) {
		MediaType headline = (MediaType) entry.getValue(2);
		if (!audioBox.isSelected() && headline == MediaType.AUDIO) {
			return false;
		} if (!videoBox.isSelected() && headline == MediaType.VIDEO) {
			return false;
		} if (!otherBox.isSelected() && !Sets.newHashSet(MediaType.VIDEO, MediaType.AUDIO).contains(headline)) {
			return false;
		}
		if (flaggedBox.isSelected() && !(Boolean) entry.getValue(8)) {
			return false;
		}
		return true;
	}

}
