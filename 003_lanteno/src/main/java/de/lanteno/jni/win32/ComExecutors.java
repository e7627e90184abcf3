package de.lanteno.jni.win32;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ComExecutors {

	/**
	 * Creates an Executor which spawns a dedicated non daemon thread and initializes it for COM
	 * using {@link Objbase#initializeCom(int)} with the combined coinit flags. COM is uninitialized
	 * when the thread's work has ended.
	 */
	public static ExecutorService newComThreadExecutor(String name, COINIT... coinits) {
		// An empty flag list is rejected here because the OR-reduce below would have no value and
		// getAsInt would throw on the worker thread instead.
		Preconditions.checkNotNull(coinits);
		Preconditions.checkState(coinits.length > 0);

		// The factory wraps the executor's worker loop, not each task, so COM is initialized once
		// per worker thread and covers every task it runs.
		return Executors.newSingleThreadExecutor(runnable -> {
			Runnable initializingRunnable = () -> {

				// initialize com with the selected threading model
				Objbase.initializeCom(Arrays.stream(coinits)
						.mapToInt(COINIT::value)
						.reduce((a,b) -> a | b)
						.getAsInt());

				try {
					runnable.run();
				} finally {
					// Runs when the worker loop ends, on shutdown or when the worker dies, on the
					// same thread that called initializeCom.
					Objbase.CoUninitialize();
				}
			};

			Thread thread = new Thread(initializingRunnable, name);

			// non-daemon thread, so the JVM does not exit before its tasks complete
			thread.setDaemon(false);
			return thread;
		});
	}
}
