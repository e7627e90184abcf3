package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;

import de.lanteno.swing.autocomplete.DebouncedDocumentListener;

import javax.swing.text.JTextComponent;

/**
 * Stores the description once typing has paused and saves the panel's metadata. An empty text is
 * stored as null.
 */
class DescriptionChangeListener extends DebouncedDocumentListener {

	final MetadataPanel panel;
	final JTextComponent area;

	DescriptionChangeListener(MetadataPanel panel, int delay, JTextComponent area) {
		super(delay);
		this.panel = panel;
		this.area = area;
	}

	@Override
	protected void onTimeout() {
		panel.descriptiveMetadata.setDescription(Strings.emptyToNull(area.getText()));
		panel.saveMetadata();
	}
}
