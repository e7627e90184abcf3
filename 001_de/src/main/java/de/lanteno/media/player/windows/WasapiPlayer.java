/*
 * Plays audio taken from a media player's audio queue through a WASAPI output, with a renderer
 * that fills the device buffer. Most control calls run on one COM client thread through
 * runOnClientThread. A separate render-loop thread waits for device buffer events and asks the
 * renderer to fill the buffer. It publishes end of stream, stall state and position in volatile
 * and atomic fields that any thread may read. The renderer's monitor is shared by the loop,
 * prepare and reset, so filling and resetting never overlap. The expected order is: open creates
 * the output and renderer and starts the loop; play and pause start and stop the device; reset
 * empties everything and blocks filling until prepare; stop tears down the output; dispose also
 * shuts down the client executor.
 */
package de.lanteno.media.player.windows;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.Uninterruptibles;

import de.lanteno.base.Disposable;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.player.windows.win32.Avrt;
import de.lanteno.jni.win32.COINIT;
import de.lanteno.jni.win32.ComExecutors;
import de.lanteno.jni.win32.HResultException;
import de.lanteno.jni.win32.Winbase;
import de.lanteno.media.av.pipeline.Resettable;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.time.PlaybackTracker;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.player.MediaPlayer;
import de.lanteno.media.player.PlaybackEvent;
import de.lanteno.media.player.PlayerControl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio player implemented with the Windows Audio Session API.
 */
public class WasapiPlayer implements Disposable, Resettable, PlayerControl {
    private Logger log = LoggerFactory.getLogger(getClass());
    private WasapiAudioOutput client;
    private WasapiRenderer renderer;
    private ExecutorService renderLoopExecutor;
    private ExecutorService clientExecutor;
    /**
     * Set by the constructor's first task, so runOnClientThread can run nested calls such as
     * open's call to stop inline on this thread instead of submitting them to the executor.
     */
    private Thread clientThread;
    private MediaPlayer source;
    private volatile AudioStream format;
    /**
     * Written by the render loop and by prepare with the renderer's result, cleared by stop and
     * reset; setPlayLimit returns at once while it is set.
     */
    private volatile boolean endOfStream;
    /**
     * True when the device position did not move between two filled buffer events; isPaused
     * reports this rather than whether pause was called.
     */
    private volatile boolean stalled;
    /**
     * Set by open (before the render loop starts) and prepare and cleared by reset, under the
     * renderer's lock: the render loop fills only a prepared output, so an event from before a
     * reset neither fills the emptied buffer with audio of the old position nor takes the reset of
     * the device position for play.
     */
    private boolean prepared;
    /**
     * Last event passed to the source, either null or EOM; only changes are reported.
     */
    private volatile PlaybackEvent playbackEvent;
    private ExecutorService timeReporterExecutor;
    /**
     * Last position read from the renderer, INVALID after stop and reset and before the first
     * fill.
     */
    private AtomicReference<TimeValue> position = new AtomicReference<>(TimeValue.INVALID);
    /**
     * Created on the first open and reused afterwards; restarted by open and reset, stopped by
     * stop, at end of media and when the loop fails.
     */
    private ThreadSafeState clock;

    public WasapiPlayer() {
        clientExecutor = ComExecutors.newComThreadExecutor("AudioClient", COINIT.COINIT_MULTITHREADED, COINIT.COINIT_DISABLE_OLE1DDE);
        // getUnchecked waits for this task, so clientThread is set before the constructor returns.
        runOnClientThread(() -> clientThread = Thread.currentThread());
    }

    @Override
    public void stop() {
        // The time reporter and then the render loop are interrupted and awaited for up to five
        // seconds each. This happens before the renderer and output are disposed; a timeout is not
        // treated as an error, and teardown continues.
        runOnClientThread(() -> {
            if (timeReporterExecutor != null) {
                timeReporterExecutor.shutdownNow();
                try {
                    timeReporterExecutor.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Failed to shutdown time change reporter", e);
                }
                timeReporterExecutor = null;
            }
            if (renderLoopExecutor != null) {
                renderLoopExecutor.shutdownNow();
                try {
                    renderLoopExecutor.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Failed to shutdown render loop", e);
                }
                renderLoopExecutor = null;
            }
            if (clock != null) {
                clock.stop();
            }
            renderer = Disposable.disposeAndNull(renderer);
            client = Disposable.disposeAndNull(client);
            // The reset of position, source, event and end-of-stream state leaves the player
            // closed; isOpen then returns false because client is null.
            position.set(TimeValue.INVALID);
            source = null;
            playbackEvent = null;
            endOfStream = false;
        });
    }

    @Override
    public void open(final MediaPlayer source, final AudioStream sourceFormat) {
        runOnClientThread(() -> {
            try {
                // Runs inline on this thread and tears down any previous output and loop, so
                // startRenderLoop's check for an existing loop passes.
                stop();
                this.format = sourceFormat;
                this.source = source;
                clock = clock != null
                        ? clock
                        : new ThreadSafeState(this);
                clock.restart();
                // The output must exist before the renderer, whose constructor reads the output's
                // buffer size and mix format and obtains its render client.
                this.client = new WasapiAudioOutput();
                this.renderer = new WasapiRenderer(client, this.format, this.source);
                // A new output fills from its first event, as before; only a reset waits for
                // prepare (a reopen for another audio track is not followed by one).
                prepared = true;
                startRenderLoop();
            } catch (Exception ex) {
                // Disposing also shuts down the client executor, so after a failed open every
                // later call through runOnClientThread fails its disposed check.
                dispose();
                throw new RuntimeException("Failed to initialize renderer", ex);
            }
        });
    }

    @Override
    public boolean isOpen() {
        // Only true between a successful open and the next stop or dispose.
        return clientExecutor != null && client != null;
    }

    private void startRenderLoop() {
        // stop clears renderLoopExecutor, so this fails only if the loop is started twice without
        // a stop in between.
        Preconditions.checkState(renderLoopExecutor == null, "Render loop has already been started");
        renderLoopExecutor = ComExecutors.newComThreadExecutor("AudioRenderLoop", COINIT.COINIT_MULTITHREADED, COINIT.COINIT_DISABLE_OLE1DDE);
        renderLoopExecutor.submit(() -> {
            // Register the render thread with MMCSS for low latency audio.
            Pointer avrt = null;
            int[] taskIndex = {0};
            IntPointer taskIndexPtr = IntPointer.of(taskIndex);
            try {
                // Use the "Pro Audio" task profile.
                avrt = Avrt.AvSetMmThreadCharacteristics("Pro Audio", taskIndexPtr);
                if (avrt == null) {
                    int error = Winbase.GetLastError();
                    log.warn("Failed to set audio render thread priority. lastError: {}", HResultException.hresultMessage(error));
                }
            } finally {
                STDLib.free(taskIndexPtr);
            }

            // Device position seen at the previous event; used to detect whether playback
            // advanced.
            long previousPosition = 0;
            boolean positionChanged = true;
            try {
                while (true) {
                    // Waiting with a timeout lets the loop see the interrupt from stop's
                    // shutdownNow even when no buffer events arrive.
                    int wait = client.waitForEvent(100);
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    if (wait == Winbase.waitTimeout) {
                        continue;
                    }
                    if (wait != Winbase.waitObject0) {
                        int error = Winbase.GetLastError();
                        log.debug("Failed waiting for audio buffer event: {}, lastError: {}", Integer.toHexString(wait), HResultException.hresultMessage(error));
                        continue;
                    }
                    if (wait == Winbase.waitAbandoned) {
                        throw new IllegalStateException("Wait abandoned");
                    }
                    long newPosition;
                    // reset holds the same lock. An iteration therefore either finishes its fill
                    // before a reset or sees prepared false and only tracks the device position.
                    // As a result, the first prepared event compares against a position read after
                    // the reset.
                    synchronized (renderer) {
                        if (!prepared) {
                            previousPosition = client.getPosition();
                            continue;
                        }
                        endOfStream = renderer.fillBuffer();
                        newPosition = client.getPosition();
                    }
                    // For example, positions 4800 then 4800 mark the output stalled; 4800 then
                    // 9600 clear it.
                    positionChanged = previousPosition != newPosition;
                    previousPosition = newPosition;
                    stalled = !positionChanged;
                    PlaybackEvent newPlaybackEvent = endOfStream ? PlaybackEvent.EOM : null;
                    // Only transitions are reported. After a reset and refill, the change from EOM
                    // back to null is passed to the source as a null event.
                    if (newPlaybackEvent != playbackEvent) {
                        playbackEvent = newPlaybackEvent;
                        if (clock != null && playbackEvent == PlaybackEvent.EOM) {
                            clock.stop();
                        }
                        source.handleEvent(playbackEvent);
                    }
                    // Published outside the lock; readers on other threads get it through
                    // currentPosition.
                    position.set(renderer.getPosition());
                }
            } catch (Throwable t) {
                // Any throwable ends the loop; it is logged and reported to the source as end of media.
                log.error("Render loop failed with exception", t);
                endOfStream = true;
                stalled = true;
                if (clock != null) {
                    clock.stop();
                }
                // Local copy, since stop may clear source from the client thread while this
                // handler runs.
                MediaPlayer currentSource = source;
                if (playbackEvent != PlaybackEvent.EOM && currentSource != null) {
                    playbackEvent = PlaybackEvent.EOM;
                    currentSource.handleEvent(playbackEvent);
                }
            } finally {
                // Reverts the MMCSS registration on the loop's own thread, whether the loop ended
                // by interruption or by failure.
                if (avrt != null) {
                    Avrt.AvRevertMmThreadCharacteristics(avrt);
                }
            }
        });
    }

    @Override
    public void prepare() {
        // Fills the device buffer on the client thread before the device is started, so play
        // begins with audio of the new position. Setting prepared lets the render loop resume
        // filling after a reset.
        runOnClientThread(() -> {
            synchronized (renderer) {
                endOfStream = renderer.fillBuffer();
                prepared = true;
            }
            position.set(renderer.getPosition());
        });
    }

    TimeValue currentPosition() {
        return position.get();
    }

    @Override
    public PlaybackTracker getClock() {
        return clock;
    }

    @Override
    public void play() {
        // Starts the device stream; the render loop keeps the buffer filled once events arrive.
        runOnClientThread(client::start);
    }

    @Override
    public boolean isPaused() {
        return stalled;
    }

    @Override
    public void setPlayLimit(TimeValue time) {
        // No wait at end of stream; a zero or negative time only calls pause.
        if (endOfStream) {
            return;
        }
        pause();
        if (time.ticks > 0) {
            // Conversion to milliseconds may truncate, so a time below one millisecond plays for
            // no measurable time.
            long millis = time.convertTo(TimeBase.MILLISECONDS).ticks;
            // play audio until the wait time has elapsed, then pause again
            play();
            Uninterruptibles.sleepUninterruptibly(millis, TimeUnit.MILLISECONDS);
            pause();
        }
    }

    @Override
    public void setRate(final float rate) {
        Preconditions.checkArgument(rate > 0.0F);
        // The renderer builds a resampler for the new rate; frames already in the device buffer
        // keep the old rate.
        runOnClientThread(() -> renderer.setRate(rate));
    }

    @Override
    public void setVolume(final float volume) {
        Preconditions.checkArgument(volume >= 0.0 && volume <= 1.0, "Illegal volume, choose a value ranging from 0.0 to 1.0");
        runOnClientThread(() -> client.setVolume(volume));
    }

    @Override
    public float getVolume() {
        // The default of 1 is overwritten by the client thread's result before it is returned,
        // because runOnClientThread waits.
        float[] volume = {1F};
        runOnClientThread(() -> volume[0] = client.getVolume());
        return volume[0];
    }

    @Override
    public void setLoopCount(final int channel) {
        // Runs on the calling thread and passes the value to the renderer's setDelay; it has no
        // effect when the stream needed no channel mixer.
        renderer.setDelay(channel);
    }

    @Override
    public int getLoopCount() {
        return renderer.getDelay();
    }

    @Override
    public boolean isEndOfStream() {
        return endOfStream;
    }

    @Override
    public void pause() {
        runOnClientThread(client::stop);
    }

    @Override
    public void dispose() {
        // A second call does nothing, because clientExecutor is cleared; shutdown lets queued
        // tasks finish.
        if (clientExecutor != null) {
            stop();
            clientExecutor.shutdown();
            clientExecutor = null;
        }
    }

    @Override
    public void reset() {
        runOnClientThread(() -> {
            // prepared is cleared first, inside the lock, and then the renderer and the device are
            // reset. The loop therefore cannot fill between the two resets and does not refill
            // until prepare.
            synchronized (renderer) {
                prepared = false;
                renderer.reset();
                client.reset();
            }
            position.set(TimeValue.INVALID);
            if (clock != null) {
                clock.restart();
            }
            endOfStream = false;
        });
    }

    /**
     * Tasks submitted from other threads wait for completion. Their exceptions arrive wrapped by
     * getUnchecked and again in a RuntimeException, while inline runs throw unwrapped.
     */
    private void runOnClientThread(Runnable runnable) {
        Preconditions.checkState(clientExecutor != null, "Audio renderer has been disposed");
        if (Thread.currentThread() == clientThread) {
            runnable.run();
        } else {
            try {
                Futures.getUnchecked(clientExecutor.submit(runnable));
            } catch (Exception ex) {
                throw new RuntimeException("Failed to run task on client thread", ex);
            }
        }
    }
}
