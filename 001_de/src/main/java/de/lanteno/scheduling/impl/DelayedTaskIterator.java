package de.lanteno.scheduling.impl;

import java.util.Iterator;

/**
 * Weakly-consistent iterator.
 */
class DelayedTaskIterator implements Iterator<Runnable> {
	private Iterator<ScheduledTask<?>> delayedIterator;
	private Iterator<ScheduledTask<?>> immediateIterator;
	final DelayedTaskQueue queue;

	/**
	 * The iterators of both parts are taken once here. They follow whatever consistency the
	 * ConcurrentLinkedQueue and DelayQueue iterators give.
	 */
	DelayedTaskIterator(final DelayedTaskQueue parent) {
		this.queue = parent;
		delayedIterator = parent.delayed.iterator();
		immediateIterator = parent.immediate.iterator();
	}

	@Override
	public boolean hasNext() {
		queue.lockBoth();
		try {
			return immediateIterator.hasNext() || delayedIterator.hasNext();
		} finally {
			queue.unlockBoth();
		}
	}

	@Override
	public Runnable next() {
		queue.lockBoth();
		try {
			// All immediate runs are returned before any delayed run. Each call holds both queue
			// locks.
			final Runnable current = immediateIterator.hasNext() ? immediateIterator.next() : delayedIterator.next();
			return current;
		} finally {
			queue.unlockBoth();
		}
	}

	@Override
	public void remove() {
		queue.lockBoth();
		try{
			Iterator<?> it;
			if (immediateIterator.hasNext()) {
				it = immediateIterator;
			} else {
				it = delayedIterator;
			}
			it.remove();
		} finally {
			queue.unlockBoth();
		}
	}

}
