/*
 * Configures and runs one external program. The command, environment, working directory and output
 * handling are set up first. call() then starts the process and reads stdout and stderr on
 * separate single-thread executors until both streams end. It then waits for the exit code and
 * passes it to the subclass's handleExit for the result. Every setter except setCheckExitValue
 * throws IllegalStateException while a process is running, and each stream is read either as lines
 * by LineListeners or as raw chunks by OutputBytesHandlers, never both.
 */
package de.lanteno.process;

import com.google.common.base.Preconditions;

import de.lanteno.content.StreamCopier;
import de.lanteno.progress.ProgressMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProcessRunner<V> implements Callable<V> {

	/**
	 * When true, stderr is merged into stdout, so call() starts no stderr reader.
	 */
	private boolean redirectStderr;
	private List<String> command = new ArrayList<>();
	private Map<String, String> environment = new LinkedHashMap<>(); // keeps insertion order
	private boolean started = false;
	private ProgressMonitor context;
	private File workingDir;
	private List<OutputBytesHandler> stdoutHandlers = new ArrayList<>();
	private List<LineListener> stdoutConsumers = new ArrayList<>();
	private List<OutputBytesHandler> stderrHandlers = new ArrayList<>();
	private List<LineListener> stderrConsumers = new ArrayList<>();
	private ExecutorService stdoutExecutor;
	private ExecutorService stderrExecutor;
	protected Process process;
	/**
	 * Used only when a stream is read as text lines.
	 */
	private String stdoutEncoding = "UTF-8";
	private String stderrEncoding = "UTF-8";
	private String program;
	private boolean checkExitValue;

	/**
	 * Shared with the stream consumer classes for their debug output.
	 */
	static Logger log = LoggerFactory.getLogger(ProcessRunner.class.getName());

	protected ProcessRunner(String program) {
		this.program = program;
		initCommand();
	}

	/**
	 * Resets the command to just the program, discarding every argument added so far.
	 */
	protected void initCommand() {
		checkNotRunning();
		command = new ArrayList<>();
		command.add(program);
	}

	/**
	 * Hook for subclasses: a non-null result is applied to the ProcessBuilder after command,
	 * environment and working directory are set and just before start, so it can override any of
	 * them.
	 */
	protected Consumer<ProcessBuilder> createPreparer() {
		return null;
	}

	public void addArgument(String s) {
		checkNotRunning();
		command.add(s);
	}

	public void addArguments(String... args) {
		// A null array adds nothing instead of failing.
		if (args != null) addArguments(Arrays.asList(args));
	}

	public void addArguments(List<String> args) {
		checkNotRunning();
		command.addAll(args);
	}

	public List<String> getCommand() {
		return new ArrayList<>(command);
	}

	public File getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(File workingDir) {
		checkNotRunning();
		this.workingDir = workingDir;
	}

	public void addStdoutHandler(OutputBytesHandler handler){
		checkNotRunning();
		// Mixing a binary handler with a line listener on the same stream, in either order, throws
		// IllegalStateException.
		Preconditions.checkState(stdoutConsumers.isEmpty(),
				"Cannot have both text and binary handlers for stdout");
		stdoutHandlers.add(handler);
	}

	public void addStdoutConsumer(LineListener consumer) {
		checkNotRunning();
		Preconditions.checkState(stdoutHandlers.isEmpty(),
				"Cannot have both text and binary consumers for stdout");
		stdoutConsumers.add(consumer);
	}

	public void addStderrHandler(OutputBytesHandler handler){
		checkNotRunning();
		Preconditions.checkState(stderrConsumers.isEmpty(),
				"Cannot have both text and binary handlers for stderr");
		stderrHandlers.add(handler);
	}

	public void addStderrConsumer(LineListener consumer) {
		checkNotRunning();
		Preconditions.checkState(stderrHandlers.isEmpty(),
				"Cannot have both text and binary consumers for stderr");
		stderrConsumers.add(consumer);
	}

	/**
	 * Returns the previous value for the key, or null if there was none.
	 */
	public String putEnvironment(String key, String value) {
		checkNotRunning();
		return environment.put(key, value);
	}


	public Map<String, String> getEnvironment() {
		return new LinkedHashMap<>(environment);
	}

	/**
	 * When set, a non-zero exit value ends call() with an IOException instead of reaching handleExit.
	 */
	public void setCheckExitValue(boolean checkExitValue) {
		this.checkExitValue = checkExitValue;
	}

	public void setRedirectStderr(boolean redirectStderr) {
		checkNotRunning();
		// Enabling redirect is refused once stderr handlers or listeners exist, because merged
		// stderr would never reach them.
		Preconditions.checkArgument(!redirectStderr ||
				stderrHandlers.isEmpty() && stderrConsumers.isEmpty(),
				"when redirecting stderr, consumers for stderr don't make sense");
		this.redirectStderr = redirectStderr;
	}

	/**
	 * Replaces only the entries set through this class; the inherited environment applied in
	 * call() is not affected.
	 */
	public void setEnvironment(Map<String, String> environment) {
		checkNotRunning();
		this.environment.clear();
		this.environment.putAll(environment);
	}

	@Override
	@SneakyThrows
	public V call() {
		synchronized (this) {
			// Rejects a call while this instance already has a running process.
			Preconditions.checkState(!started, "A system process instance can only be invoked once");
		}
		final ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(redirectStderr);
		// ProcessBuilder starts from the current process environment, so configured entries add to
		// or override it.
		pb.environment().putAll(environment);
		if (workingDir != null) {
			pb.directory(workingDir);
		}

		Consumer<ProcessBuilder> preparer = createPreparer();
		if (preparer != null) {
			log.debug("executing preparer " + preparer);
			preparer.accept(pb);
		}

		// start the process
		log.debug("starting process with command line " + command);
		process = null;
		synchronized (this) {
			// started is set under the same lock that checkNotRunning uses, so setters see the
			// running state as soon as the process exists.
			process = pb.start();
			started = true;
		}

		stdoutExecutor = Executors.newSingleThreadExecutor();

		BufferedInputStream stdoutBinaryStream = null;
		BufferedReader stdoutTextStream = null;
		BufferedInputStream stderrBinaryStream = null;
		BufferedReader  stderrTextStream = null;
		Future<Long> stderrFuture = null;
		Future<Long> stdoutFuture;
		boolean readersDone = false;
		try {
			// Line listeners take precedence. Otherwise the binary path runs even with no
			// handlers, which drains stdout so the process does not block on a full pipe.
			if(!stdoutConsumers.isEmpty()) {
				stdoutTextStream = new BufferedReader(new InputStreamReader(process.getInputStream(), stdoutEncoding));
				stdoutFuture = stdoutExecutor.submit(new TextStreamConsumer(this, stdoutTextStream, stdoutConsumers));
			}
			else {
				stdoutBinaryStream = new BufferedInputStream(process.getInputStream());
				stdoutFuture = stdoutExecutor.submit(new BinaryStreamConsumer(this, stdoutBinaryStream, stdoutHandlers));
			}

			// Each stream gets its own thread, so neither can stall the other while its pipe
			// fills.
			if (!redirectStderr) {
				stderrExecutor = Executors.newSingleThreadExecutor();
				if(!stderrConsumers.isEmpty()) {
					stderrTextStream = new BufferedReader(new InputStreamReader(process.getErrorStream(), stderrEncoding));
					stderrFuture = stderrExecutor.submit(new TextStreamConsumer(this, stderrTextStream, stderrConsumers));
				}
				else {
					stderrBinaryStream = new BufferedInputStream(process.getErrorStream());
					stderrFuture = stderrExecutor.submit(new BinaryStreamConsumer(this, stderrBinaryStream, stderrHandlers));
				}
			}

			// Blocks until each reader reaches end of stream. A reader failure surfaces here as
			// ExecutionException and leaves readersDone false.
			stdoutFuture.get();
			if (stderrFuture != null) stderrFuture.get();
			readersDone = true;
		} catch (InterruptedException ex) {
			// Restores the interrupt flag before turning the interrupt into CancellationException.
			Thread.currentThread().interrupt();
			throw new CancellationException();
		} finally {
			// ensure streams get closed -> any blocking reads will terminate
			StreamCopier.closeQuietly(stdoutBinaryStream);
			StreamCopier.closeQuietly(stdoutTextStream);
			StreamCopier.closeQuietly(stderrBinaryStream);
			StreamCopier.closeQuietly(stderrTextStream);

			// shut down the reader threads
			stdoutExecutor.shutdown();
			if (stderrExecutor != null) stderrExecutor.shutdown();
			// If the readers did not finish normally, the process is killed and the instance
			// marked as not running before the exception propagates.
			if (!readersDone) {
				process.destroy();
				started = false;
			}
		}

		try {
			// Both streams have ended here, but the process may still be running, so this blocks
			// until it exits.
			int exitValue = process.waitFor();
			if (checkExitValue && exitValue != 0) {
				throw new IOException(program + " exited with " + exitValue);
			}
			return handleExit(exitValue);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CancellationException();
		} finally {
			// Reset on every outcome, so setters work again once the call returns or fails.
			started = false;
		}
	}

	/**
	 * Turns the exit code into the call result; with checkExitValue set it is only reached for
	 * exit code 0.
	 */
	protected abstract V handleExit(int exitValue);

	/**
	 * Throws IllegalStateException unless a process is running.
	 */
	protected ProgressMonitor getContext() {
		checkRunning();
		return context;
	}

	private synchronized void checkNotRunning() {
		Preconditions.checkState(!started, "operation not allowed when running");
	}

	private synchronized void checkRunning() {
		Preconditions.checkState(started, "operation not allowed when not running");
	}

}
