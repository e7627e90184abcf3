/*
 * Binds values taken from an UnsupportedFilesScanner for injection: the action's window, preset,
 * item consumer and preset settings, plus the scanner's source items and parameters. Each value is
 * wrapped in a fixed-instance supplier.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.mediatool.browser.action.UnsupportedFilesScanner;
import com.google.common.base.Suppliers;

import de.lanteno.inject.Bindings2;
import de.lanteno.inject.Module2;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.mediatool.transcoding.PresetSettings;

import java.awt.Window;
import java.util.Map;
import java.util.function.Consumer;

public class TranscodeActionModule implements Module2 {
	final UnsupportedFilesScanner owner;
	
	public TranscodeActionModule(UnsupportedFilesScanner owner) {
		this.owner = owner;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void assemble(Bindings2 facade) {
		// Suppliers.ofInstance captures the value when assemble runs, so later changes to these
		// fields are not seen. This means window and the other fields must already be set by then.
		facade.bind(Window.class, Suppliers.ofInstance(owner.action.window));
		facade.bind(Preset.class, Suppliers.ofInstance(owner.action.item));
		// Iterable, Consumer and Map are bound by raw class, which is why rawtypes is suppressed.
		facade.bind(Iterable.class, Suppliers.ofInstance(owner.sourceItems));
	    facade.bind(Consumer.class, Suppliers.ofInstance(owner.action.itemConsumer));
	    facade.bind(PresetSettings.class, Suppliers.ofInstance(owner.action.host));
	    facade.bind(Map.class, Suppliers.ofInstance(owner.parameters));
	}
}
