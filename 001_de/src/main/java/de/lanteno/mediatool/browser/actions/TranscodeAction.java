/*
 * Action type, bound by default to TranscodeActionImpl, that also exposes its preset.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.media.components.transcode.Preset;
import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(value = TranscodeActionImpl.class)
public interface TranscodeAction extends Action {
	Preset getPreset();
}
