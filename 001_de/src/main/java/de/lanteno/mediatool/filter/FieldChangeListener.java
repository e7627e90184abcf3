package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;

import de.lanteno.swing.autocomplete.DebouncedDocumentListener;

import java.util.function.Consumer;

import javax.swing.text.JTextComponent;

/**
 * Hands the text of one descriptive field to its receiver once typing has paused, and saves the
 * panel's metadata. An empty text is handed on as null.
 */
class FieldChangeListener extends DebouncedDocumentListener {

	final MetadataPanel panel;
	final String name;
	final JTextComponent field;
	final Consumer<String> receiver;

	FieldChangeListener(MetadataPanel panel, int delay, String name, JTextComponent field, Consumer<String> receiver) {
		super(delay);
		this.panel = panel;
		this.name = name;
		this.field = field;
		this.receiver = receiver;
	}

	@Override
	protected void onTimeout() {
		MetadataPanel.log.debug("field {} changed for {}", name, panel.metadataSource);
		receiver.accept(Strings.emptyToNull(field.getText()));
		panel.saveMetadata();
	}
}
