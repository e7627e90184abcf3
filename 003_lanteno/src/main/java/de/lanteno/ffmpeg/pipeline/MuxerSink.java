/*
 * Drives a muxer from StreamWorker tasks. prepare() creates either several workers or a single one
 * over the filtered streams, depending on the multithreading option. produce2() submits them to a
 * cached thread pool, then on the calling thread repeatedly takes a buffer from the worker
 * selectNextWorker picks, writes it, releases it and finally writes the trailer. stopChildren()
 * stops the workers, interrupts that writer thread and waits on the lock's condition until
 * produce2() sets finished. dispose() shuts the pool down.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.worker.StreamWorker;
import de.lanteno.media.av.pipeline.worker.StreamWorkerHost;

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

public class MuxerSink extends FfmpegMuxerSink<Void> implements StreamWorkerHost {

  final private Logger log4 = LoggerFactory.getLogger(getClass().getName());

  private ExecutorService writerExecutor = Executors.newCachedThreadPool();
  private List<StreamWorker> workers = new ArrayList<>();

  /**
   * Set by produce2() to its own thread; stopChildren() interrupts it.
   */
  private Thread writerThread;
  private Lock lock = new ReentrantLock();
  private Condition drained = lock.newCondition();
  /**
   * Guarded by lock and set in produce2()'s finally block, so stopChildren() returns at once when
   * writing has already ended.
   */
  private boolean finished;

  @Override
  public void prepare() {
    super.prepare();

    ImmutableList filteredStreams = getFilteredStreams();

    // configure workers
    if (getOptions().isMultithreaded()) {
      workers.addAll(StreamWorker.createWorkers(findUpstream(), this::nextFrame, filteredStreams));
    } else {
      workers.add(new StreamWorker(findUpstream(), this::nextFrame, filteredStreams));
    }

    // debug info
    log4.debug("Stream multithreading is {}", getOptions().isMultithreaded());
    if (getOptions().isMultithreaded()) {
      log4.debug("Configured {} workers", workers.size());
    } else {
      log4.debug("Configured one worker processing {} stream(s)", filteredStreams.size());
    }
  }

  @Override
  public Void produce2() {
    workers.forEach(writerExecutor::submit);

    // determine main thread so we can interrupt it on stop()
    writerThread = Thread.currentThread();
    writerThread.setName("FFMuxerSink Writer");

    try {
      while (true) {

        // we need to fetch buffers from all upstream sources in sequence
        StreamWorker worker = StreamWorker.selectNextWorker(workers);
        if (worker == null) break;

        MediaBuffer frame = worker.takeBuffer();
        try {
          writeFrame((MediaBuffer) frame);
        } catch (ClosedByInterruptException cbiException) {
          // An interrupt from stopChildren() closes an interruptible NIO channel, which shows up
          // here as ClosedByInterruptException and is reported as cancellation.
          throw new CancellationException("Cancelled during FFMuxerSink.writeBuffer()");
        } finally {
          // Each taken buffer is released whether writing it succeeded or threw.
          frame.release();
        }
      }
      writeTrailer();
    } finally {
      log4.debug("WriteWorker terminating");
      workers.forEach(StreamWorker::stop);

      lock.lock();
      // Set and signalled under the lock, so a waiting stopChildren() wakes only after the workers
      // have been stopped.
      finished = true;
      drained.signalAll();
      lock.unlock();
    }

    return null;
  }

  @Override
  public void stopChildren() {
    log4.debug("Stopping muxer threads");

    // tell workers to stop immediately
    workers.forEach(StreamWorker::stop);

    // interrupt muxer to stop generating output in consequence
    Preconditions.checkNotNull(writerThread, "Not yet started!");

    lock.lock();
    if (finished) {
      lock.unlock();
      return;
    }
    writerThread.interrupt();
    drained.awaitUninterruptibly();
    lock.unlock();
  }

  @Override
  public void dispose() {
    log4.debug("Disposing executor and pending buffers");
    super.dispose();
    writerExecutor.shutdownNow();
    workers.forEach(StreamWorker::dispose);
  }

  @Override
  protected MediaBuffer produce() {
    return getInput().nextFrame();
  }
}
