/*
 * Renders preset combo entries through the default list renderer: Named2 values are shown by their
 * getName(), and any other value, including null, is passed on unchanged.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.Named2;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class PresetCellRenderer extends DefaultListCellRenderer {
    
    final PresetSelector selector;
    
    PresetCellRenderer(PresetSelector selector) {
        this.selector = selector;        
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {        
        
        return super.getListCellRendererComponent(list, value instanceof Named2
                ? ((Named2) value).getName()
                : value, index, isSelected, cellHasFocus); 
    }    
}
