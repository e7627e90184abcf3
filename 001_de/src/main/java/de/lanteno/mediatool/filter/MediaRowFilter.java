/*
 * Row filter that hides audio rows when the audio box is unchecked and video rows when the video
 * box is unchecked. When the flagged box is checked, it also hides every row that is not flagged.
 * It reads model column 2 as a MediaType and column 4 as a Boolean flag.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.MediaType;

import javax.swing.JCheckBox;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

class MediaRowFilter extends RowFilter<TableModel, Integer> {
    final JCheckBox audioBox;
    final JCheckBox videoBox;
    final JCheckBox flaggedBox;
    final AVMetaDataPanel owner;

    MediaRowFilter(AVMetaDataPanel owner, JCheckBox audioBox, JCheckBox videoBox, JCheckBox flaggedBox) {
        this.owner = owner;
        this.audioBox = audioBox;
        this.videoBox = videoBox;
        this.flaggedBox = flaggedBox;
    }

    @Override
    public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
        MediaType value = (MediaType)entry.getValue(2);

        if(!audioBox.isSelected() && value == MediaType.AUDIO) {
            return false;
        }
        if(!videoBox.isSelected() && value == MediaType.VIDEO) {
            return false;
        }

        Boolean isFlagged = (Boolean)entry.getValue(4);
        // A null flag counts as not flagged. Rows of other media types pass both type checks.
        if(flaggedBox.isSelected() && (isFlagged == null || !isFlagged)) {
            return false;
        }

        return true;
    }
}
