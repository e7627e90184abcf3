/*
 * Listener that keeps both no-op callbacks and only holds its task.
 */
package de.lanteno.media.components.metadata;

class DefaultListener implements ExtractionListener
{
    final ExtractionTask task;

    DefaultListener(ExtractionTask task)
    {
        this.task = task;
    }
}
