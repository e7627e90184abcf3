/*
 * Renders each marker in a list as its title. When the title is null or empty, it renders
 * "<Untitled> " followed by the marker's position as a timecode in the panel's time base. The
 * resulting string is then drawn by the default list renderer, so selection and focus look the
 * same as in any plain list.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Strings;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.metadata.Marker2;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class MarkerCellRenderer extends DefaultListCellRenderer {
    final TimeBase timeBase;
    final MetaDataPanel owner;

    MarkerCellRenderer(final MetaDataPanel owner, final TimeBase timeBase) {
        this.owner = owner;
        this.timeBase = timeBase;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        Marker2 marker = (Marker2) value;
        // The position is converted to timeBase first so that its ticks match the base handed to
        // Timecode.format.
        String itemValue = Strings.isNullOrEmpty(marker.getTitle()) ? "<Untitled> "
                + Timecode.format(
                        timeBase, marker.getPosition()
                                .convertTo(timeBase).ticks) : marker
                .getTitle();
        return super.getListCellRendererComponent(list, itemValue, index,
                isSelected, cellHasFocus);
    }
}
