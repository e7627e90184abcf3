/*
 * Final pipeline element that turns decoded streams into playback. On start it picks the video
 * track and one audio track, feeds each from its own PullWorker on a daemon thread pool, and sends
 * audio to a PlaybackEngine and video to a VideoScheduler. getStreamFormat blocks until the
 * workers have buffered up to their limits, and getDelay, seekTo and setAudioStream all pass
 * through it before resuming. stateListener is registered on the sink and scheduler, while
 * stateListeners holds the listeners MediaPlayer adds. Controls such as seekTo, pause, start and
 * stepForward throw IllegalStateException once the pipeline is stopped.
 */
package de.lanteno.media.player;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.math.DoubleMath;
import com.google.common.util.concurrent.Uninterruptibles;

import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.SyncSource;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.TrackPredicates;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.pipeline.AbstractFilterElement;
import de.lanteno.media.av.pipeline.ElementVisitors;
import de.lanteno.media.av.pipeline.FilterControl;
import de.lanteno.media.av.pipeline.FlowOrder;
import de.lanteno.media.av.pipeline.PipelineException;

import java.math.RoundingMode;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class PlaybackPipeline extends AbstractFilterElement
{
    /**
     * Buffer limit given to the video queue in getStreamFormat.
     */
    private final static int VIDEO_STOP_PRIORITY = 5;
    /**
     * Passed to the video PullWorker when it is created.
     */
    private final static int VIDEO_PRIORITY = 10;
    /**
     * Amount of audio the audio queue must hold before getStreamFormat returns.
     */
    private final static Timestamp2 DRAIN_TIMEOUT = Timestamp2.ofTicksIn(500, TimeBase.MILLISECONDS);
    private final static Timestamp2 STEP_SIZE = Timestamp2.ofTicksIn(1, TimeBase.FRAMES);

    private ExecutorService executor;
    private PullWorker videoQueue;
    private PlaybackController videoRenderer;
    private VideoScheduler videoPipeline;
    private FilterControl container;
    private VideoTrack videoStream;

    private AudioTrack audioStream;
    /**
     * Track chosen before start; onStart uses it to pick which audio track is played.
     */
    private AudioTrack pendingAudioStream;
    /**
     * Counts the queues that must reach their limit, including video; with one audio track and
     * video it is 2, and getStreamFormat sizes its latch with it.
     */
    private int audioStreamCount;
    private PullWorker audioQueue;
    private PlaybackEngine audioSink;

    /**
     * Set at the end of onStart; before that, setAudioStream only records the choice.
     */
    private boolean started;

    ListenerList<PlaybackState> stateListeners = new ListenerList<>();
    private ChangeListener2<PlaybackState> stateListener = new StateListener(this);

    public PlaybackPipeline()
    {
        // Daemon threads, so the worker loops do not keep the JVM alive.
        executor = Executors.newCachedThreadPool(runnable ->
        {
            Thread t = new Thread(runnable);
            t.setDaemon(true);

            return t;
        });
    }

    /**
     * Needs at least one selected stream and either video or audio. Audio streams are removed from
     * the container and then inserted again one by one until the pending track is found, or the
     * first one when nothing is pending; only that track gets a queue and the sink. A pending
     * choice that matches nothing fails the check below.
     */
    @Override
    protected void onStart()
    {
        ImmutableList<MediaTrack> streams = selectedElements();
        Preconditions.checkArgument(streams.size() >= 1);

        container = (FilterControl) findAll(Predicates.instanceOf(FilterControl.class)).get(0);
        Preconditions.checkNotNull(container, "No container source found");

        videoStream = (VideoTrack) Iterables.tryFind(streams, TrackPredicates.isVideo()).orNull();

        Iterable audioStreams = streams.stream()
                .filter(TrackPredicates.isAudio()::apply)
                .collect(Collectors.toList());

        Preconditions.checkArgument(videoStream != null || !Iterables.isEmpty(audioStreams));

        audioStreamCount = 0;

        container.selectStreams(TrackPredicates.isAudio())
                .stream()
                .filter(mediaTrack -> mediaTrack.getMediaType() == MediaType.AUDIO)
                .forEach(track -> container.removeStream(track));

        for (AudioTrack audioTrack : (Iterable<AudioTrack>) audioStreams)
        {
            AudioTrack resampledStream = getPipeline().insertStream(audioTrack, container);

            if (resampledStream.equals(pendingAudioStream) || pendingAudioStream == null)
            {
                container.getQueue(resampledStream);

                this.audioStream = audioTrack;

                startAudio();
                ++audioStreamCount;

                break;
            }
        }

        Preconditions.checkState(audioStream != null || pendingAudioStream == null, "No match found for selected audio stream");

        if (videoStream != null)
        {
            audioStreamCount++;
            startVideo();
        }

        this.started = true;
    }

    /**
     * The sink is prepared only when one was set; its buffer source blocks on audioQueue.take, and
     * an interrupt becomes a RuntimeException.
     */
    private void startAudio()
    {
        if (audioSink != null)
        {
            BufferSource bufferSource = () ->
            {
                try
                {
                    return audioQueue.take();
                }
                catch (InterruptedException e)
                {
                    throw new RuntimeException(e);
                }
            };

            audioSink.prepare(bufferSource, audioStream);
            audioSink.addStateListener(stateListener);
        }

        audioQueue = new PullWorker(this, audioStream, STEP_SIZE);
        executor.execute(audioQueue);
    }

    /**
     * The scheduler is created here but runs only when getDelay hands it to the executor.
     */
    private void startVideo()
    {
        videoQueue = new PullWorker(this, videoStream, VIDEO_PRIORITY);
        videoPipeline = new VideoScheduler(this);
        videoPipeline.addStateListener(stateListener);

        if (videoRenderer != null)
        {
            videoRenderer.setVideoStream(videoStream);
        }

        executor.execute(videoQueue);
    }

    /**
     * Each queue gets a limit and the shared latch, then the call waits, ignoring interrupts,
     * until the latch reaches zero; with a count of 0 it returns at once.
     */
    void getStreamFormat()
    {
        checkNotFailed();

        CountDownLatch latch = new CountDownLatch(audioStreamCount);

        if (hasVideo())
        {
            videoQueue.setBufferLimit(VIDEO_STOP_PRIORITY, latch);
        }

        if (hasAudio())
        {
            audioQueue.setDurationLimit(DRAIN_TIMEOUT, latch);
        }

        Uninterruptibles.awaitUninterruptibly(latch);
    }

    /**
     * Primes the queues, then resumes them with the audio sink paused and starts the video
     * scheduler thread, so nothing plays until start.
     */
    public void getDelay()
    {
        checkNotFailed();
        getStreamFormat();

        if (hasAudio())
        {
            audioQueue.resume();
            audioSink.pause();
        }

        if (hasVideo())
        {
            videoQueue.resume();
            executor.execute(videoPipeline);
        }
    }

    @Override
    protected void onStop()
    {
        if (hasVideo())
        {
            videoPipeline.dispose();
            videoQueue.dispose();
        }

        if (hasAudio())
        {
            audioSink.removeStateListener(stateListener);
            audioQueue.dispose();
        }

        executor.shutdown();
    }

    /**
     * Records beforehand whether playback was paused. It flushes video and audio (a
     * PipelineException on flush silently ends the seek), restarts every element first to last,
     * and makes the container seek on the timing track. After refilling, audio is released only if
     * it was playing, and paused video steps one frame so the target frame shows.
     */
    public void seekTo(Timestamp2 time)
    {
        checkNotFailed();

        boolean isBusy = isBusy();

        if (hasVideo())
        {
            try
            {
                videoQueue.flush();
            }
            catch (PipelineException e)
            {
                return;
            }

            videoPipeline.flushFrames();
        }

        if (hasAudio())
        {
            audioSink.flush();
            audioSink.clear();

            try
            {
                audioQueue.flush();
            }
            catch (PipelineException e)
            {
                return;
            }
        }

        getPipeline()
                .traverse(ElementVisitors.startVisitor(), FlowOrder.FIRST_TO_LAST);

        MediaTrack stream = videoStream != null ? videoStream : audioStream;
        container.applyAction(time, stream);

        getStreamFormat();

        if (hasAudio())
        {
            audioQueue.resume();
            audioSink.pause();

            if (!isBusy)
            {
                audioSink.release();
            }
        }

        if (hasVideo())
        {
            videoQueue.resume();

            if (isBusy)
            {
                stepForward();
            }
        }
    }

    public void pause()
    {
        checkNotFailed();

        if (hasAudio())
        {
            audioSink.pause();
        }

        if (hasVideo())
        {
            videoPipeline.pause();
        }
    }

    /**
     * Video uses it as the scheduler's end position, and audio-only playback passes it to the
     * sink; MediaPlayer passes null to clear it.
     */
    public void setOffset(Timestamp2 offset)
    {
        if (hasVideo())
        {
            videoPipeline.setEndPosition(offset);
        }
        else
        {
            audioSink.seekTo(offset);
        }
    }

    /**
     * True when paused: the video scheduler decides with video, and the audio sink otherwise.
     */
    public boolean isBusy()
    {
        checkNotFailed();

        if(hasVideo())
        {
            return videoPipeline.isPaused();
        }

        return !audioSink.isPlaying();
    }

    /**
     * With both tracks, the end is reached only when video and audio have both finished.
     */
    public synchronized boolean isEndOfStream()
    {
        if (!hasAudio())
        {
            return videoPipeline.isEndOfStream();
        }
        else if(!hasVideo())
        {
            return audioSink.isFinished();
        }
        else
        {
            return videoPipeline.isEndOfStream() &&
                    audioSink.isFinished();
        }
    }

    public void start()
    {
        checkNotFailed();

        if (hasVideo())
        {
            videoPipeline.resume();
        }

        if (hasAudio())
        {
            audioSink.release();
        }
    }

    /**
     * The default step is 100 ms; with video, one frame is shown and the step becomes one frame at
     * the track's rate. Audio is limited to the current position plus the step, read from the
     * video clock or else the sink's clock, so audio-only at 2.0 s stops at 2.1 s.
     */
    public void stepForward()
    {
        checkNotFailed();

        Timestamp2 stepSize = Timestamp2.ofTicksIn(100, TimeBase.MILLISECONDS);

        if (hasVideo())
        {
            videoPipeline.stepFrame();
            stepSize = Timestamp2.ofTicksAtFrameRate(DoubleMath.roundToLong(1.0, RoundingMode.HALF_UP),
                    videoPipeline.getVideoStream().getChromaLocation());
        }

        if (hasAudio())
        {
            Timestamp2 curPos = hasVideo() ?
                    videoPipeline.getFrameSource().getTime() : null;

            if (curPos == null)
            {
                curPos = audioSink.getMasterClock().getTime();
            }

            Timestamp2 nextPos = curPos.plus(stepSize);

            audioSink.setPtsLimit(nextPos);
        }
    }

    public void addStateListener(ChangeListener2<PlaybackState> listener)
    {
        stateListeners.addListener(listener);
    }

    public void removeListener(ChangeListener2<?> listener)
    {
        stateListeners.removeListener(listener);
    }

    final PullWorker getVideoQueue()
    {
        return videoQueue;
    }

    public final PullWorker getAudioQueue()
    {
        return audioQueue;
    }

    SyncSource getAudioClock()
    {
        return audioSink.getMasterClock();
    }

    SyncSource getVideoClock()
    {
        return videoPipeline.getFrameSource();
    }

    public VideoScheduler getVideoPipeline()
    {
        return videoPipeline;
    }

    public PlaybackController getVideoRenderer()
    {
        return videoRenderer;
    }

    final PlaybackEngine getAudioSink()
    {
        return audioSink;
    }

    public void setAudioSink(PlaybackEngine audioSink)
    {
        this.audioSink = audioSink;
    }

    public final void setVideoRenderer(PlaybackController renderer)
    {
        Preconditions.checkState(videoRenderer == null, "Video renderer already set.");
        this.videoRenderer = renderer;
    }

    public VideoTrack getVideoStream()
    {
        return videoStream;
    }

    public AudioTrack getAudioStream()
    {
        return audioStream;
    }

    public boolean hasVideo()
    {
        return videoStream != null;
    }

    public boolean hasAudio()
    {
        return audioStream != null;
    }

    /**
     * Before start it only stores the choice. Afterwards it pauses video, flushes audio and notes
     * the position, keeps a queue for the matching resampled track and removes the others from the
     * container, reconfigures the queue and sink, then seeks back to the position and starts,
     * which resumes playback even if it was paused.
     */
    public void setAudioStream(AudioTrack audioTrack)
    {
        if(!started)
        {
            pendingAudioStream = audioTrack;
            return;
        }
        else
        {
            pendingAudioStream = null;
        }

        if (hasVideo())
        {
            videoPipeline.pause();
        }

        audioSink.flush();
        audioSink.clear();
        audioQueue.flush();

        Timestamp2 position = hasVideo() ? getVideoClock().getTime() : getAudioClock().getTime();

        for (AudioTrack audioStream : findStreams(TrackPredicates.isAudio()))
        {
            AudioTrack resampledStream = getPipeline().insertStream(audioStream, container);

            if (resampledStream.equals(audioTrack))
            {
                container.getQueue(resampledStream);
                this.audioStream = audioStream;
            }
            else
            {
                if (container.hasStream(resampledStream))
                {
                    container.removeStream(resampledStream);
                    container.removeStreamEntry(resampledStream);
                }
            }
        }

        BufferSource bufferSource = () ->
        {
            try
            {
                return audioQueue.take();
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        };

        audioQueue.setStreamByDuration(audioStream, STEP_SIZE);

        audioSink.start();
        audioSink.prepare(bufferSource, audioStream);

        seekTo(position);
        start();
    }

    /**
     * Uses the pipeline's stopped flag as the failure signal.
     */
    private void checkNotFailed()
    {
        if(getPipeline().isStopped())
        {
            throw new IllegalStateException("Pipeline has failed!");
        }
    }
}
