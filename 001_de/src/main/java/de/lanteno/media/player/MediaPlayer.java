/*
 * Drives playback of an optional video stream and one selected audio stream pulled from a pipeline
 * container. linkSelectors picks the streams, starts a pull worker per stream on a daemon thread
 * pool, and counts the streams that renderAndWait must wait for. Control calls combine the
 * workers, the VideoScheduler thread and the audio output. resume prerolls and starts the
 * scheduler, start and refresh restart output, and flush and setPosition clear and reposition.
 * End-of-media and end-of-range events from the scheduler are forwarded to the owner. Most
 * operations first check that the pipeline has not finished.
 */
package de.lanteno.media.player;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Uninterruptibles;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.AbstractSinkElement;
import de.lanteno.media.av.pipeline.PipelineElementException;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.TraversalOrder;
import de.lanteno.media.av.pipeline.Visitors;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.PlaybackTracker;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlayer extends AbstractSinkElement {

    private static final Logger logger = LoggerFactory.getLogger(MediaPlayer.class);

    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------

    private final AbstractMediaPlayer owner;

    static final int QUEUE_CAPACITY = 5;
    /**
     * Buffer count given to the video pull worker.
     */
    private static final int FRAME_BUFFER_SIZE = 10;

    /**
     * Time tolerance given to the audio worker's seek in renderAndWait.
     */
    private static final TimeValue SYNC_TOLERANCE = TimeValue.of(500, TimeBase.MILLISECONDS);
    /**
     * Passed to the audio pull worker and again to setStreamDuration when the audio stream
     * changes.
     */
    private static final TimeValue MIN_SYNC_WINDOW = TimeValue.of(1, TimeBase.SECONDS);

    private ExecutorService executor;

    // Video

    private PullWorker videoTask;
    private StreamSink videoRenderer;
    private VideoScheduler videoScheduler;
    private PipelineNode container;

    private VideoStream videoStream;

    // Audio

    private AudioStream audioStream;
    private AudioStream pendingAudioStream;
    /**
     * Number of streams renderAndWait waits for: video if present, plus audio only when its output
     * opened.
     */
    private int activeStreamCount;
    private PullWorker audioTask;
    private PlayerControl audioOutput;

    /**
     * Playback rate stored by setRate and read through getVolume, starting at 1.0. It is volatile
     * so that reads on other threads see the latest write.
     */
    private volatile float volume = 1.0f;

    // State
    private AtomicReference<TimeValue> pendingSeek = new AtomicReference<>();
    /**
     * Set at the end of linkSelectors; until then selectAudioStream only records the requested
     * stream.
     */
    private boolean prepared;

    // ---------------------------------------------------------------------------------------------
    // Construction & Initialization
    // ---------------------------------------------------------------------------------------------

    MediaPlayer(AbstractMediaPlayer owner) {
        this.owner = owner;
        // Daemon threads, so the worker and scheduler threads do not keep the JVM alive.
        executor = Executors.newCachedThreadPool((runnable) -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }

    AbstractMediaPlayer getDescriptor() {
        return owner;
    }

    /**
     * Used only by previousElement and unlockPlayer, which callers pair to lock and unlock it;
     * being reentrant, one thread may take it repeatedly.
     */
    private Lock lock = new ReentrantLock();

    void previousElement() {
        lock.lock();
    }

    void unlockPlayer() {
        lock.unlock();
    }

    // ---------------------------------------------------------------------------------------------
    // Operations
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void linkSelectors() {
        // At least one stream must pass the filter, and at least one of them must be video or
        // audio.
        final ImmutableList<Stream2> list = this.filteredStreams();
        Preconditions.checkArgument(list.size() >= 1);

        // The first PipelineNode element is the container that streams are connected to and
        // removed from.
        container = (PipelineNode) findElements(Predicates.instanceOf(PipelineNode.class)).get(0);
        Preconditions.checkNotNull(container, "No container source found");

        videoStream = (VideoStream) Iterables.tryFind(list, StreamPredicates.videoStreams()).orNull();

        Iterable audioStreams = (Iterable) list.stream()
                .filter(StreamPredicates.audioType()::apply)
                .collect(Collectors.toList());

        Preconditions.checkArgument(videoStream != null || !Iterables.isEmpty(audioStreams));

        // Recounted from zero because the streams are set up afresh here.
        this.activeStreamCount = 0;

        // Deselect all audio streams of the container

        container.filterStreams(StreamPredicates.audioType())
                .stream()
                .filter((stream) -> stream.getMediaType() == MediaType.AUDIO)
                .forEach(container::removeStream2);

        // Only one audio stream is started: the one matching pendingAudioStream, or the first one
        // when none is pending.
        for (AudioStream stream : (Iterable<AudioStream>) audioStreams) {
            AudioStream selectedStream = getPipeline().connect(stream, container);
            if (selectedStream.equals(pendingAudioStream) || pendingAudioStream == null) {
                container.queueFor(selectedStream);

                audioStream = stream;
                if (this.startAudio()) {
                    activeStreamCount++;
                }

                break;
            }
        }

        // Fails when a stream was requested through selectAudioStream before preparation and none
        // matched it.
        Preconditions.checkState(audioStream != null || pendingAudioStream == null, "No match found for selected audio stream");

        // Video always counts toward the latch, since its worker is always started.
        if (videoStream != null) {
            this.activeStreamCount++;

            this.startVideo();
        }

        prepared = true;
    }

    // ---------------------------------------------------------------------------------------------
    // Operations
    // ---------------------------------------------------------------------------------------------

    private boolean startAudio() {
        // With no output the worker still runs, but the stream is not counted.
        if (audioOutput != null) {
            try {
                audioOutput.open(this, audioStream);
            } catch (Exception e) {
                logger.error("Failed to initialize audio device", e);
                // Clearing the output makes hasAudio false, so later control calls skip audio.
                audioOutput = null;
                return false;
            }
        }

        audioTask = new PullWorker(this, audioStream, MIN_SYNC_WINDOW);
        executor.execute(audioTask);

        // Counted only with an output, as renderAndWait waits for the audio worker only then.
        return hasAudio();
    }

    private void startVideo() {
        // The scheduler is only created here; resume submits it to the executor.
        videoTask = new PullWorker(this, videoStream, FRAME_BUFFER_SIZE);
        videoScheduler = new VideoScheduler(this);
        executor.execute(videoTask);
    }

    /**
     * Asks the video worker to fill the given number of buffers and the audio worker to seek
     * within SYNC_TOLERANCE. It then blocks until each counted stream has counted the latch down;
     * with video and an open audio output the latch starts at 2.
     */
    void renderAndWait(int buffers) {
        checkNotFailed();

        CountDownLatch latch = new CountDownLatch(activeStreamCount);

        if (hasVideo()) {
            videoTask.seekToBuffers(buffers, latch);
        }

        if (hasAudio()) {
            audioTask.seekToTime(SYNC_TOLERANCE, latch);
        }

        Uninterruptibles.awaitUninterruptibly(latch);
    }

    /**
     * Flushes the pull workers and resumes them.
     */
    void flushTasks() {
        if (this.hasVideo()) {
            this.videoTask.flush();
            this.videoTask.resume();
        }

        if (this.hasAudio()) {
            this.audioTask.flush();
            this.audioTask.resume();
        }
    }

    /**
     * Prerolls one video buffer and prepares audio, then starts the scheduler thread, which parks
     * idle until start or refresh resumes it.
     */
    void resume() {
        checkNotFailed();

        this.renderAndWait(1);

        if (this.hasAudio()) {
            this.audioOutput.prepare();
        }

        if (this.hasVideo()) {
            executor.execute(videoScheduler);
        }
    }

    @Override
    protected void stop() {
        // Disposes the scheduler, then the video worker, then the audio worker, setting each field
        // to null. Executor shutdown lets running tasks finish but does not wait for them.
        this.videoScheduler = Disposable.disposeAndNull(this.videoScheduler);
        this.videoTask = Disposable.disposeAndNull(this.videoTask);
        this.audioTask = Disposable.disposeAndNull(this.audioTask);

        if (executor != null) {
            executor.shutdown();
        }
    }

    void flush() {
        checkNotFailed();

        // A failing video flush ends the whole flush and leaves audio untouched.
        if (this.hasVideo()) {
            try {
                this.videoTask.flush();
            } catch (PipelineElementException e) {
                return;
            }

            // The scheduler is parked first, so its flush runs while it is idle and not in the
            // middle of a frame.
            this.videoScheduler.awaitIdle();

            this.videoScheduler.reset();
        }

        if (this.hasAudio()) {
            // The output is paused and reset before its worker is flushed; a failure of that flush
            // is ignored.
            this.audioOutput.pause();
            this.audioOutput.reset();
            try {
                this.audioTask.flush();
            } catch (PipelineElementException e) {
                // ignored
            }
        }
    }

    void setPosition(TimeValue position) {
        // Re-initialises every pipeline element, first to last, before the container seeks.
        this.getPipeline().apply(Visitors.initVisitor(), TraversalOrder.FIRST_TO_LAST);

        container.seek(position);
    }

    void refresh() {
        // Captured before resuming: playback restarts only if it was not halted before this call.
        boolean busy = this.isBusy();

        if (this.hasAudio()) {
            this.audioTask.resume();

            this.audioOutput.prepare();

            if (this.hasVideo()) {
                // Limits audio playback to one video frame period, 1 over the frame rate.
                this.audioOutput.setPlayLimit(TimeValue.ofRate(1, this.videoStream.getFrameRate()));
            }

            if (!busy) {
                this.audioOutput.play();
            }
        }

        if (this.hasVideo()) {
            this.videoTask.resume();

            // Shows exactly one frame and returns with the scheduler idle again, so the picture
            // updates even while halted.
            this.videoScheduler.holdAndWait();

            if (!busy) {
                this.videoScheduler.requestResume();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Control
    // ---------------------------------------------------------------------------------------------

    public void pause() {
        checkNotFailed();

        // (Pause the output device)
        if (this.hasAudio()) {
            this.audioOutput.pause();
        }

        if (this.hasVideo()) {
            this.videoScheduler.awaitIdle();
        }
    }

    public void setPendingSeek(TimeValue time) {
        this.pendingSeek.set(time);
    }

    public TimeValue getPendingSeek() {
        return this.pendingSeek.get();
    }

    /**
     * Returns true while playback is halted. With video this is whether the scheduler is idle;
     * without video it is whether the audio output is paused.
     */
    public boolean isBusy() {
        checkNotFailed();

        if (this.hasVideo()) {
            return this.videoScheduler.isIdle();
        }

        return audioOutput.isPaused();
    }

    /**
     * With both streams present, the end of media needs both the scheduler and the audio output at
     * end of stream.
     */
    synchronized boolean isFinished() {
        if (!this.hasAudio()) {
            return this.videoScheduler.isEndOfStream();
        } else if (!this.hasVideo()) {
            return this.audioOutput.isEndOfStream();
        } else {
            return videoScheduler.isEndOfStream() && audioOutput.isEndOfStream();
        }
    }

    void start() {
        checkNotFailed();

        if (this.hasVideo()) {
            this.videoTask.resume();
            this.videoScheduler.requestResume();
        }

        if (this.hasAudio()) {
            this.audioTask.resume();
            this.audioOutput.play();
        }
    }

    public final void handleEvent(PlaybackEvent event) {
        if (event == PlaybackEvent.EOR) {
            // EOM is passed on only when isFinished holds, so video reaching its end while audio
            // still plays does not end playback.
            owner.handleRangeEnd();
        } else if (event == PlaybackEvent.EOM) {
            if (isFinished()) {
                owner.handleEndOfStream();
            }
        }
    }

    final void setRate(float volume) {
        // Negative values are ignored. There is no upper bound. The sync controller reads the
        // rate through getVolume.
        if (volume < 0) {
            return;
        }

        this.volume = volume;

        if (this.hasAudio()) {
            this.audioOutput.setRate(volume);
        }
    }

    float getVolume() {
        return volume;
    }

    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------

    final PullWorker getVideoTask() {
        return videoTask;
    }

    public final PullWorker getAudioTask() {
        return audioTask;
    }

    PlaybackTracker getAudioClock() {
        return audioOutput.getClock();
    }

    PlaybackTracker getVideoClock() {
        return videoScheduler.getClock();
    }

    StreamSink getVideoRenderer() {
        return videoRenderer;
    }

    final PlayerControl getAudioOutput() {
        return audioOutput;
    }

    void setAudioOutput(PlayerControl audioOutput) {
        this.audioOutput = audioOutput;
    }

    final void setVideoRenderer(StreamSink videoRenderer) {
        // The renderer can be set only once.
        Preconditions.checkState(this.videoRenderer == null, "Video renderer already set.");
        this.videoRenderer = videoRenderer;
    }

    VideoStream getVideoStream() {
        return videoStream;
    }

    AudioStream getAudioStream() {
        return audioStream;
    }

    boolean hasVideo() {
        return videoStream != null;
    }

    boolean hasAudio() {
        // Audio counts only with both a stream and an available output; a failed open in
        // startAudio clears the output.
        return audioStream != null && PlayerControl.isAvailable(this.audioOutput);
    }

    void selectAudioStream(AudioStream newStream) {
        // Before linkSelectors has run, the choice is stored and applied there.
        if (!prepared) {
            pendingAudioStream = newStream;
            return;
        }
        pendingAudioStream = null;

        // Every audio stream is reconnected. The match is queued and becomes current, and the
        // others still in the container are removed from it. With no match, the current stream
        // stays.
        for (AudioStream stream : (Iterable<AudioStream>) (Iterable<?>) filterStreams(StreamPredicates.audioType())) {
            AudioStream selectedStream = getPipeline().connect(stream, container);

            if (selectedStream.equals(newStream)) {
                container.queueFor(selectedStream);
                audioStream = stream;
            } else if (container.containsStream(selectedStream)) {
                container.removeStream2(selectedStream);
                container.removeStream(selectedStream);
            }
        }

        // The worker and the output are pointed at the resulting stream; the output is stopped
        // before it is reopened.
        audioTask.setStreamDuration(audioStream, MIN_SYNC_WINDOW);

        audioOutput.stop();
        audioOutput.open(this, audioStream);
    }

    private void checkNotFailed() {
        // A finished pipeline counts as failed for every control call that checks here.
        if (getPipeline().isFinished()) {
            throw new IllegalStateException("Pipeline has failed!");
        }
    }
}
