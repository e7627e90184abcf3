/*
 * Wraps a DebayerPeer so that a caller can configure one debayer pass, run it on a background
 * thread and wait for it. The setters turn enum and settings objects into the raw int codes and
 * the long handle the peer takes, and forward them straight to the peer. awaitCompletion starts
 * the peer's process on the first call and then blocks until it finishes. isCompleted reports the
 * same end without blocking.
 */
package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public abstract class DebayerJob
{
	/**
	 * Operations the job delegates to: modes and pixel types arrive as int codes from
	 * VideoDecodeMode and VideoPixelType, and settings as the long from
	 * ImageProcessingSettings.getPeer.
	 */
	protected interface DebayerPeer
	{
		public long getDuration();
		public void process();
		public long getFrameNumber();
		public void setDecodeMode(int value);
		public void setSettings(long settings);
		public void setPixelType(int value);
	}

	protected final DebayerPeer peer;

	/**
	 * Volatile so that isCompleted, which is not synchronized, sees the write made on the pool
	 * thread; it turns true only after process returns normally.
	 */
	private volatile boolean completed;

	private Object userData;
	/**
	 * Null until the first awaitCompletion; once set it is never replaced, so later calls wait on
	 * the same run instead of processing again.
	 */
	private CompletableFuture<Void> completion;

	DebayerJob(final DebayerPeer peer)
	{
		this.peer = peer;
	}

	public void setUserData(Object userData)
	{
		this.userData = userData;
	}

	public <T> T getUserData()
	{
		// Unchecked cast: a wrong T fails only with ClassCastException where the caller uses the
		// result.
		return (T) userData;
	}


	//
	// Runs the peer's processing asynchronously and marks the job completed
	// afterwards. May only be set up once.
	//
	private void completeAsync2()
	{
		// Guards against a second run; awaitCompletion tests for null first while holding its
		// lock, so calls through it never reach this throw.
		if (null != completion)
		{
			throw new IllegalStateException("completeAsync may only be called once");
		}
		// runAsync without an executor runs process on ForkJoinPool.commonPool(); thenRun fires
		// only if process returns without throwing.
		completion = CompletableFuture.runAsync(peer::process).thenRun(() ->
		{
			completed = true;
		});
	}

	/**
	 * synchronized so that two threads calling at once cannot both see null and start two runs;
	 * the second caller waits for the lock, then get returns at once.
	 */
	public synchronized void awaitCompletion()
	{
		if (null == completion)
		{
			completeAsync2();
		}
		try
		{
			completion.get();
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException("Interrupting DebayerJob while waiting for completion is not supported");

		}
		catch (ExecutionException e)
		{
			// An exception thrown by process arrives wrapped in ExecutionException and is rethrown
			// as an AssertionError with it as cause.
			throw new AssertionError("completeAsync(peer) should never throw an exception", e);
		}
	}

	public boolean isCompleted()
	{
		return completed;
	}

	public long getFrameNumber()
	{
		return peer.getFrameNumber();
	}

	public void setDecodeMode(VideoDecodeMode decodeMode)
	{
		// A null mode fails here with NullPointerException, before the peer is touched.
		Preconditions.checkNotNull(decodeMode);
		peer.setDecodeMode(decodeMode.value());
	}

	//
	// Passes the settings using a pointer
	//
	public void setSettings(ImageProcessingSettings settings)
	{
		peer.setSettings(settings.getPeer());
	}

	public void setPixelType(VideoPixelType pixelType)
	{
		Preconditions.checkNotNull(pixelType);
		peer.setPixelType(pixelType.value());
	}

	public abstract void decodeToBuffer(ByteBuffer pixels);

	public abstract void start();

	public abstract void decodeToPointer(BytePointer out_pixel_ptr);

	public abstract void release();
}
