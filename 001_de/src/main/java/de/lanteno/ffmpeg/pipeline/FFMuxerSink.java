/*
 * Writes packets to the muxer on the calling thread while stream workers fill buffers on a cached
 * thread pool. linkSelectors must run first; it builds either several workers from createWorkers
 * or a single worker for all filtered streams. previousElement, also reached through call, submits
 * the workers and then writes whichever worker's buffer selectNext picks, writing the trailer when
 * none remain. stop and previousElement share lock, finishedCondition and finished, so stop can
 * interrupt the writer and block until the loop has really ended. dispose shuts down the pool and
 * disposes the workers.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.content.ResourceException;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.worker.PipelineTask;
import de.lanteno.media.av.pipeline.worker.StreamWorker;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFMuxerSink extends MuxerSink implements PipelineTask {

  private final Logger log = LoggerFactory.getLogger(getClass().getName());

  private ExecutorService executor = Executors.newCachedThreadPool();
  private List<StreamWorker> workers = new ArrayList<>();
  private Thread writerThread;
  private Lock lock = new ReentrantLock();
  private Condition finishedCondition = lock.newCondition();
  /**
   * Guarded by lock. It is set once the writer loop has exited for any reason, so stop neither
   * interrupts nor waits after that point.
   */
  private boolean finished;

  @Override
  public void linkSelectors() {
    super.linkSelectors();
    ImmutableList streams = filteredStreams();
    //multithreaded muxing
    if (getStreamMultithreading().getValue()) {
      workers.addAll(StreamWorker.createWorkers(getPipeline(), this::getBuffer, streams));
    } else {
      workers.add(new StreamWorker(getPipeline(), this::getBuffer, streams));
    }
    log.debug("Stream multithreading is {}", getStreamMultithreading().getValue());
    if (getStreamMultithreading().getValue()) {
      log.debug("Configured {} workers", workers.size());
    } else {
      log.debug("Configured one worker processing {} stream(s)", streams.size());
    }
  }

  @Override
  public Void previousElement() {

    // Workers start before the loop, so selectNext has producers to draw buffers from.
    workers.forEach(executor::submit);

    //we are the writer thread
    writerThread = Thread.currentThread();
    writerThread.setName("FFMuxerSink Writer");
    try {
      StreamWorker w;
      // A null from selectNext ends the loop normally. The trailer is written only on this path
      // and not after an exception.
      while ((w = StreamWorker.selectNext(workers)) != null) {
        MediaBuffer buffer = w.pollBuffer();
        try {
          writePacket(buffer);
        } catch (ClosedByInterruptException e) {
          //stop() was called while blocked on writing
          throw new CancellationException("Cancelled during FFMuxerSink.writeBuffer()");
        } catch (IOException e) {
          throw new ResourceException(e);
        } finally {
          // The buffer is released whether or not the write succeeded, so each polled buffer is
          // released once.
          buffer.release();
        }
      }
      writeTrailer();
    } finally {
      log.debug("WriteWorker terminating");
      // Runs on failure too, so workers also stop when the loop ends by an exception.
      workers.forEach(StreamWorker::stop);
      lock.lock();
      finished = true;
      finishedCondition.signalAll();
      lock.unlock();
    }
    return null;
  }

  @Override
  public void stop() {
    log.debug("Stopping muxer threads");
    workers.forEach(StreamWorker::stop);
    // If stop() runs before previousElement has set writerThread, this throws, after the workers are
    // already stopped.
    Preconditions.checkNotNull(writerThread, "Not yet started!");
    lock.lock();
    if (finished) {
      lock.unlock();
      return;
    }
    // Interrupting a blocked channel write raises ClosedByInterruptException, which previousElement
    // turns into a CancellationException.
    writerThread.interrupt();
    // Checking finished and waiting under the same lock means a signal from previousElement cannot
    // slip in between. The uninterruptible wait returns only after that finally block has run.
    finishedCondition.awaitUninterruptibly();
    lock.unlock();
  }

  @Override
  public void dispose() {
    log.debug("Disposing executor and pending buffers");
    super.dispose();
    executor.shutdownNow();
    workers.forEach(StreamWorker::dispose);
  }

  @Override
  protected MediaBuffer produce() {
    // Buffers come straight from the element upstream.
    return findUpstream().getBuffer();
  }

  @Override
  public Object call() {
    return previousElement();
  }

}
