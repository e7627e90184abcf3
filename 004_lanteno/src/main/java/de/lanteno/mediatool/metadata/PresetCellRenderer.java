/*
 * List renderer for presets that shows a preset's label, and falls back to the localized
 * "Untitled" text when the label is null or empty.
 */
package de.lanteno.mediatool.metadata;

import com.google.common.base.Strings;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.renderer.GridCellRenderer;

import java.awt.Component;

import javax.swing.JList;

class PresetCellRenderer extends GridCellRenderer
{

    final ManageMetaDataPresetsDialog dialog;

    PresetCellRenderer(ManageMetaDataPresetsDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
    {
        if (value != null && value instanceof MetaDataPreset)
        {
            // The preset is swapped for its label before the empty check, so a preset labelled ""
            // displays as "Untitled".
            value = ((MetaDataPreset) value).getLabel();
        }
        // A null value also shows "Untitled", while values that are neither presets nor strings go
        // through unchanged.
        if (value == null || value instanceof String && Strings.isNullOrEmpty((String) value))
        {
            value = Resources.getText("Untitled");
        }

        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

}
