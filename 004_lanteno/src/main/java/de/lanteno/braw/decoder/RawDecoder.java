/*
 * Runs asynchronous braw read jobs for one clip and hands finished frames out through a queue.
 * Callers set thread count, resource format and resolution, then call initialize, which selects a
 * pipeline and device, creates the codec, opens the clip, builds a texture pool for Metal and
 * registers a DecoderCallback. decodeFrame submits jobs with at most maxPendingJobs in flight, and
 * nextFrame polls frameQueue; both share one lock and its conditions. flush waits for every
 * pending job and discards queued frames, and dispose flushes and then releases the codec objects.
 */
package de.lanteno.braw.decoder;

import de.lanteno.apple.frameworks.jni.metal.MTLCommandQueue;
import de.lanteno.apple.frameworks.jni.metal.MTLDevice;
import de.lanteno.apple.frameworks.jni.metal.MTLPixelFormat;
import de.lanteno.base.Disposable;
import de.lanteno.braw.BlackmagicRawAPIDispatch;
import de.lanteno.braw.IBlackmagicRaw;
import de.lanteno.braw.IBlackmagicRawClip;
import de.lanteno.braw.IBlackmagicRawConfiguration;
import de.lanteno.braw.IBlackmagicRawFactory;
import de.lanteno.braw.IBlackmagicRawJob;
import de.lanteno.braw.IBlackmagicRawPipelineDevice;
import de.lanteno.braw.IBlackmagicRawPipelineDeviceIterator;
import de.lanteno.braw.IBlackmagicRawPipelineIterator;
import de.lanteno.braw.IID;
import de.lanteno.braw.IUnknown;
import de.lanteno.braw.InteropType;
import de.lanteno.braw.PipelineResource;
import de.lanteno.braw.PipelineType;
import de.lanteno.braw.ResolutionScale;
import de.lanteno.braw.ResourceFormat;
import de.lanteno.process.Platform;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RawDecoder implements Disposable {

  static Logger log = LoggerFactory.getLogger(RawDecoder.class);

  private File file;
  private final PipelineType preferredPipeline;
  private IBlackmagicRaw blackmagicRaw;
  private IBlackmagicRawConfiguration configuration;
  private IBlackmagicRawClip clip;
  private IBlackmagicRawPipelineIterator pipelineIterator;
  private IBlackmagicRawPipelineDeviceIterator deviceIterator;
  private IBlackmagicRawPipelineDevice pipelineDevice;

  /**
   * Taken from the pipeline device; for Metal its handle is a command queue whose device backs the
   * texture pool.
   */
  PipelineResource commandQueue;

  /**
   * Cap on submitted jobs that have not finished; the Metal texture pool is also sized at twice
   * this value.
   */
  private int maxPendingJobs = 2;
  private int pendingJobs;

  /**
   * Decoded frames waiting for nextFrame, guarded by lock like pendingJobs and disposed.
   */
  Queue<DecodedFrame> frameQueue = new LinkedList<>();

  Lock lock = new ReentrantLock();

  private Condition slotFree = lock.newCondition();
  private Condition allJobsDone = lock.newCondition();

  Condition frameAvailable = lock.newCondition();

  /**
   * Set during flush, so decodeFrame callers woken inside it return without submitting.
   */
  volatile boolean closing;
  boolean disposed;

  TexturePool pool;

  ResolutionScale resolutionScale = ResolutionScale.blackmagicRawResolutionScaleFull;
  ResourceFormat resourceFormat = ResourceFormat.blackmagicRawResourceFormatBGRAU8;

  private int threadCount;

  RawDecoder(File file, PipelineType preferredPipeline) {
    this.file = file;
    this.preferredPipeline = preferredPipeline;
  }

  void initialize() {

    IBlackmagicRawFactory factory = BlackmagicRawAPIDispatch.createFactory();

    pipelineIterator = factory.createPipelineIterator(InteropType.blackmagicRawInteropNone);
    PipelineType pipeline = selectPipeline(pipelineIterator);
    if (pipeline == null) {
      throw new IllegalStateException("No braw pipeline available");
    }
    deviceIterator = factory.createPipelineDeviceIterator(pipeline, InteropType.blackmagicRawInteropNone);
    pipelineDevice = deviceIterator.createDevice();
    commandQueue = pipelineDevice.getPipelineResource();

    blackmagicRaw = factory.createCodec();

    configuration = (IBlackmagicRawConfiguration) blackmagicRaw.queryInterface(IID.IID_IBlackmagicRawConfiguration);
    configuration.setFromDevice(pipelineDevice);

    // Only counts from 1 to the codec's maximum are applied; 0 or a larger value keeps the codec
    // default.
    if (threadCount > 0 && threadCount <= configuration.getMaxThreadCount()) {
      configuration.setThreadCount(threadCount);
    }

    clip = blackmagicRaw.openClip(file.getAbsolutePath());

    // Only Metal gets a texture pool; OpenCL and CPU need none, and any other pipeline aborts
    // initialization after the clip is opened.
    switch (pipeline) {
      case blackmagicRawPipelineMetal:
        pool = createPool(commandQueue, clip, resourceFormat);
        break;
      case blackmagicRawPipelineOpenCL:
      case blackmagicRawPipelineCPU:
        break;
      default:
        throw new IllegalStateException("Unsupported braw pipeline " + pipeline);
    }

    log.debug("Decoding pipeline: {}", pipeline);

    blackmagicRaw.setCallback(new DecoderCallback(this, pipeline));
  }

  // Falls back to the last pipeline reported when none matches.
  private PipelineType selectPipeline(IBlackmagicRawPipelineIterator iterator) {
    PipelineType pipeline;
    do {
      pipeline = iterator.getPipeline();
      if (preferredPipeline != null) {
        // An explicit preference must match exactly; otherwise Metal is taken, or OpenCL unless
        // the platform discourages it.
        if (pipeline == preferredPipeline) {
          break;
        }
      }
      else {
        if (pipeline == PipelineType.blackmagicRawPipelineMetal
                || pipeline == PipelineType.blackmagicRawPipelineOpenCL && !Platform.isOpenClDiscouraged()) {
          break;
        }
      }
    } while (iterator.next() == 0);
    return pipeline;
  }

  private TexturePool createPool(PipelineResource queue, IBlackmagicRawClip clip, ResourceFormat resourceFormat) {
    if (resourceFormat == ResourceFormat.blackmagicRawResourceFormatBGRAU8) {
      MTLPixelFormat pixelFormat = MTLPixelFormat.MTLPixelFormatBGRA8Unorm;
      MTLDevice device = MTLCommandQueue.cast(queue.handle).device();
      return new TexturePool(device, pixelFormat, clip.getWidth(), clip.getHeight(), maxPendingJobs * 2);
    }
    else {
      throw new IllegalArgumentException("Unsupported braw pixel format: " + resourceFormat);
    }
  }

  void setResourceFormat(ResourceFormat resourceFormat) {
    this.resourceFormat = resourceFormat;
  }

  void setResolutionScale(ResolutionScale resolutionScale) {
    this.resolutionScale = resolutionScale;
  }

  void setThreadCount(int threadCount) {
    this.threadCount = threadCount;
  }

  void decodeFrame(long frameIndex) {
    lock.lock();
    IBlackmagicRawJob job = null;
    try {
      // Blocks while maxPendingJobs jobs are in flight; the await releases the lock so that
      // completions can free a slot.
      if (pendingJobs >= maxPendingJobs) {
        slotFree.awaitUninterruptibly();
      }

      // Checked after waking, so no job starts while flush is waiting or after dispose.
      if (closing || disposed) {
        return;
      }

      pendingJobs++;

      job = clip.createJobReadFrame(frameIndex);
      // The user data carries the frame index for the completion side.
      job.setUserData(new JobUserData(frameIndex));

      job.submit();
    } catch (Exception ex) {
      onJobFinished(job);
      if (job != null) {
        job.setUserData(null);
      }
    } finally {
      // Drops this method's job reference whether the job was submitted or failed.
      IUnknown.release(job);
      lock.unlock();
    }
  }

  DecodedFrame nextFrame(boolean block) {
    lock.lock();
    try {
      // Blocks only in drain mode with an empty queue and work still pending; otherwise it returns
      // at once, possibly with null.
      if (block && frameQueue.isEmpty() && pendingJobs > 0) {
        frameAvailable.awaitUninterruptibly();
      }
      return frameQueue.poll();
    } finally {
      lock.unlock();
    }
  }

  private void onJobFinished(IBlackmagicRawJob job) {

    lock.lock();
    try {
      // Keeps the counter from going below zero when no job is counted.
      if (pendingJobs == 0) {
        return;
      }

      pendingJobs--;
      if (job != null) {
        job.setUserData(null);
      }

      // allJobsDone wakes flush once nothing is pending; slotFree wakes every waiting decodeFrame.
      if (pendingJobs <= 0) {
        allJobsDone.signalAll();
      }
      slotFree.signalAll();
    } finally {
      lock.unlock();
    }
  }

  void flush() {
    lock.lock();
    try {
      closing = true;
      if (pendingJobs > 0) {
        // The wait releases the lock so pending jobs can complete.
        allJobsDone.awaitUninterruptibly();
      }
      // Queued frames are disposed before the pool is drained, and closing is reset in finally so
      // decoding can resume afterwards.
      frameQueue.forEach(DecodedFrame::dispose);
      if (pool != null) {
        pool.drain();
      }
      frameQueue.clear();
      blackmagicRaw.flushJobs();
    } finally {
      closing = false;
      lock.unlock();
    }
  }

  @Override
  public void dispose() {
    lock.lock();
    try {
      // The lock is reentrant, so flush can take it again; while flush waits, the condition
      // releases every hold.
      flush();
      IUnknown.release(clip);
      IUnknown.release(configuration);
      IUnknown.release(blackmagicRaw);
      IUnknown.release(pipelineDevice);
      IUnknown.release(deviceIterator);
      IUnknown.release(pipelineIterator);
    } finally {
      // Set even if a release throws, so later decodeFrame calls return early.
      disposed = true;
      lock.unlock();
    }
  }
}
