/*
 * Options wrapper for a processor that keeps every ProcessingOptions default.
 */
package de.lanteno.media.components.processing;

class SettingsAdapter implements ProcessingOptions  {

    final Processor processor;

    SettingsAdapter(final Processor processor) {
        this.processor = processor;
    }



}
