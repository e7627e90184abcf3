/*
 * Renders Endpoint list items by casting each value to Endpoint and passing its display name to
 * ListItemRenderer; any other value type fails the cast.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.swing.renderer.ListItemRenderer;

import java.awt.Component;

import javax.swing.JList;

class EndpointCellRenderer extends ListItemRenderer {
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		return super.getListCellRendererComponent(
				list,
				((Endpoint)value).getDisplayName(),
				index,
				isSelected,
				cellHasFocus
		);
	}
}
