/*
 * Draws each preset list row by its name instead of the object itself. A null value, or a preset
 * whose name is null or empty, shows the localized Untitled text. Any other value is passed
 * unchanged to the base list renderer.
 */
package de.lanteno.mediatool.export2;

import com.google.common.base.Strings;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.renderer.ListItemRenderer;

import java.awt.Component;

import javax.swing.JList;

class PresetListCellRenderer extends ListItemRenderer {

    final ManageMetaDataPresetsDialog dialog;

    PresetListCellRenderer(ManageMetaDataPresetsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        if (value != null && value instanceof MetaDataPreset) {
            value = ((MetaDataPreset) value).getName();
        }
        if (value == null || (value instanceof String && Strings.isNullOrEmpty((String) value))) {
            value = Resources.getString("Untitled");
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
