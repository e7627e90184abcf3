package de.lanteno.swing.renderers;

import javax.swing.DefaultListCellRenderer;

/**
 * Base of the program's list cell renderers: a label that subclasses fill with their own text
 * before handing on to getListCellRendererComponent.
 */
public class DefaultListRenderer extends DefaultListCellRenderer {
}
