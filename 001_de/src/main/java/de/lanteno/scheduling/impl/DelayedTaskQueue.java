/*
 * An unbounded blocking queue of ScheduledTask runs that feeds the scheduler's thread pool. New
 * runs enter a DelayQueue and can be polled once their delay has expired. A run whose acquire()
 * fails at poll time moves to the immediate queue, where it is retried after wakeScheduled is set.
 * The head lock guards takers and the notEmpty condition, and the tail lock guards offers. An
 * atomic count, shared by both sides, holds the total across both parts. Bulk operations and
 * iteration take both locks, tail before head.
 */
package de.lanteno.scheduling.impl;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class DelayedTaskQueue extends AbstractQueue<Runnable> implements BlockingQueue<Runnable> {
	/**
	 * Runs waiting for their delay; DelayQueue.poll hands out only those whose delay has expired.
	 */
	final DelayQueue<ScheduledTask<?>> delayed = new DelayQueue<>();
	/**
	 * Runs that were due but whose acquire() failed; they stay counted and are retried in
	 * pollTask.
	 */
	Queue<ScheduledTask<?>> immediate = new ConcurrentLinkedQueue<>();
    /**
     * Lock held by take, poll, etc
     */
    private Lock headLock = new ReentrantLock();
    /**
     * Awaited by takeTask and pollTaskTimed under headLock; signalled by offers that make a new
     * head and by pollTask when more runs remain.
     */
    private Condition notEmpty = headLock.newCondition();
    private Lock tailLock = new ReentrantLock();
    /**
     * Total of both parts: raised by one per offer, lowered per returned poll, per drained run and
     * per iterator removal; moving a run from delayed to immediate leaves it unchanged.
     */
    final AtomicInteger count = new AtomicInteger(0);
    /**
     * Set by takeTask while immediate runs are waiting; the next pollTask clears it and retries
     * those runs before it looks at the delayed part.
     */
    AtomicBoolean wakeScheduled = new AtomicBoolean(false);
	/**
	 * Returns an iterator over the immediate and the delayed tasks of this
	 * queue.
	 * 
	 * @return an iterator over the elements in this queue
	 */
	@Override
	public Iterator<Runnable> iterator() {
		// Both locks are held while the two underlying iterators are created, so both parts are
		// captured at the same moment.
		lockBoth();
		try {
			return new DelayedTaskIterator(this);
		} finally {
			unlockBoth();
		}
	}

	/**
	 * Returns the number of elements in this queue.
	 * 
	 * @return the number of elements in this queue
	 */
	@Override
	public int size() {
		return count.get();
	}

	@Override
	public int drainTo(Collection<? super Runnable> addTo) {
		// Moves every immediate run without calling acquire, then only the expired delayed runs,
		// and lowers count by the total; unexpired delayed runs stay queued.
		lockBoth();
		try {
			final int immediateSize = immediate.size();
			addTo.addAll(immediate);
			immediate.clear();
			final int drained = delayed.drainTo(addTo)+immediateSize;
			count.addAndGet(-drained);
			return drained;
		} finally {
			unlockBoth();
		}
	}

	final void unlockBoth() {
		headLock.unlock();
		tailLock.unlock();
	}

	final void lockBoth() {
		// Takes the tail lock before the head lock; both combined holders in this class use this
		// order.
		tailLock.lock();
		headLock.lock();
	}

	@Override
	public int drainTo(final Collection<? super Runnable> addTo,
			final int maxElements) {
		lockBoth();
		try {
			// Takes up to maxElements immediate runs in queue order from an array snapshot, then
			// fills the rest with expired delayed runs. For example, 3 immediate runs and
			// maxElements 5 move those 3 plus at most 2 delayed runs.
			final int immediateSize = Math.min(immediate.size(), maxElements);
			// TODO here we simple drain several immediate runs ...
			// implement better strategy now
			final List<ScheduledTask<?>> asList = Arrays.asList(immediate.toArray(new ScheduledTask<?>[0])).subList(0, immediateSize);
			addTo.addAll(asList);
			immediate.removeAll(asList);
			final int drained = immediateSize + delayed.drainTo(addTo, maxElements - immediateSize);
			count.addAndGet(-drained);
			return drained;
		} finally {
			unlockBoth();
		}
	}

	/**
	 * Every element must be a ScheduledTask. Offers never fail. Takers are signalled when count
	 * goes from 0 to 1 or the run becomes the head of delayed, so a taker waiting on a later head
	 * rechecks; pollTask passes the signal on to further takers.
	 */
	public boolean offerTask(final Runnable e) {
		// Die Klasse ist stand jetzt als unbegrenzte Queue gedacht
		int c = -1;
		// Throws ClassCastException if the Runnable is not a ScheduledTask.
		final ScheduledTask<?> task = (ScheduledTask<?>) e;
        final Lock tailLock = this.tailLock;
        tailLock.lock();
        try {
			// Every new run enters the delayed part; only a failed acquire in pollTask moves it to
			// the immediate part.
			delayed.offer(task);
			// c is the count before this offer, so c == 0 means the queue was empty.
			c = count.getAndIncrement();
		} finally {
            tailLock.unlock();
        }
        // The signal is sent after tailLock is released, so this method never holds both locks at
        // once.
        if (c == 0 || delayed.peek() == task)
            signalNotEmpty();
		return true;
	}

	private void signalNotEmpty() {
        final Lock headLock = this.headLock;
        headLock.lock();
        try {
            notEmpty.signal();
        } finally {
            headLock.unlock();
        }
	}

	/**
	 * The timeout is ignored because offerTask never blocks and always returns true.
	 */
	public boolean offerTaskTimed(final Runnable e, final long timeout,
			final TimeUnit unit) {
		// Die Klasse ist stand jetzt als unbegrenzte Queue gedacht
		return offerTask(e);
	}

	/**
	 * Loops under headLock, returning any run pollTask yields. Otherwise it waits on notEmpty for
	 * the remaining budget, or only until the delayed head is due if that comes sooner, and
	 * returns null once the budget is spent. pollTask re-enters headLock, which ReentrantLock
	 * allows.
	 */
	public Runnable pollTaskTimed(final long timeout, final TimeUnit unit)
			throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		final Lock headLock = this.headLock;
        headLock.lock();
        try {
            for (;;) {
            		final Runnable x = pollTask();
                if (x != null)
                    return x;
                else {
					final ScheduledTask<?> first = delayed.peek();
					if (first == null) {
						if (nanos <= 0)
							return null;
						nanos = notEmpty.awaitNanos(nanos);
					} else {
						final long delay = first.getDelay(TimeUnit.NANOSECONDS);
						// A head whose delay has already passed loops straight back to pollTask
						// without waiting.
						if (delay > 0) {
							if (nanos <= 0) {
								return null;
							}
							long timeLeft = delay;
							// Waits min(delay, nanos) and subtracts only the time actually waited;
							// e.g. with delay 50 ms and nanos 200 ms, a full wait leaves 150 ms.
							if (delay > nanos) {
								timeLeft = nanos;
							}
							final long timeLeft2 = notEmpty.awaitNanos(timeLeft);
							nanos -= timeLeft - timeLeft2;
						}
					}
                }
            }
        } finally {
            headLock.unlock();
        }
	}

	public void putTask(final Runnable e) {
		offerTask(e);
	}

	@Override
	public int remainingCapacity() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Blocks until pollTask returns a run. Whenever immediate runs are waiting and no delayed run
	 * exists, or the delayed head is due within 2 seconds, it sets wakeScheduled and waits at most
	 * 300 ms, so the next pollTask retries them. For example, a head due in 5 s with immediate
	 * runs waiting gives a full 5 s wait.
	 */
	public Runnable takeTask() throws InterruptedException {
		Runnable x;
		final Lock headLock = this.headLock;
		headLock.lockInterruptibly();
		try {
			while (true) {
				x = pollTask();
				if (x != null) {
					break;
				} else {
					final ScheduledTask<?> first = delayed.peek();
					if (first == null) {
						if (immediate.peek() != null) {
							wakeScheduled.set(true);
							notEmpty.awaitNanos(TimeUnit.MILLISECONDS.toNanos(300));
							continue;
						}
						// Neither part holds anything, so it waits without a timeout until an
						// offer signals.
						notEmpty.await();
					} else {
						long delay = first.getDelay(TimeUnit.NANOSECONDS);
						if (immediate.peek() != null) {
							if (TimeUnit.SECONDS.toNanos(2) > delay) {
								wakeScheduled.set(true);
								delay = TimeUnit.MILLISECONDS.toNanos(300);
							}
						}
						// A delay of zero or less loops straight back to pollTask.
						if (delay > 0) {
							notEmpty.awaitNanos(delay);
						}
					}
				}
			}
		} finally {
			headLock.unlock();
		}
		return x;
	}

	private void enqueueImmediate(final ScheduledTask<?> e) {
		immediate.add(e);
	}

	/**
	 * Prefers the immediate part; DelayQueue.peek returns the delayed head even before its delay
	 * expires, unlike pollTask.
	 */
	public Runnable peekTask() {
		final Lock headLock = this.headLock;
		headLock.lock();
		try {
			if (!immediate.isEmpty()) {
				return immediate.peek();
			}
			return delayed.peek();
		} finally {
			headLock.unlock();
		}
	}

	/**
	 * Returns a run whose acquire() succeeded, or null. When wakeScheduled was set, it first goes
	 * through the immediate runs once, without headLock, and re-offers each one that still fails.
	 * If none succeeds, it polls expired delayed runs under headLock and moves each failing one to
	 * the immediate part.
	 */
	public Runnable pollTask() {
		final AtomicInteger count2 = count;
		// Fast exit without locking when both parts are empty.
		if (count2.get() == 0)
			return null;
		int c = -1;
		ScheduledTask<?> first = null;
		if (wakeScheduled.getAndSet(false)) {
			// retry the waiting immediate tasks until one acquires its constraints
			ScheduledTask<?> last = null;
			// Bounded by the size at the start, so each waiting run is tried at most once per
			// call; e.g. 3 waiting runs that all fail are each polled and re-offered once.
			final int waiting = immediate.size();
			int tries = 0;
			while (tries < waiting) {
				first = immediate.poll();
				// Meeting the first polled run again means the loop has gone round the whole
				// queue, so that run is put back and the retry ends; a null poll at the start also
				// ends it.
				if (first == last) {
					if (first != null) {
						immediate.offer(first);
					}
					first = null;
					break;
				}
				if (last == null) {
					last = first;
				}
				tries++;
				// On success the flag is set again, so the next call also retries the remaining
				// immediate runs.
				if (first.acquire()) {
					wakeScheduled.set(true);
					break;
				} else {
					immediate.offer(first);
					first = null;
				}
			}
		} 
		final Lock headLock = this.headLock;
		headLock.lock();
		try {
			if (first == null) {
				while ((first = delayed.poll()) != null) {
					if (!first.acquire()) {
						enqueueImmediate(first);
					} else {
						break;
					}
				}
			}
			if (first != null) {
				// c is the count before this take; a value above 1 means other runs remain, so one
				// more taker is woken.
				if ((c = count2.getAndDecrement()) > 1)
					notEmpty.signal();
			}
		} finally {
			headLock.unlock();
		}
		return first;
	}

	/**
	 * These BlockingQueue methods only delegate to the task-named variants above.
	 */
	@Override
	public Runnable peek() {
		return peekTask();
	}

	@Override
	public Runnable poll() {
		return pollTask();
	}

	@Override
	public boolean offer(final Runnable e) {
		return offerTask(e);
	}

	@Override
	public Runnable poll(final long timeout, final TimeUnit unit)
			throws InterruptedException {
		return pollTaskTimed(timeout, unit);
	}

	@Override
	public Runnable take() throws InterruptedException {
		return takeTask();
	}

	@Override
	public boolean offer(final Runnable e, final long timeout,
			final TimeUnit unit) {
		return offerTaskTimed(e, timeout, unit);
	}

	@Override
	public void put(Runnable e) {
		putTask(e);
	}
}
