package de.lanteno.media.components.mediamanager;

/** Base class for operations run within a {@link TaskContext}. */
abstract class CacheTask {

    /**
     * The context is not kept here; each subclass stores its own reference.
     */
    CacheTask(TaskContext context) {}

    /**
     * Relative weight of this task.
     *
     * @return 1
     */
    public long getWeight() {
        return 1;
    }

    /**
     * An implementation may carry out the actual operation in here.
     */
    public abstract void execute();
}
