/*
 * Task listener that keeps a builder reference and inherits the no-op default callbacks.
 */
package de.lanteno.media.components.processing;

class BuilderDefaultListener implements TaskListener {

    final ProcessingTaskBuilder builder;

    BuilderDefaultListener(final ProcessingTaskBuilder builder) {
        this.builder = builder;
    }

}
