/*
 * Iterates a DelayedTaskQueue, yielding its immediate part before its delayed part. It takes both
 * of the queue's locks around each call, so an offer or poll cannot run in the middle of a step.
 */
package de.lanteno.scheduling.impl;

import java.util.Iterator;

/**
 * Weakly-consistent iterator.
 */
class DelayedTaskIterator implements Iterator<Runnable> {
	private Iterator<ScheduledTask<?>> delayedIterator;
	private Iterator<ScheduledTask<?>> immediateIterator;
	private Iterator<ScheduledTask<?>> last;
	final DelayedTaskQueue queue;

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
			// Records which part supplied the element, so that remove() deletes from that same
			// part.
			last = immediateIterator.hasNext() ? immediateIterator : delayedIterator;
			return last.next();
		} finally {
			queue.unlockBoth();
		}
	}

	@Override
	public void remove() {
		queue.lockBoth();
		try{
			// removes from the part that gave the last run, and from the queue's count
			last.remove();
			queue.count.decrementAndGet();
		} finally {
			queue.unlockBoth();
		}
	}

}
