/*
 * Keeps a named set of tasks that can be paused and resumed together, and tells registered
 * TaskListener objects when a task joins or leaves. A ReentrantLock guards the task list and the
 * paused flag. Because of that lock, a task added while the group is paused is paused before any
 * other group operation can see it. Listener callbacks run after unlocking, over a copy-on-write
 * list that may change while being walked.
 */
package de.lanteno.scheduling.executor;

import de.lanteno.base.EmptyChecks;
import de.lanteno.scheduling.Identity;
import de.lanteno.scheduling.Task;
import de.lanteno.scheduling.TaskGroup;
import de.lanteno.scheduling.TaskListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class JobGroup implements TaskGroup {

    private final Lock lock = new ReentrantLock();
    private final List<Task<?>> jobs = new ArrayList<>();
    /**
     * Copy-on-write, so notifications iterate a snapshot without holding the lock, and a listener
     * may add or remove listeners during a callback.
     */
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();
    private final String name;
    private final TaskGroupId id;
    /**
     * Guarded by lock; decides whether a newly added task is paused right away.
     */
    private boolean paused = false;

    JobGroup(String name) {
        EmptyChecks.requireNonEmptyWithMessage(name, "no group name given");
        this.id = TaskGroupId.create();
        this.name = name;
    }

    void addJob(final Task<?> task) {
        final Lock lock = this.lock;
        lock.lock();
        try {
            jobs.add(task);
            if (paused) {
                task.pause();
            }
        } finally {
            lock.unlock();
        }
        // Listeners are called after unlocking, so their code does not run while the group lock is
        // held.
        notifyAdded(task);
    }

    void removeJob(final Task<?> task) {
        final Lock lock = this.lock;
        lock.lock();
        try {
            jobs.remove(task);
        } finally {
            lock.unlock();
        }
        notifyRemoved(task);
    }

    private void notifyRemoved(final Task<?> task) {
        for (final TaskListener listener : listeners) {
            listener.onTaskRemoved(task);
        }
    }

    private void notifyAdded(final Task<?> task) {
        for (final TaskListener listener : listeners) {
            listener.onTaskAdded(task);
        }
    }

    @Override
    public void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }

    @Override
    public TaskGroupId getId() {
        return id;
    }

    @Override
    public Iterable<Task<?>> getTasks() {
        final Lock lock = this.lock;
        lock.lock();
        try {
            // A copy is returned so callers can iterate while jobs are added or removed.
            return new ArrayList<>(jobs);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean pause() {
        final Lock lock = this.lock;
        lock.lock();
        try {

            for (final Task<?> task : jobs) {
                task.pause();
            }
            // The flag is set only after every task has been asked to pause; the returned value is
            // this flag, so pause returns true.
            paused = true;
        } finally {
            lock.unlock();
        }
        return paused;
    }

    @Override
    public boolean resume() {
        final Lock lock = this.lock;
        lock.lock();
        try {
            for (final Task<?> task : jobs) {
                task.resume();
            }
            // The return value is the flag just cleared, so resume returns false.
            paused = false;
        } finally {
            lock.unlock();
        }
        return paused;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Identity getIdentity() {
        // The group's identity is the TaskGroupId created in the constructor.
        return getId();
    }

}
