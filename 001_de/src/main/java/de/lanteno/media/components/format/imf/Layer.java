/*
 * Ordered items for one track index across all sequences, built by ImfShot.buildLayers.
 */
package de.lanteno.media.components.format.imf;

import java.util.ArrayList;
import java.util.List;

public class Layer {

	private List<LayerItem> items;

	public Layer() {
		items = new ArrayList<>();
	}

	public List<LayerItem> getItems() {
		return items;
	}

	public void addItem(LayerItem item) {
		items.add(item);
	}
}
