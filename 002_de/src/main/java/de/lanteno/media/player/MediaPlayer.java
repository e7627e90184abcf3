/*
 * Runs playback of one media source through a state machine (UNINITIALIZED, INITIALIZED, READY,
 * PLAYING, DISPOSED), and each state-dependent operation first checks the current state and throws
 * IllegalStateException otherwise. setSource opens a Demuxer and reads its tracks, prepare builds
 * a Pipeline that ends in a PlaybackPipeline and primes it, and play, pause, playRange and
 * getPosition then delegate to that PlaybackPipeline. Seeks and steps do not run on the caller's
 * thread: seek and step store pendingSeek or pendingSteps under lock and signal condition, and a
 * SeekWorker on the single-thread executor consumes them. The change to PLAYING, and back to
 * READY, comes from a PlaybackListener on the renderer, which also handles repeats.
 */
package de.lanteno.media.player;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.Disposable;
import de.lanteno.ffmpeg.encoder.Demuxer;
import de.lanteno.ffmpeg.encoder.SwrResampler;
import de.lanteno.ffmpeg.factory.MediaFactory;
import de.lanteno.content.IoSource;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.common.TimeRange;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.TrackPredicates;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.SkipElement;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlayer implements Disposable
{
    /**
     * Sentinel value for repeatCount that PlaybackListener never decrements, so playback keeps
     * repeating.
     */
    public static long INFINITE_REPEAT = Long.MAX_VALUE;

    /**
     * Package-visible so that PlaybackListener and SeekWorker log through the player's logger.
     */
    Logger logger = LoggerFactory.getLogger(getClass());

    private PlayerState state = PlayerState.UNINITIALIZED;
    private ListenerList<PlayerState> stateListeners = new ListenerList<>();
    private ListenerList<Timestamp2> seekListeners = new ListenerList<>();

    private ListenerList<Long> repeatCountListeners = new ListenerList<>();
    /**
     * Remaining repeats; PlaybackListener decrements it on every renderer state other than RUNNING
     * or PAUSED, unless it equals INFINITE_REPEAT.
     */
    long repeatCount;

    private ListenerList<Float> rateListeners = new ListenerList<>();
    /**
     * Range set by playRange and cleared by clearPendingSeek, guarded by lock; PlaybackListener
     * replays it when repeats remain.
     */
    TimeRange currentRange;

    protected IoSource source;

    /**
     * A new Demuxer is created by initStreams on each setSource and reset, and buildPipeline makes
     * it the first pipeline element.
     */
    private Demuxer ffmpegSession;

    private VideoTrack videoStream;
    private ImmutableList<AudioTrack> audioStreams = ImmutableList.of();
    /**
     * Audio track chosen through setAudioStream; buildPipeline passes it to a new renderer, and
     * setSource clears it because it belongs to the previous source.
     */
    private AudioTrack selectedAudioStream;

    private PlaybackController videoRenderer;
    private PlaybackEngine audioRenderer;
    private Pipeline pipeline;
    /**
     * Null until prepare, and null again after reset.
     */
    protected PlaybackPipeline renderer;

    private float rate = 1.0f;
    private float volume = 1.0f;

    /**
     * Runs the SeekWorker for the player's whole life; dispose interrupts it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Guards pendingSteps, pendingSeek and currentRange; condition wakes the SeekWorker when a
     * seek or step is queued.
     */
    Lock lock = new ReentrantLock();
    Condition condition = lock.newCondition();

    /**
     * Net number of requested frame steps, positive for forward and negative for backward; the
     * SeekWorker subtracts the amount it has handled.
     */
    int pendingSteps;
    /**
     * Latest requested seek target, already shifted by the track duration; a newer seek replaces
     * one the worker has not yet taken.
     */
    Timestamp2 pendingSeek;

    private Runnable seekWorker = new SeekWorker(this);

    /**
     * The worker starts at once and sleeps on condition until the first seek or step is queued.
     */
    public MediaPlayer()
    {
        executor.execute(seekWorker);
    }

    /**
     * Only a tearing-down state is excluded: from READY or PLAYING, reset disposes the pipeline
     * and reads the new source's tracks, leaving INITIALIZED; from UNINITIALIZED or INITIALIZED
     * the tracks are read directly.
     */
    public void setSource(IoSource source)
    {
        checkState(PlayerState.UNINITIALIZED, PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);

        this.source = source;
        selectedAudioStream = null;

        if(isState(PlayerState.READY) ||
                isState(PlayerState.PLAYING))
        {
            reset();
        }
        else
        {
            initStreams();
            setState(PlayerState.INITIALIZED);
        }

        onSourceSet();
    }

    /**
     * Hook for subclasses, called after every setSource once the new tracks are known.
     */
    protected void onSourceSet()
    {

    }

    /**
     * Opens a new Demuxer on source and limits its selection to all audio tracks plus the primary
     * video track, then caches the video track (null when there is none) and the audio track list.
     * audioStreams is only replaced when the container has an audio track, so reset empties it
     * beforehand.
     */
    private void initStreams()
    {
        ffmpegSession = new Demuxer();
        ffmpegSession.getInput().setSource(source);

        Predicate<MediaTrack> mainVideoStream =  TrackPredicates.isPrimaryVideo(ffmpegSession.getStreamFormat());

        Predicate<MediaTrack> primaryVideo = Predicates.or(TrackPredicates.isAudio(), mainVideoStream);
        ffmpegSession.getStreamFilter().selectStreams(primaryVideo);

        MediaContainer container = ffmpegSession.getStreamFormat();

         videoStream = container.getVideoTrack();

        if(container.getAudioTrack() != null)
        {
            audioStreams = ImmutableList.copyOf(container.getAudioTracks());
        }
    }

    /**
     * Assembles the element chain in flow order: demuxer, an audio decoder from MediaFactory, an
     * AppleVideoDecoder (only when there is video), a SkipElement, one SwrResampler per audio
     * track, and the renderer last. Position listeners registered before this point are then
     * attached to whichever clock drives getPosition.
     */
    private void buildPipeline()
    {
        PipelineBuilder builder = new PipelineBuilder();

        builder.addElement(ffmpegSession);

        builder.addFactory(element ->
        {
            MediaFactory factory = new MediaFactory();

            return factory.createElement(MediaType.AUDIO);

        }).getStreamFilter().selectStreams(TrackPredicates.isAudio());

        if(videoStream != null)
        {
            builder.addElement(new AppleVideoDecoder()).getStreamFilter().selectStreams(TrackPredicates.isVideo());
        }

        SkipElement skip= new SkipElement();
        skip.getStreamFormat().setValue(true);
        builder.addElement(skip);

        for(AudioTrack stream : audioStreams)
        {
            // Each resampler is tied to one track by its index and converts to the sample format
            // that matches that track's channel layout.
            builder.addFactory(factory ->
            {
                SwrResampler resampler = new SwrResampler();

                SampleFormat format = SampleFormat.forLayout(((AudioTrack) factory).getChannelLayout());

                resampler.getOptions().setSampleFormat(format);

                return resampler;
            }).getStreamFilter().selectStreams(TrackPredicates.hasIndex(stream.getIndex()));
        }

        renderer = new PlaybackPipeline();

        // An earlier selection must belong to this source's tracks, otherwise
        // IllegalArgumentException is thrown before the renderer is added.
        if(selectedAudioStream != null)
        {
            Preconditions.checkArgument(audioStreams.contains(selectedAudioStream), "Unknown audio stream: %s", selectedAudioStream);
            renderer.setAudioStream(selectedAudioStream);
        }

        renderer.setVideoRenderer(getVideoRenderer());
        renderer.setAudioSink(getAudioRenderer());
        builder.addElement(renderer);

        pipeline = builder.build();

        // Position listeners follow the video frame scheduler when there is video, and the audio
        // renderer otherwise.
        if(videoStream != null)
        {
            VideoScheduler handler = renderer.getVideoPipeline();

            for (ChangeListener2<Timestamp2> listener : seekListeners)
            {
                handler.addFrameListener(listener);
            }
        }
        else
        {
            for (ChangeListener2<Timestamp2> listener : seekListeners)
            {
                getAudioRenderer().addPositionListener(listener);
            }
        }

        // Maps renderer states to player states and handles repeats at end of media.
        renderer.addStateListener(new PlaybackListener(this));
    }

    /**
     * Must be called after setSource. After building, the stored volume is applied to audio, and
     * getDelay blocks until the stream queues are filled, then resumes them with audio paused, so
     * the player is READY but not running.
     */
    public void prepare()
    {
        checkState(PlayerState.INITIALIZED);

        buildPipeline();

        if(audioRenderer != null && renderer.hasAudio())
        {
            audioRenderer.setVolume(volume);
        }

        renderer.getDelay();

        setState(PlayerState.READY);
    }

    public void setVideoStream(VideoTrack stream)
    {
        throw new UnsupportedOperationException("Not yet implemented!");
    }

    public VideoTrack getVideoStream()
    {
        return videoStream;
    }

    public boolean hasVideo()
    {
        return videoStream != null;
    }

    /**
     * The track must be one of the demuxer's audio tracks. A built renderer either keeps it until
     * its start or switches to it during playback.
     */
    public void setAudioStream(AudioTrack stream)
    {
        checkState(PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);

        Preconditions.checkArgument(ffmpegSession.getStreamFormat().getAudioTracks().contains(stream),
                "Unknown audio stream: %s", stream);

        selectedAudioStream = stream;

        if(renderer != null)
        {
            renderer.setAudioStream(selectedAudioStream);
        }
    }

    /**
     * Before prepare this is true only when a track was chosen explicitly.
     */
    public boolean hasAudio()
    {
        return selectedAudioStream != null || (renderer != null && renderer.hasAudio());
    }

    public void setStreams(ChannelLayout layout, AudioTrack ... tracks)
    {
        throw new UnsupportedOperationException("Not yet implemented!");
    }

    /**
     * With a renderer, the renderer's audio track is passed through insertStream against the
     * demuxer; callers that take get(0) throw IndexOutOfBoundsException when the list is empty.
     */
    public ImmutableList<AudioTrack> getSelectedStreams()
    {
        if(renderer != null)
        {
            return ImmutableList.of(pipeline.insertStream(renderer.getAudioStream(), ffmpegSession));
        }
        else if(selectedAudioStream != null)
        {
            return ImmutableList.of(selectedAudioStream);
        }

        return ImmutableList.of();
    }

    /**
     * Allowed only from READY, and a no-op at rate 0. It clears any active range, and at end of
     * stream it first rewinds to zero in the timing track's time base. The state turns PLAYING
     * only when the renderer reports RUNNING.
     */
    public void play()
    {
        checkState(PlayerState.READY);

        if(rate != 0)
        {
            clearPendingSeek();

            if(renderer.isEndOfStream())
            {
                MediaTrack stream = getVideoStream();

                if(stream == null)
                {
                    stream = getSelectedStreams().get(0);
                }

                Timestamp2 from = Timestamp2.ZERO.convert(stream.getMetadata());
                renderer.seekTo(from);
            }

            renderer.start();
        }
    }

    /**
     * Under lock, it records the range, seeks to its start and sets its end as the renderer's stop
     * offset. Both ends are shifted by the track's getDuration(), the same shift that seek applies
     * and getPosition removes. The renderer is started only when isBusy reports it as paused.
     */
    public void playRange(TimeRange range)
    {
        logger.debug("Playing range {}", range);

        checkState(PlayerState.READY, PlayerState.PLAYING);
        lock.lock();

        MediaTrack stream = getVideoStream();

        if(stream == null)
        {
            stream = getSelectedStreams().get(0);
        }

        Timestamp2 duration = stream.getDuration();
        currentRange = range;

        renderer.seekTo(range
                .start
                .convert(stream.getMetadata())
                .plus(duration));
        renderer.setOffset(range.getEnd().plus(duration));
        lock.unlock();

        if(renderer.isBusy())
        {
            renderer.start();
        }
    }

    /**
     * Drops the active range and the renderer's end offset, so playback runs to the end of media
     * again; it needs a built renderer.
     */
    void clearPendingSeek()
    {
        lock.lock();
        currentRange = null;
        renderer.setOffset((Timestamp2) null);
        lock.unlock();
    }

    public TimeRange getCurrentRange()
    {
        checkState(PlayerState.READY, PlayerState.PLAYING);

        lock.lock();

        try
        {
            return currentRange;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Already paused in READY, so nothing is sent to the renderer.
     */
    public void pause()
    {
        checkState(PlayerState.READY, PlayerState.PLAYING);

        if(isState(PlayerState.READY))
        {
            return;
        }

        renderer.pause();
    }

    /**
     * A no-op in INITIALIZED. Otherwise it stops audio, disposes the pipeline, drops the cached
     * tracks and reopens the source. selectedAudioStream is kept, so a direct reset keeps the
     * audio choice.
     */
    public void reset()
    {
        checkState(PlayerState.INITIALIZED, PlayerState.PLAYING, PlayerState.READY);

        if(isState(PlayerState.INITIALIZED))
        {
            return;
        }

        if(audioRenderer != null)
        {
            audioRenderer.stop();
        }

        pipeline.dispose();
        pipeline = null;
        renderer = null;
        videoStream = null;
        audioStreams = ImmutableList.of();

        initStreams();

        setState(PlayerState.INITIALIZED);
    }

    /**
     * The direction comes from the sign of rate; at rate 0 the count is unchanged but the worker
     * is still woken. Any active range is cleared first.
     */
    public void step()
    {
        checkState(PlayerState.PLAYING, PlayerState.READY);

        lock.lock();
        clearPendingSeek();

        if(rate < 0)
        {
            pendingSteps--;
        }
        else if(rate > 0)
        {
            pendingSteps++;
        }

        condition.signal();
        lock.unlock();
    }

    /**
     * Accepts exactly -1 or values from 0 to 5; for example 2.5 passes and -0.5 throws. Only
     * positive rates reach the audio sink, while listeners hear of every change.
     */
    public void setRate(float newRate)
    {
        checkState(PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);
        Preconditions.checkArgument(newRate == -1 ||
                        (newRate >= 0 && newRate <= 5.0f),
                "Unsupported rate: " + newRate);

        if(newRate != rate)
        {
            float oldRate = rate;
            rate = newRate;

            if(renderer != null && hasAudio() && newRate > 0)
            {
                renderer.getAudioSink().setRate(newRate);
            }

            rateListeners.notifyChanged(oldRate, rate);
        }
    }

    public float getRate()
    {
        return rate;
    }

    /**
     * Stored even before prepare, which applies it later; the SeekWorker sets it to zero during a
     * seek and then restores it.
     */
    public void setVolume(float newVolume)
    {
        volume = newVolume;

        if(audioRenderer != null)
        {
            audioRenderer.setVolume(newVolume);
        }
    }

    public float getVolume()
    {
        return volume;
    }

    /**
     * Replaces any unconsumed seek. The target is shifted by the duration of the video track, or
     * of the first selected audio track, and the worker later converts it to that track's time
     * base.
     */
    public void seek(Timestamp2 time)
    {
        logger.debug("seeking to {}", time);
        checkState(PlayerState.READY, PlayerState.PLAYING);

        lock.lock();
        clearPendingSeek();

        VideoTrack videoStream = getVideoStream();

        if(videoStream != null)
        {
            pendingSeek = time.plus(videoStream.getDuration());
        }
        else
        {
            pendingSeek = time.plus(getSelectedStreams().get(0).getDuration());
        }

        condition.signal();
        lock.unlock();
    }

    /**
     * The video clock takes priority, with a null time read as zero, and the duration shift added
     * by seek is removed. The audio clock is used only without video, and the result is null
     * before prepare.
     */
    public Timestamp2 getPosition()
    {
        Timestamp2 position = null;

        if (hasVideo() && renderer != null)
        {
            position = renderer.getVideoClock().getTime();

            if (position == null)
            {
                position = Timestamp2.ZERO;
            }

            if (position != null)
            {
                position = position.minus(getVideoStream().getDuration());
            }
        }

        if(position == null && renderer != null && hasAudio())
        {
            position = renderer.getAudioClock()
                    .getTime()
                    .minus(getSelectedStreams().get(0).getDuration());
        }

        return position;
    }

    /**
     * Kept for pipelines built later and also attached at once to the current renderer.
     */
    public void addPositionListener(ChangeListener2<Timestamp2> listener)
    {
        checkState(PlayerState.UNINITIALIZED, PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);

        seekListeners.addListener(listener);

        if(renderer == null)
        {
            return;
        }

        if(renderer.hasVideo())
        {
            VideoScheduler handler = renderer.getVideoPipeline();
            handler.addFrameListener(listener);
        }
        else
        {
            renderer.getAudioSink().addPositionListener(listener);
        }
    }

    public long getRepeatCount()
    {
        return repeatCount;
    }

    /**
     * Listeners are notified only when the value actually changes.
     */
    public void setRepeatCount(long repeatCount)
    {
        if(repeatCount != this.repeatCount)
        {
            long oldRepeatCount = this.repeatCount;
            this.repeatCount = repeatCount;

            repeatCountListeners.notifyChanged(oldRepeatCount, this.repeatCount);
        }
    }

    /**
     * Only before prepare, because buildPipeline reads the renderer once.
     */
    protected void setVideoRendererImpl(PlaybackController controller)
    {
        checkState(PlayerState.UNINITIALIZED, PlayerState.INITIALIZED);
        videoRenderer = controller;
    }

    public PlaybackController getVideoRenderer()
    {
        return videoRenderer;
    }

    protected void setAudioRendererImpl(PlaybackEngine controller)
    {
        checkState(PlayerState.UNINITIALIZED, PlayerState.INITIALIZED);

        audioRenderer = controller;
    }

    public PlaybackEngine getAudioRenderer()
    {
        return audioRenderer;
    }

    /**
     * shutdownNow interrupts the SeekWorker, which ends its loop; the wait lasts at most 5
     * seconds, and an interrupt during it is ignored before the renderers are released.
     */
    @Override
    public void dispose()
    {
        checkState(PlayerState.UNINITIALIZED, PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);

        executor.shutdownNow();

        try
        {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
        }

        if(audioRenderer != null)
        {
            audioRenderer.dispose();
        }

        if(pipeline != null)
        {
            pipeline.dispose();
        }

        setState(PlayerState.DISPOSED);
    }

    public void addStateListener(ChangeListener2<PlayerState> listener)
    {
        stateListeners.addListener(listener);
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isState(PlayerState state)
    {
        Preconditions.checkNotNull(state);

        return state == this.state;
    }

    public boolean isNotState(PlayerState state)
    {
        Preconditions.checkNotNull(state);

        return state != this.state;
    }

    /**
     * Removes from the state listeners and, when there is video, from the frame scheduler.
     */
    public void removeListener(ChangeListener2<?> listener)
    {
        stateListeners.removeListener(listener);

        if(renderer != null && renderer.hasVideo())
        {
            renderer.getVideoPipeline().removeFrameListener(listener);
        }
    }

    /**
     * Package-private so that PlaybackListener can drive the PLAYING and READY transitions.
     */
    void setState(PlayerState state)
    {
        PlayerState oldValue = this.state;
        this.state = state;

        stateListeners.notifyChanged(oldValue, this.state);
    }

    /**
     * Throws IllegalStateException naming the current state and every allowed state.
     */
    private void checkState(PlayerState ... allowedStates)
    {
        for(PlayerState s : allowedStates)
        {
            if(state == s)
            {
                return;
            }
        }

        throw new IllegalStateException("Illegal state: " +  state +
                ", allowed states include: " + Arrays.toString(allowedStates));
    }

    public void addRepeatCountListener(ChangeListener2<Long> changeListener)
    {
        repeatCountListeners.addListener(changeListener);
    }

    public void removeRepeatCountListener(ChangeListener2<Long> changeListener)
    {
        repeatCountListeners.removeListener(changeListener);
    }

    public void addRateListener(ChangeListener2<Float> changeListener)
    {
        rateListeners.addListener(changeListener);
    }

    public void removeRateListener(ChangeListener2<Float> changeListener)
    {
        rateListeners.removeListener(changeListener);
    }
}
