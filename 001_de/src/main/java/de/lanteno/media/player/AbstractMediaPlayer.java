/*
 * Drives media playback as a state machine over a decode pipeline, and every public method checks
 * that it runs on the Swing event dispatch thread. A subclass supplies the source pipeline and the
 * renderer. prepare picks a video decoder by codec and moves from UNINITIALIZED to INITIALIZED;
 * prepareAsync then builds the pipeline and a MediaPlayer session on a single decode thread and
 * moves to READY. play, pause, seeks and track switches act on that session between paired
 * previousElement and unlockPlayer calls. State, position, rate, volume, mode and loop changes
 * reach listeners on the UI thread, and every position handed out has the stream's getDuration
 * value subtracted.
 */
package de.lanteno.media.player;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.Disposable;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.cineform.a.CineFormDecoder;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.SceneConfig;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.SkipUntilFilter;
import de.lanteno.media.av.pipeline.VideoToolboxDecoder;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeRange;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.player.osx.AudioQueuePlayer;
import de.lanteno.media.player.windows.WasapiPlayer;
import de.lanteno.ffmpeg.factory.FFmpegFactory;
import de.lanteno.ffmpeg.memory.NativeBufferAllocator;
import de.lanteno.ffmpeg.pipeline.AudioFrameBuffer;
import de.lanteno.ffmpeg.pipeline.AudioResampler;
import de.lanteno.prores.codec.Decoder;
import de.lanteno.process.Platform;
import de.lanteno.red.decode.RedVideoDecoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMediaPlayer
implements Disposable
{
    /**
     * Sentinel for setLoopCount: handleEndOfStream never decrements loopsRemaining while it equals
     * this value, so playback restarts at every end of stream.
     */
    public static long loopForever = Long.MAX_VALUE;
    
    private Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Written from the decode thread in prepareAsync and from the UI thread elsewhere; checkState
     * reads it without a thread check, which lets prepareAsync validate on the decode thread.
     */
    private PlayerState state = PlayerState.UNINITIALIZED;
    /**
     * Set by handleEndOfStream and cleared at the start of each seekWithCallback, so a seek after
     * the end makes isEndOfStream false again.
     */
    private volatile boolean endOfStream;
    /**
     * One list per kind of change; removeListener clears a listener from all six, and
     * timeListeners carries the loop-count changes from setLoopCount.
     */
    private final ListenerList<TimeValue> positionListeners = new ListenerList<>();
    private final ListenerList<PlayerState> stateListeners = new ListenerList<>();
    private final ListenerList<Long> timeListeners = new ListenerList<>();
    private final ListenerList<Float> rateListeners = new ListenerList<>();
    private final ListenerList<DecodeResolution> modeListeners = new ListenerList<>();
    private final ListenerList<Float> volumeListeners = new ListenerList<>();
    
    private VideoStream videoStream;
    /**
     * Copied from the container in prepare only when it has a main audio stream; otherwise it
     * keeps its current value, which reset leaves empty. buildPipeline adds a resampler and a
     * frame buffer for each entry.
     */
    private ImmutableList<AudioStream> audioStreams = ImmutableList.of();
    /**
     * Explicit choice from setAudioStream; while it is null and no session carries audio,
     * getAudioStreams falls back to the first entry of audioStreams.
     */
    private AudioStream audioStream;
    /**
     * Both are created lazily in buildPipeline and kept across reset, so a re-prepare reuses them;
     * only dispose releases them.
     */
    private StreamSink renderer;
    private PlayerControl audioOutput;
    
    /**
     * Built by the subclass in prepare; reset disposes it directly only when no full pipeline was
     * built from it.
     */
    private PipelineNode sourcePipeline;
    private AVPipelineImpl pipeline;
    /**
     * Set only after prepareAsync succeeds; play, pause and seeks need it, which is why they
     * require READY or PLAYING.
     */
    private MediaPlayer session;
    /**
     * Chosen per codec in prepare; setMode and getSupportedModes act on it.
     */
    private SceneConfig videoDecoder;
    
    /**
     * Copied from the decoder's resolution in prepare, so getMode agrees with the decoder.
     */
    private DecodeResolution outputMode = DecodeResolution.FULL;
    private float playbackRate = 1f;
    private float volume = 1f;
    
    private ExecutorService decodeExecutor;
    
    /**
     * Latest submitted seek; seekWithCallback merges a new target into it while it has not
     * started.
     */
    private SeekTask seekTask;
    /**
     * Range being played by playRange; cleared by clearRange, which every seek calls.
     */
    private TimeRange currentRange;
    private ScheduledExecutorService timeExecutor;
    private ScheduledFuture<?> timeUpdateTask;
    /**
     * lock guards pendingPosition and seeking for queueSeek and for its seek callback, which runs
     * later on the UI thread; seeking marks a queued seek in flight.
     */
    private Lock lock = new ReentrantLock();
    private TimeValue pendingPosition;
    private volatile boolean seeking;
    /**
     * Set by stop while it re-prepares, so a second stop before prepareAsync calls back returns at
     * once.
     */
    private boolean preparing;
    /**
     * Restarts left at end of stream; see loopForever.
     */
    private long loopsRemaining;
    
    /**
     * Creates two daemon threads: one runs prepareAsync and every seek task in submission order,
     * the other polls the position of media without video. As daemons they do not keep the JVM
     * alive.
     */
    protected AbstractMediaPlayer()
    {
        decodeExecutor = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable);
            thread.setName("MediaPlayer");
            thread.setDaemon(true);
            return thread;
        });
        
        timeExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable);
            thread.setName("MediaPlayerTimeUpdates");
            thread.setDaemon(true);
            return thread;
        });
    }
    
    /**
     * Returns the player to UNINITIALIZED: stops audio, disposes the pipeline, and clears streams,
     * session, pending seeks and the polling task. From UNINITIALIZED it does nothing, and from
     * DISPOSED checkState throws.
     */
    private void reset()
    {
        if(isInState(PlayerState.UNINITIALIZED)) return;
        
        checkState(PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);
        
        if(PlayerControl.isAvailable(audioOutput)) {
            audioOutput.stop();
        }
        
        // The built pipeline takes precedence; the source pipeline is disposed on its own only
        // when prepare ran but no pipeline was built from it.
        if(pipeline != null) {
            pipeline.dispose();
            pipeline = null;
        }
        else if(sourcePipeline != null) {
            sourcePipeline.dispose();
        }
        
        sourcePipeline = null;
        session = null;
        videoStream = null;
        audioStream = null;
        
        audioStreams = ImmutableList.of();
        seeking = false;
        pendingPosition = null;
        seekTask = null;
        if(timeUpdateTask != null) timeUpdateTask.cancel(false);
        timeUpdateTask = null;
        
        setState(PlayerState.UNINITIALIZED);
    }
    
    /**
     * Synchronous first step of setup, called by subclasses and by stop. A player already in
     * INITIALIZED, READY or PLAYING is reset first, so prepare can run again. It ends in
     * INITIALIZED, and prepareAsync must follow before playback.
     */
    protected final void prepare()
    {
        if(isInState(PlayerState.INITIALIZED) || isInState(PlayerState.READY) || isInState(PlayerState.PLAYING)) {
            reset();
        }
        
        sourcePipeline = createSourcePipeline();
        MediaContainer descriptor = sourcePipeline.getDescriptor();
        
        // The source passes the audio streams, plus the main video stream when the container
        // carries video; any other stream is filtered out at the source.
        Predicate<Stream2> audioStreamTester = StreamPredicates.audioType();
        
        if(descriptor.getFormat().getMediaTypes().contains(MediaType.VIDEO)) {
            audioStreamTester = Predicates.or(audioStreamTester, StreamPredicates.mainVideo(sourcePipeline.getDescriptor()));
        }
        
        sourcePipeline.getFilters().setValue(audioStreamTester);

        if(descriptor.getFormat().getMediaTypes().contains(MediaType.VIDEO)) {
            videoStream = descriptor.getMainVideoStream();
        }

        if(videoStream == null) {
            // without video, position updates are polled periodically
            final Runnable runnable = () -> runOnUiThread(() -> {
                // Fires only with listeners attached and a session in place (READY or PLAYING),
                // since getCurrentPosition reads the session clock.
                if(!positionListeners.isEmpty() && (state == PlayerState.READY || state == PlayerState.PLAYING)) {
                    positionListeners.fire(null, getCurrentPosition());
                }
            });

            // Cancelled first so at most one poll stays scheduled.
            if(timeUpdateTask != null) timeUpdateTask.cancel(false);

            // No initial delay and 100 ms between runs, so about ten position updates a second.
            timeUpdateTask = timeExecutor.scheduleWithFixedDelay(runnable, 0, 100, TimeUnit.MILLISECONDS);
        }
        else {
            // CFHD gets CineFormDecoder with the native allocator, R3D gets RedVideoDecoder with
            // BGRA output, ProRes gets a platform decoder on Windows or Mac; any other codec, and
            // ProRes on other platforms, gets HardwareVideoDecoder.
            final VideoCodec codec = videoStream.getCodec();
            
            if(Codec2.CFHD.equals(codec)) {
                videoDecoder = new CineFormDecoder();
                videoDecoder.getAllocator().setValue(NativeBufferAllocator.getInstance());
            }
            else if(Codec2.R3D.equals(codec)) {
               videoDecoder = new RedVideoDecoder();
               videoDecoder.getPixelFormat().setValue(PixelFormat.BGRA);
            }
            else if(Platform.isWindows() && Codec2.PRORES.equals(codec)) {
                videoDecoder = new Decoder();
                // Windows ProRes decodes to UYVY422 unless the FourCC names a 4444 or 4444 XQ
                // profile, which get ARGB64BE; without a FourCC it stays UYVY422.
                PixelFormat format = PixelFormat.UYVY422;
                final FourCC fourcc = videoStream.getFourCC();
                
                if(fourcc != null) {
                    final ProResProfile profile = ProResProfile.fromFourCC(fourcc.toString());
                    
                    if(ProResProfile.PRORES_4444.equals(profile) || ProResProfile.PRORES_4444_XQ.equals(profile)) {
                        format = PixelFormat.ARGB64BE;
                    }
                }
                
                videoDecoder.getPixelFormat().setValue(format);
            }
            else if(Platform.isMac() && Codec2.PRORES.equals(codec)) {
                VideoToolboxDecoder vtd = new VideoToolboxDecoder();
                vtd.getGpuReadbackOption().setValue(false);
                vtd.getOpenGLCompatibilityOption().setValue(true);
                videoDecoder = vtd;
            }
            else {
                videoDecoder = new HardwareVideoDecoder();
            }
            
            // Takes the new decoder's resolution as the current mode.
            outputMode = videoDecoder.getDecodeResolution().getValue();
        }
        
        if(descriptor.getMainAudioStream() != null) {
            this.audioStreams = ImmutableList.copyOf(descriptor.getAudioStreams());
        }
        
        setState(PlayerState.INITIALIZED);
        afterPrepare();
    }
    
    /**
     * Hook run at the end of prepare, once the state is INITIALIZED; empty by default.
     */
    protected void afterPrepare() { }
    
    /**
     * Second step of setup, run on the decode thread: builds the pipeline around a new MediaPlayer
     * session and moves to READY. The callback runs on the UI thread and gets null on success or
     * the thrown error; if anything throws, the state never moves to READY.
     */
    public void prepareAsync(PrepareCallback callback)
    {
        checkThread();
        
        decodeExecutor.submit(() -> {
            final MediaPlayer player = new MediaPlayer(AbstractMediaPlayer.this);
            player.previousElement();
            Throwable failure = null;
            
            try {
                // Checked here on the decode thread, so a prepareAsync without a prior prepare
                // fails through the callback instead of throwing to the caller.
                checkState(PlayerState.INITIALIZED);
                buildPipeline(player);
                
                // Volume and rate chosen earlier are applied to the output only when the session
                // carries audio.
                if(audioOutput != null && player.hasAudio()) {
                    audioOutput.setVolume(volume);
                    audioOutput.setRate(playbackRate);
                }
                
                player.resume();
                // session and the READY state are set last, after resume, so play and seeks are
                // accepted only once the session runs.
                session = player;
                AbstractMediaPlayer.this.onPrepared();
                AbstractMediaPlayer.this.setState(PlayerState.READY);
            }
            catch(Throwable e) {
                failure = e;
            }
            finally {
                // Copied into a final local because the lambda cannot capture the reassigned
                // failure variable.
                final Throwable error = failure;
                runOnUiThread(() -> {
                    if(callback != null) callback.prepareComplete(error);
                });
                // Balances the previousElement call at the top of the task, whether or not the
                // build succeeded.
                player.unlockPlayer();
            }
        });
    }
    
    private void buildPipeline(MediaPlayer player)
    {
        PipelineBuilder builder = new PipelineBuilder();
        builder.addElement(sourcePipeline);
        // The factory builds an FFmpeg decode job for each audio stream; the filter keeps video
        // away from it.
        builder.addElement(l -> new FFmpegFactory().createJob(MediaType.AUDIO)).getFilters().setValue(StreamPredicates.audioType());

        if(videoStream != null) {
            builder.addElement(videoDecoder).getFilters().setValue(StreamPredicates.videoStreams());
        }

        builder.addElement(new SkipUntilFilter());
        
        // For each track, a resampler to signed 32-bit samples and a frame buffer, both matched by
        // track id so each only sees its own stream.
        for(AudioStream as : audioStreams) {
            final Predicate<Stream2> testTrackId = StreamPredicates.trackId(as.getTrackId());
            final AudioResampler resampler = new AudioResampler();
            resampler.getSampleFormat().setValue(SampleFormat.SIGNED_32_BIT);
            builder.addElement(resampler).getFilters().setValue(testTrackId);
            builder.addElement(l -> {
                final AudioFrameBuffer source = new AudioFrameBuffer();
                // The factory gets the matched stream, cast to AudioStream; frames hold half its
                // sample rate in samples, i.e. half a second, so 48000 Hz gives 24000 samples per
                // frame.
                source.getFrameSizes().setValue(new Integer[] {((AudioStream)l).getSampleRate() / 2});
                return source;
            }).getFilters().setValue(testTrackId);
        }
        
        // Created on the first build only; later builds reuse the same output.
        if(audioOutput == null) {
            audioOutput = createAudioOutput();
        }

        player.setAudioOutput(audioOutput);

        // A stream picked before preparing must belong to this container; otherwise
        // IllegalArgumentException aborts the build and reaches the prepare callback.
        if(audioStream != null) {
            Preconditions.checkArgument(audioStreams.contains(audioStream), "Unknown audio stream: %s", audioStream);
            player.selectAudioStream(audioStream);
        }

        // The session is the last stage, and the pipeline is built before rate and renderer are
        // set on it.
        builder.addElement(player);
        pipeline = builder.build();
        // Applies a rate chosen with setRate before the session existed.
        player.setRate(playbackRate);

        // Created once from the first session's video stream and reused by later prepares.
        if(renderer == null) {
            renderer = createRenderer(player.getVideoStream());
        }

        player.setVideoRenderer(renderer);
    }
    
    protected void onPrepared() { }
    
    /**
     * Subclasses supply the source pipeline, requested on each prepare, and the video sink,
     * requested on the first build with the session's video stream.
     */
    protected abstract PipelineNode createSourcePipeline();
    protected abstract StreamSink createRenderer(VideoStream videoStream);
    
    /**
     * AudioQueuePlayer on Mac, WasapiPlayer on any other platform; called on the first build only,
     * and subclasses may override it.
     */
    protected PlayerControl createAudioOutput()
    {
        return (Platform.isMac() ? new AudioQueuePlayer() : new WasapiPlayer());
    }

    public boolean isEndOfStream()
    {
        checkThread();
        return endOfStream;
    }
    
    /**
     * The source pipeline exists only after prepare, hence at least INITIALIZED.
     */
    public MediaContainer getMediaFormat()
    {
        checkThread();
        checkState(PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);
        return sourcePipeline.getDescriptor();
    }
    
    public void setVideoStream(VideoStream stream)
    {
        checkThread();
        throw new UnsupportedOperationException("Not yet implemented!");
    }
    
    public VideoStream getVideoStream()
    {
        checkThread();
        return videoStream;
    }
    
    public boolean hasVideo()
    {
        checkThread();
        return videoStream != null;
    }
    
    /**
     * Before a session exists, the choice is only stored for buildPipeline. With a session,
     * playback pauses, the current clock time is kept (video clock if there is video, else audio),
     * queues are flushed, the track is swapped and that time restored, so the switch keeps the
     * same position.
     */
    public void setAudioStream(AudioStream stream)
    {
        checkThread();
        checkState(PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);
        Preconditions.checkArgument(sourcePipeline.getDescriptor().getAudioStreams().contains(stream), "Unknown audio stream: %s", stream);
        audioStream = stream;

        if(session != null) {
            session.previousElement();
            try {
                final boolean wasPlaying = session.isBusy();
                session.pause();
                final TimeValue time = session.hasVideo() ? session.getVideoClock().getTime() : session.getAudioClock().getTime();
                session.flush();
                session.selectAudioStream(audioStream);
                session.setPosition(time);
                session.flushTasks();
                
                // When isBusy returned false before the switch, five frames are rendered and the
                // session started, as in play.
                if(!wasPlaying) {
                    session.renderAndWait(5);
                    session.start();
                }

                // The new track's output gets the stored rate and volume again.
                if(audioOutput != null && session.hasAudio()) {
                    audioOutput.setRate(playbackRate);
                    audioOutput.setVolume(volume);
                }
            }
            finally
            {
                session.unlockPlayer();
            }
        }
    }
    
    /**
     * True when getAudioStreams yields a stream, which also covers a stream chosen or known before
     * preparing.
     */
    public boolean hasAudio()
    {
        checkThread();
        return !getAudioStreams().isEmpty();
    }
    
    public void selectAudioStreams(ChannelLayout outputLayout, AudioStream ... streams)
    {
        checkThread();
        throw new UnsupportedOperationException("Not yet implemented!");
    }
    
    /**
     * Returns at most one stream, by precedence: the session's active stream mapped back through
     * pipeline.connect to the source's stream, then the explicit choice, then the container's
     * first audio stream, else empty.
     */
    public ImmutableList<AudioStream> getAudioStreams()
    {
        checkThread();
        
        if(session != null && session.hasAudio()) {
            return ImmutableList.of(pipeline.connect(session.getAudioStream(), sourcePipeline));
        }
        else if(audioStream != null) {
            return ImmutableList.of(audioStream);
        }
        else {
            return (audioStreams != null && !audioStreams.isEmpty() ? ImmutableList.of(audioStreams.get(0)) : ImmutableList.of());
        }
    }
    
    /**
     * Acts only at a nonzero rate and only from READY or after the session finished; in PLAYING
     * with the session unfinished it does nothing. A finished session is first seeked back to
     * zero, and the start then happens in the seek callback.
     */
    public void play()
    {
        checkThread();
        checkState(PlayerState.READY, PlayerState.PLAYING);
        session.previousElement();

        try {
            if(playbackRate != 0 && (isInState(PlayerState.READY) || session.isFinished())) {
                clearRange();

                if(session.isFinished()) {
                    this.seekWithCallback(TimeValue.ZERO, (time, exact) -> {
                        session.renderAndWait(5);
                        session.start();
                        setState(PlayerState.PLAYING);
                    });
                }
                else {
                    // Five frames are rendered before start, and the state becomes PLAYING only
                    // after start returns.
                    session.renderAndWait(5);
                    session.start();
                    setState(PlayerState.PLAYING);
                }
            }
        }
        finally {
            session.unlockPlayer();
        }
    }
    
    /**
     * Pauses, seeks to range.start in the time base of the video stream (or the first audio
     * stream), then in the seek callback sets a pending seek at the range end plus that stream's
     * getDuration offset, the same offset seekWithCallback adds, and starts.
     */
    public void playRange(TimeRange range)
    {
        checkThread();
        checkState(PlayerState.READY, PlayerState.PLAYING);
        log.debug("Playing range {}", range);
        Stream2 stream = getVideoStream();
        if(stream == null) stream = getAudioStreams().get(0);
        final TimeValue endOffset = stream.getDuration();
        this.pause();
        seekWithCallback(range.start.convertTo(stream.getTimeBase()), (time, exact) -> {
            // Stored only in the callback because seekWithCallback calls clearRange before the
            // seek starts.
            currentRange = range;
            session.previousElement();
            
            try {
                session.setPendingSeek(currentRange.getEnd().plus(endOffset));
                session.renderAndWait(5);
                session.start();
            }
            finally {
                session.unlockPlayer();
            }
            
            setState(PlayerState.PLAYING);
        });
    }
    
    /**
     * Drops the range and the session's pending seek at its end; needs a session.
     */
    private void clearRange()
    {
        currentRange = null;
        session.setPendingSeek((TimeValue)null);
    }
    
    public TimeRange getRange()
    {
        checkThread();
        checkState(PlayerState.READY, PlayerState.PLAYING);
        return currentRange;
    }
    
    /**
     * A no-op from READY; any other state but PLAYING throws.
     */
    public void pause()
    {
        checkThread();
        
        if(isInState(PlayerState.READY)) return;
        
        checkState(PlayerState.PLAYING);
        session.previousElement();
        
        try {
            session.pause();
            setState(PlayerState.READY);
        }
        finally {
            session.unlockPlayer();
        }
    }
    
    /**
     * Restarts the media from its beginning by re-preparing: pauses if playing, runs prepare
     * (which resets), then prepareAsync; when that completes, listeners get position zero. Ignored
     * while a stop is under way or the player is only INITIALIZED.
     */
    public void stop()
    {
        checkThread();
        checkState(PlayerState.UNINITIALIZED, PlayerState.INITIALIZED, PlayerState.PLAYING, PlayerState.READY);
        
        if(preparing || isInState(PlayerState.INITIALIZED)) return;

        preparing = true;

        try {
            if(isInState(PlayerState.PLAYING)) pause();
            prepare();
        } catch(Exception e) {
            // Only unchecked exceptions can arrive here, so the rethrow needs no throws clause;
            // preparing is cleared so a later stop is not ignored.
            preparing = false;
            throw e;
        }

        prepareAsync(error -> {
            if(error != null) {
                log.error("MediaPlayer.stop() failed during prepare", error);
            }

            // Cleared even after a failure, and position zero is still reported.
            preparing = false;

            // With video, zero goes through notifyPositionChanged, which subtracts the stream's
            // getDuration offset; without video, listeners get zero directly.
            if(hasVideo()) {
                notifyPositionChanged(TimeValue.ZERO, videoStream);
            } else {
                positionListeners.fire(null, TimeValue.ZERO);
            }
        });
    }
    
    /**
     * Accepts -1 or any rate from 0 to 5 inclusive: 2.5 passes, -0.5 and 5.5 throw. Without a
     * session the rate is only stored and applied later in buildPipeline.
     */
    public void setRate(float rate)
    {
        checkThread();
        checkState(PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);
        Preconditions.checkArgument(rate == -1.0 || (rate >= 0.0 && rate <= 5.0), "Unsupported rate: %s", rate);
        
        if(playbackRate == rate) return;
        
        final float old = playbackRate;
        playbackRate = rate;
        if(session != null) session.setRate(rate);
        rateListeners.fire(old, rate);
    }
    
    public float getRate()
    {
        checkThread();
        return playbackRate;
    }
    
    /**
     * Listeners fire only on a real change, but the output is updated on every call while it is
     * available and there is audio.
     */
    public void setVolume(float newVolume)
    {
        checkThread();
        
        final float oldVolume = volume;
        volume = newVolume;
        
        if(oldVolume != newVolume) {
            volumeListeners.fire(oldVolume, newVolume);
        }
        
        if(PlayerControl.isAvailable(audioOutput) && hasAudio()) {
            audioOutput.setVolume(newVolume);
        }
    }
    
    public float getVolume()
    {
        checkThread();
        return volume;
    }
    
    /**
     * Seek with no completion callback.
     */
    public void seek(TimeValue time)
    {
        seekWithCallback(time, null);
    }
    
    /**
     * Positions below zero become zero. Positions at or past the descriptor's getDuration
     * value are pulled back one frame duration, or one second without video (60 s gives 59 s). The
     * stream offset is then added.
     */
    public void seekWithCallback(TimeValue position, SeekCallback callback)
    {
        checkThread();
        checkState(PlayerState.READY, PlayerState.PLAYING);
        Preconditions.checkNotNull(position);
        // Any running range is dropped and the end-of-stream flag cleared before the target is
        // computed.
        clearRange();
        endOfStream = false;
        final TimeValue duration = sourcePipeline.getDescriptor().getDuration();
        
        if(position.isLessThan(TimeValue.ZERO)) {
            position = TimeValue.ZERO;
        }
        else if(!position.isLessThan(duration)) {
            if(hasVideo()) position = duration.minus(TimeValue.ofRate(1, getVideoStream().getFrameRate()));
            else position = duration.minus(TimeValue.of(1, TimeBase.SECONDS));
        }
        
        final VideoStream vs = getVideoStream();
        final TimeValue getDuration;
        
        // Offset added to the target: the video stream's getDuration, else the first audio
        // stream's; the seek task subtracts it again before the callback.
        if(vs != null) {
            getDuration = vs.getDuration();
        }
        else {
            getDuration = getAudioStreams().get(0).getDuration();
        }
        
        TimeValue pos = position.plus(getDuration);
        
        // An unstarted task takes the new target and chains the callbacks, so rapid seeks collapse
        // into one; otherwise the old task is cancelled and a new one queued behind it on the
        // decode thread.
        if(seekTask != null) {
            if(seekTask.tryMerge(pos, callback)) return;
            seekTask.cancel();
        }
        
        seekTask = new SeekTask(session, pos, getDuration, callback);
        decodeExecutor.submit(seekTask);
    }
    
    /**
     * Collects relative seeks while one is in flight. pendingPosition sums the offsets, and only
     * the first call starts a seek, to the current position plus the sum. Example: +2 s starts a
     * seek; +1 s during it makes the sum 3 s and returns; the callback subtracts 2 s and requeues
     * the remaining 1 s.
     */
    public void queueSeek(TimeValue offset)
    {
        checkThread();
        checkState(PlayerState.READY, PlayerState.PLAYING);
        
        lock.lock();
        
        TimeBase timeBase;
        TimeValue target;
        
        try {
            final Stream2 s = hasVideo() ? getVideoStream() : getAudioStreams().get(0);
            timeBase = s.getTimeBase();

            if(pendingPosition == null) pendingPosition = TimeValue.ZERO.convertTo(timeBase);
            pendingPosition = pendingPosition.plus(offset.convertTo(timeBase));
            target = pendingPosition;
            
            // Returning inside try still unlocks in finally; a sum back at zero, such as +1 s then
            // -1 s, starts no seek.
            if(seeking || TimeValue.ZERO.equals(pendingPosition)) return; 
            seeking = true;
        }
        finally {
            lock.unlock();
        }
        
        TimeValue seekTime = getCurrentPosition().plus(target).convertTo(timeBase);
        // Clamped at zero, so a backward offset larger than the current position lands at the
        // start.
        seekTime = TimeValue.max(TimeValue.ZERO.convertTo(timeBase), seekTime);
        
        seekWithCallback(seekTime, (pos, exact) -> {
            lock.lock();
            
            try {
                checkState(PlayerState.READY, PlayerState.PLAYING);
                // Removes the part this seek covered; offsets that arrived meanwhile remain.
                pendingPosition = pendingPosition.minus(target);
                seeking = false;
                
                if(!TimeValue.ZERO.equals(pendingPosition)) {
                    final TimeValue request = pendingPosition;
                    pendingPosition = TimeValue.ZERO.convertTo(timeBase);
                    // The remainder is cleared and requested again later on the event thread,
                    // after this callback releases the lock.
                    SwingUtilities.invokeLater(() -> queueSeek(request));
                }
            }
            finally {
                lock.unlock();
            }
        });
    }
    
    /**
     * Session clock minus the stream's getDuration offset: the video clock when there is video,
     * otherwise the audio clock against the first audio stream. Needs a session.
     */
    public TimeValue getCurrentPosition()
    {
        checkThread();
        
        if(hasVideo()) {
            return session.getVideoClock().getTime().minus(getVideoStream().getDuration());
        }
        
        return session.getAudioClock().getTime().minus(getAudioStreams().get(0).getDuration());
    }
    
    public long getLoopCount()
    {
        checkThread();
        return loopsRemaining;
    }
    
    /**
     * A change is reported to timeListeners with the old and new counts; an equal value fires
     * nothing.
     */
    public void setLoopCount(long count)
    {
        checkThread();
        
        if(count != loopsRemaining) {
            final long old = loopsRemaining;
            loopsRemaining = count;
            timeListeners.fire(old, count);
        }
    }
    
    /**
     * A mode the decoder does not support is replaced by its first supported one; decoder and
     * listeners change only when the result differs from the current mode. Without a video decoder
     * the only supported mode is FULL.
     */
    public void setMode(DecodeResolution mode)
    {
        Preconditions.checkNotNull(mode);
        checkThread();
        checkState(PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);
       
        if(!getSupportedModes().contains(mode)) {
            mode = getSupportedModes().get(0);
        }
        
        if(mode != outputMode) {
            final DecodeResolution old = outputMode;
            outputMode = mode;
            videoDecoder.getDecodeResolution().setValue(mode);
            modeListeners.fire(old, mode);
        }
    }
    
    public DecodeResolution getMode()
    {
        checkThread();
        return outputMode;
    }
    
    public List<DecodeResolution> getSupportedModes()
    {
        checkThread();
        return videoDecoder != null ? videoDecoder.getSupportedResolutions() : Collections.singletonList(DecodeResolution.FULL);
    }
    
    public StreamSink getRenderer()
    {
        checkThread();
        return renderer;
    }
    
    public PlayerControl getAudioOutput()
    {
        checkThread();
        return audioOutput;
    }
    
    /**
     * Stops both executors, interrupting a running decode task, and waits up to five seconds for
     * it; an interrupt during the wait is swallowed. Output, renderer and pipeline are then
     * disposed and the state becomes DISPOSED, which calls that check the state reject.
     */
    @Override
    public void dispose()
    {
        checkThread();
        checkState(PlayerState.UNINITIALIZED, PlayerState.INITIALIZED, PlayerState.READY, PlayerState.PLAYING);
        timeUpdateTask = null;
        if(timeExecutor != null) timeExecutor.shutdown();
        decodeExecutor.shutdownNow();
        
        try {
            decodeExecutor.awaitTermination(5, TimeUnit.SECONDS);
        }
        catch(InterruptedException ignore) {
            // disposal continues regardless
        }
        
        audioOutput = Disposable.disposeAndNull(audioOutput);
        renderer = Disposable.disposeAndNull(renderer);
        pipeline = Disposable.disposeAndNull(pipeline);
        setState(PlayerState.DISPOSED);
    }
    
    public ChangeListener2<?> addStateListener(ChangeListener2<PlayerState> listener)
    {
        checkThread();
        stateListeners.add(listener);
        return listener;
    }
    
    public PlayerState getState()
    {
        checkThread();
        return state;
    }

    public boolean isInState(PlayerState expected)
    {
        checkThread();
        Preconditions.checkNotNull(expected);
        return (expected == state);
    }
    
    public boolean isNotInState(PlayerState unexpected)
    {
        checkThread();
        Preconditions.checkNotNull(unexpected);
        return unexpected != state;
    }
    
    /**
     * Removing from all six lists means one call suffices whatever kind of listener was added.
     */
    public void removeListener(ChangeListener2<?> listener)
    {
        checkThread();
        
        positionListeners.remove(listener);
        stateListeners.remove(listener);
        timeListeners.remove(listener);
        rateListeners.remove(listener);
        volumeListeners.remove(listener);
        modeListeners.remove(listener);
    }
    
    /**
     * May run off the event thread, as in prepareAsync; listeners are notified on the UI thread
     * with the old value captured now and the field's value at the time the notification runs.
     */
    private void setState(PlayerState state)
    {
        final PlayerState old = this.state;
        this.state = state;
        runOnUiThread(() -> stateListeners.fire(old, this.state));
    }
    
    /**
     * On the UI thread: flags end of stream, then restarts with play while loops remain,
     * decrementing unless the count is loopForever; otherwise returns to READY. Example: a count
     * of 2 gives two restarts, then READY.
     */
    void handleEndOfStream()
    {
        runOnUiThread(() -> {
            endOfStream = true;
            
            if(loopsRemaining > 0) {
                if(loopsRemaining != loopForever) loopsRemaining--;
                play();
            }
            else {
                setState(PlayerState.READY);
            }
        });
    }
    
    /**
     * Replays the current range while loopsRemaining is positive; unlike handleEndOfStream it
     * leaves the count as it is. Without loops or a range it returns to READY.
     */
    void handleRangeEnd()
    {
        runOnUiThread(() -> {
            if(loopsRemaining > 0 && currentRange != null) {
                final TimeRange range = currentRange;
                // Cleared before playRange, which gets the range from the saved copy.
                clearRange();
                playRange(range);
            }
            else {
                setState(PlayerState.READY);
            }
        });
    }
    
    /**
     * Listeners get the time minus the stream's getDuration offset, matching getCurrentPosition
     * and seek callbacks.
     */
    void notifyPositionChanged(TimeValue time, Stream2 stream)
    {
        runOnUiThread(() -> {
            if(!positionListeners.isEmpty()) {
                final TimeValue position = time.minus(stream.getDuration());
                positionListeners.forEach(listener -> listener.changed(null, position));
            }
        });
    }
    
    /**
     * Has no thread check, so it also serves the decode thread; the message lists the allowed
     * states.
     */
    private void checkState(PlayerState ... allowed)
    {
        for(PlayerState s : allowed) {
            if(state == s) return;
        }
        
        throw new IllegalStateException("Illegal state: " + state + ", allowed states include: " + Arrays.toString(allowed));
    }
    
    /**
     * On the event thread the runnable runs at once, before the caller continues; elsewhere it is
     * queued with invokeLater.
     */
    private static void runOnUiThread(Runnable runner)
    {
        if(SwingUtilities.isEventDispatchThread()) {
            runner.run();
        }
        else {
            SwingUtilities.invokeLater(runner);
        }
    }
    
    private void checkThread()
    {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("player api must be invoked on player control thread");
    }
    
    public ChangeListener2<?> addPositionListener(ChangeListener2<TimeValue> listener)
    {
        checkThread();
        positionListeners.add(listener);
        return listener;
    }
    
    public ChangeListener2<?> addRateListener(ChangeListener2<Float> listener)
    {
        checkThread();
        rateListeners.add(listener);
        return listener;
    }
    
    public ChangeListener2<?> addVolumeListener(ChangeListener2<Float> listener)
    {
        checkThread();
        volumeListeners.add(listener);
        return listener;
    }
    
    public ChangeListener2<?> addModeListener(ChangeListener2<DecodeResolution> listener)
    {
        checkThread();
        modeListeners.add(listener);
        return listener;
    }

    /**
     * One seek on the decode thread: the session is flushed, its source set to the target and the
     * frame there rendered; the callback then gets the position without the stream offset on the
     * UI thread. Until it starts, a task takes a newer target through tryMerge; once cancelled it
     * does nothing.
     */
    private final class SeekTask implements Runnable
    {
        private final MediaPlayer player;
        private final TimeValue offset;
        /**
         * target and callback change through tryMerge until run sets started; every access to them
         * and the flags is synchronized on the task.
         */
        private TimeValue target;
        private SeekCallback callback;
        private boolean started;
        private boolean cancelled;

        SeekTask(MediaPlayer player, TimeValue target, TimeValue offset, SeekCallback callback)
        {
            this.player = player;
            this.target = target;
            this.offset = offset;
            this.callback = callback;
        }

        /**
         * With callbacks A and then B merged, completion calls A and then B with the same
         * position; a null on either side keeps the other unchanged.
         */
        synchronized boolean tryMerge(TimeValue newTarget, SeekCallback newCallback)
        {
            if(started || cancelled) return false;
            target = newTarget;
            final SeekCallback previous = callback;
            callback = previous == null ? newCallback : newCallback == null ? previous : (time, exact) -> {
                previous.seekComplete(time, exact);
                newCallback.seekComplete(time, exact);
            };
            return true;
        }

        /**
         * Has no effect on a task already running; seekWithCallback calls it after a failed merge,
         * so the old task either never runs or finishes its seek.
         */
        synchronized void cancel()
        {
            cancelled = true;
        }

        @Override
        public void run()
        {
            final TimeValue position;
            final SeekCallback done;

            // Target and callback are read under the lock as started is set, so no merge can
            // change them after this point.
            synchronized(this) {
                if(cancelled) return;
                started = true;
                position = target;
                done = callback;
            }

            player.previousElement();

            try {
                // flush parks the scheduler, so whether it was running is read before
                final boolean idle = player.isBusy();
                player.flush();
                player.setPosition(position);
                // the frame at the target is queued before the scheduler is asked to show it, as
                // play prefills before it starts
                player.renderAndWait(1);
                player.refresh();
                if(!idle) player.start();
            }
            finally {
                player.unlockPlayer();
            }

            runOnUiThread(() -> {
                // Hands back the position without the offset; exactMatch is always true here.
                if(done != null) done.seekComplete(position.minus(offset), true);
            });
        }
    }
}
