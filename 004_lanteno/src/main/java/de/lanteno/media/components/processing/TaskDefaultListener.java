/*
 * Listener holding its task; every callback keeps the no-op default.
 */
package de.lanteno.media.components.processing;

class TaskDefaultListener implements TaskListener {

    final ProcessingTask task;

    TaskDefaultListener(final ProcessingTask task) {
        this.task = task;
    }

}
