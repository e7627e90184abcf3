/*
 * Creates threads through the JDK default factory and names each with an atomic counter starting
 * at 1, so the first becomes "SchedulerThread - #1".
 */
package de.lanteno.scheduling.impl;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NumberedThreadFactory implements ThreadFactory {
	AtomicInteger threadCount = new AtomicInteger(1);
	ThreadFactory defaultFactory = Executors.defaultThreadFactory();

	@Override
	public Thread newThread(Runnable r) {
		final Thread t = defaultFactory.newThread(r);
		t.setName("SchedulerThread - #"+threadCount.getAndIncrement());
		return t;
	}

}
