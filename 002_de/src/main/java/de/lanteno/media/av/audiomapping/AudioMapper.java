/*
 * Rebuilds audio tracks by picking single channels from upstream tracks and regrouping them into
 * new output tracks. onStart must run first: it builds one MappedTrack per configured channel
 * group, gives each a fresh track index above all upstream ones, and declares merge, split or
 * transform edges in the stream graph. produceBuffer then pulls upstream buffers, passes
 * non-planar multichannel data through a per-track ChannelSplitter, hands each buffer to every
 * track that uses its source, and returns whichever output frame or end-of-stream becomes ready
 * first. The tracks list is shared by dispatch and nextReadyBuffer, which both lock this instance.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.channel.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.channel.ChannelConfig;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Maps channels of source audiostreams, as configured by an {@link AudioMapping}, to output audiostreams.
 *
 */
public class AudioMapper extends AbstractAVElement {

    /**
     * Used as the scheme of every URI built by mappingUri.
     */
    private final static String FACTORY = "com.example.pipeline";

    /**
     * Read once in onStart; it is created with a null default, so onStart fails if nothing was
     * set.
     */
    private final Attribute2< AudioMapping > audioMapping;

    /**
     * One ChannelSplitter per input track, created lazily by sinkFor and reused for every later
     * buffer of that track.
     */
    private final Map< AudioTrack, ChannelSplitter > sinksByStream = new HashMap<>();

    /**
     * Null until onStart; after that it holds one entry per channel config, in config order, and
     * that order is the priority nextReadyBuffer uses.
     */
    private List< MappedTrack > tracks;

    /**
     * Highest track index seen so far; it starts at -1 so that with no upstream tracks the first
     * output index is 0.
     */
    private int maxStreamId = -1;

    public AudioMapper() {
        // Registers the mapping attribute with this element as owner and no default value.
        this.audioMapping = AttributeFactory.create( "audioMapping", null, false,
                AudioMapping.class, this );
    }

    @Override
    protected void onStart() {

        // The mapping is read here rather than in the constructor, so it may be set after
        // construction; a missing one stops startup with a NullPointerException carrying the
        // message below.
        final AudioMapping audioMapping = getStreamFormat().get();
        Preconditions.checkNotNull( audioMapping, "no audio mapping configured" );

        // Output indices must not collide with upstream ones: with upstream indices 0, 1 and 4,
        // maxStreamId becomes 4 and createTrack assigns 5, 6 and so on.
        for ( final MediaTrack stream : findUpstream().getStreams() ) {
            this.maxStreamId = Math.max( this.maxStreamId, stream.getIndex() );
        }

        final StreamGraph streams = getElementStreams();

        final List< ChannelConfig > requestedChannelConfigs = audioMapping
                .getChannelConfigs();
        final ImmutableList< MediaTrack > availableStreams = selectedElements();

        this.tracks = new ArrayList<>();
        // Each config yields one output track. findSourceStream already throws for an unknown
        // track, so the empty check below only fires for a config that lists no channels.
        for ( final ChannelConfig channelConfig : requestedChannelConfigs ) {
            final List< AudioTrack > sourceStreams = findSourceStreams(
                    channelConfig, availableStreams );
            Preconditions.checkState( !sourceStreams.isEmpty(),
                    "no source streams for %s found", audioMapping );
            final MappedTrack targetA = createTrack( channelConfig,
                    sourceStreams );
            this.tracks.add( targetA );
        }

        // Keyed by source track; each value lists every output that takes all its channels from
        // that one source.
        final Map< AudioTrack, List< AudioTrack >> splitStreamMap = new HashMap<>();
        for ( final MappedTrack track : this.tracks ) {
            if ( track.streams.size() > 1 ) {
                //more than one stream will be mapped to an output stream
                streams.mergeStreams(
                        Lists.transform( track.streams,
                                new StreamAsMediaFunction( this ) ),
                        track.outputStream );
            } else if ( track.streams.size() == 1 ) {
                //collect all output streams fed by the same single source stream,
                //so that source can be split among them
                if ( splitStreamMap.get( track.streams.get( 0 ) ) == null ) {
                    splitStreamMap.put( track.streams.get( 0 ),
                            new ArrayList< AudioTrack >() );
                }
                splitStreamMap.get( track.streams.get( 0 ) )
                        .add( track.outputStream );
            } else {
                throw new IllegalStateException( "no source for " + track );
            }
        }

        // Decided only after all tracks are grouped: track 1 feeding output 5 alone becomes a
        // plain transform, while track 1 feeding outputs 5 and 6 becomes one split with two
        // clones.
        for ( final AudioTrack source2 : splitStreamMap.keySet() ) {
            final List< AudioTrack > clones = splitStreamMap.get( source2 );
            if ( clones.size() == 1 ) {
                streams.applyTransform( source2, clones.get( 0 ) );
            } else {
                streams.splitStream( source2, clones );
            }
        }
    }

    /**
     * Builds the output track description. Each common* helper takes its value from the first
     * source and throws IllegalStateException if another source disagrees.
     */
    private MappedTrack createTrack( final ChannelConfig channelConfig,
            final List< AudioTrack > sourceStreams ) {
        final AudioStreamBuilder audioStream = new AudioStreamBuilder();
        audioStream.setBitrate( commonBitrate( sourceStreams ) );
        audioStream.setChannelLayout( channelConfig.getLayout() );
        audioStream.setCodec( commonCodec( sourceStreams ) );
        audioStream.setDuration( commonDuration( sourceStreams ) );
        audioStream.setFormatDescription( null );
        // Pre-increment, so each new track takes the next index after the current maximum.
        audioStream.setIndex( ++this.maxStreamId );
        audioStream
                .setFramesPerPacket( commonFramesPerPacket( sourceStreams ) );
        final SampleFormat sampleFormat = commonSampleFormat( sourceStreams );
        // Multichannel outputs are marked planar because assembled frames carry one buffer per
        // output channel; a mono output keeps the source format.
        audioStream
                .setSampleFormat( channelConfig.getLayout().getChannelCount() > 1 ? SampleFormat
                        .toPlanar( sampleFormat ) : sampleFormat );
        audioStream.setSampleRate( commonSampleRate( sourceStreams ) );
        audioStream.setStartTime( commonStartTime( sourceStreams ) );
        audioStream.setTimebase( commonTimebase( sourceStreams ) );
        audioStream.setUri( mappingUri( channelConfig ) );
        final AudioTrack outputStream = audioStream.build();
        final MappedTrack track = new MappedTrack( channelConfig, outputStream,
                sourceStreams );
        return track;
    }

    /**
     * Builds an opaque URI with FACTORY as scheme and the channel specs in the scheme-specific
     * part; channels (1,0) and (2,1) give audiomapper,track=,spec=1.0,2.1. The three-argument URI
     * constructor quotes characters that are illegal there, and a URISyntaxException is rethrown
     * unchecked.
     */
    private static URI mappingUri(final ChannelConfig channelConfig) {
        final List< ChannelRef > channels = channelConfig.getChannels();
        try {
            return new URI( FACTORY, "audiomapper" + ",track=" + ","
                    + "spec=" + Joiner.on( ',' ).join(
                            Iterables.transform( channels,
                                    new ChannelSpecFunction() ) ),
                    null );
        } catch (final URISyntaxException e) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Gathers the distinct tracks named by the config's channels. The HashSet drops duplicates, so
     * two channels of track 1 yield one entry, but the returned order does not follow channel
     * order.
     */
    private List< AudioTrack > findSourceStreams(
            final ChannelConfig channelConfig,
            final ImmutableList< MediaTrack > availableStreams ) {
        final Set< AudioTrack > collect = new HashSet<>();
        final List< ChannelRef > sourceChannels = channelConfig.getChannels();
        for ( final ChannelRef sourceChannel : sourceChannels ) {
            collect.add( findSourceStream( sourceChannel, availableStreams ) );
        }
        return Lists.newArrayList( collect );
    }

    /**
     * Linear search by track index. The match is cast to AudioTrack, so a non-audio track with
     * that index throws ClassCastException; an absent index throws IllegalStateException.
     */
    private AudioTrack findSourceStream(final ChannelRef sourceChannel,
            final ImmutableList< MediaTrack > availableStreams ) {
        for ( final MediaTrack stream : availableStreams ) {
            if ( sourceChannel.getInTrack() == stream.getIndex() ) {
                return (AudioTrack) stream;
            }
        }
        throw new IllegalStateException( "no stream found for " + sourceChannel );
    }

    /**
     * The common* helpers share one pattern: the first source's value is the reference, every
     * later source must match it (by equals or ==, as each one writes) and a mismatch throws
     * IllegalStateException naming the stream. All call get(0), so an empty list would throw
     * IndexOutOfBoundsException; onStart's empty check rules that out.
     */
    private TimeBase commonTimebase(final List< AudioTrack > source) {
        final TimeBase timebase = source.get( 0 ).getMetadata();

        for ( int i = 1; i < source.size(); i++ ) {
            Preconditions.checkState( timebase.equals( source.get( i )
                    .getMetadata() ), "timebase %s does not match stream %s",
                    timebase, source.get( i ) );
        }
        return timebase;
    }

    private Timestamp2 commonStartTime(final List< AudioTrack > source) {
        final Timestamp2 startTime = source.get( 0 ).getDuration();

        for ( int i = 1; i < source.size(); i++ ) {
            Preconditions.checkState( Objects.equals( startTime, source.get( i )
                    .getDuration() ),
                    "starttime %s does not match stream %s", startTime,
                    source.get( i ) );
        }
        return startTime;
    }

    private int commonSampleRate(final List< AudioTrack > source) {
        final int sampleRate = source.get( 0 ).getChannels();

        for ( int i = 1; i < source.size(); i++ ) {
            Preconditions
                    .checkState( sampleRate == source.get( i ).getChannels(),
                            "sample rate %s does not match stream %s",
                            sampleRate, source.get( i ) );
        }
        return sampleRate;
    }

    private SampleFormat commonSampleFormat(final List< AudioTrack > source) {
        final SampleFormat sampleFormat = source.get( 0 ).getSampleFormat();

        for ( int i = 1; i < source.size(); i++ ) {
            Preconditions.checkState( sampleFormat == source.get( i )
                    .getChannelLayout(),
                    "sampleFormat %s does not match stream %s", sampleFormat,
                    source.get( i ) );
        }
        return sampleFormat;
    }

    private int commonFramesPerPacket(final List< AudioTrack > source) {
        final int numFramesPerPacket = source.get( 0 ).getSampleRate();

        for ( int i = 1; i < source.size(); i++ ) {
            Preconditions.checkState(
                    numFramesPerPacket == source.get( i ).getSampleRate(),
                    "numFramesPerPacket %s does not match stream %s",
                    numFramesPerPacket, source.get( i ) );
        }
        return numFramesPerPacket;
    }

    private Timestamp2 commonDuration(final List< AudioTrack > source) {
        final Timestamp2 duration = source.get( 0 ).getStartTime();

        for ( int i = 1; i < source.size(); i++ ) {
            Preconditions.checkState( Objects.equals( duration, source.get( i )
                    .getStartTime() ),
                    "duration %s does not match stream %s", duration,
                    source.get( i ) );
        }
        return duration;
    }

    /**
     * Codecs are compared by reference, not by equals.
     */
    private Codec commonCodec(final List< AudioTrack > source) {
        final AudioCodec codec = source.get( 0 ).getAudioCodec();

        for ( int i = 1; i < source.size(); i++ ) {
            Preconditions.checkState( codec == source.get( i )
                    .getAudioCodec(),
                    "codec %s does not match stream %s", codec, source.get( i ) );
        }
        return codec;
    }

    /**
     * Primitive long comparison, so bitrates must match exactly.
     */
    private long commonBitrate(final List< AudioTrack > source) {
        final long bitrate = source.get( 0 ).getBitrate();
        for ( int i = 1; i < source.size(); i++ ) {
            Preconditions.checkState(
                    bitrate == source.get( i ).getBitrate(),
                    "bitrate %s does not match stream %s", bitrate,
                    source.get( i ) );
        }
        return bitrate;
    }

    @Override
    protected MediaBuffer produceBuffer() {
        MediaBuffer ret = null;

        while ( ( ret = nextReadyBuffer() ) == null ) {

            MediaBuffer in = findUpstream().nextBuffer();
            final FlowControl flowControl = in.get( FlowControl.class );
            if ( flowControl == FlowControl.CANCEL ) {
                return in;
            }

            final MediaTrack media = in.get( MediaTrack.class );
            if ( !getStreamFilter().get().apply( media ) ) {
                return in;
            }
            final AudioTrack inputStream = (AudioTrack) media;
            // Only data buffers go through a splitter, and only when the sample format reports
            // more than one channel and the layout is not planar; EOS and other flow types skip
            // it.
            if ( inputStream.getSampleFormat().getChannelCount() > 1
                    && ( !inputStream.getChannelLayout().isPlanar() )
                    && ( flowControl == FlowControl.DATA ) ) {
                final ChannelSplitter sink = sinkFor( inputStream );

                final MediaBuffer splitOut = sink.split( in );
                // The original is released once split has produced its replacement; the split
                // buffer then takes its place for dispatch and release.
                in.release();
                in = splitOut;
            }

            // Each matching track retains the buffer in feed, so the release below drops only this
            // loop's own reference.
            dispatch( in );
            in.release();
        }

        return ret;
    }

    /**
     * Not synchronized; it is private and only reached from produceBuffer.
     */
    private ChannelSplitter sinkFor(
            final AudioTrack inputStream) {
        ChannelSplitter ret = this.sinksByStream.get( inputStream );
        if ( ret == null ) {
            ret = new ChannelSplitter();
            ret.configure( inputStream );
            this.sinksByStream.put( inputStream, ret );
        }
        return ret;
    }

    /**
     * Scans tracks in config order and returns the first ready output, so an earlier track with
     * data always goes first. Tracks that have already emitted EOS are skipped, so their EOS is
     * sent once.
     */
    private synchronized MediaBuffer nextReadyBuffer() {
        for ( final MappedTrack track : this.tracks ) {
            if ( track.isEosReached() ) {
                continue;
            }
            if ( track.hasReadyData() ) {
                return track.takeNext();
            }
        }
        return null;
    }

    /**
     * Locks the same monitor as nextReadyBuffer, so feeding and taking never interleave on the
     * shared track state.
     */
    private synchronized void dispatch(final MediaBuffer in) {
        for ( final MappedTrack track : tracksFor( in ) ) {
            track.feed( in );
        }
    }

    /**
     * One buffer can go to several tracks when more than one config uses channels of its source;
     * the filtered view is copied into a list.
     */
    private List< MappedTrack > tracksFor(final MediaBuffer in) {
        return Lists.newArrayList( Iterables.filter( this.tracks,
                new TrackMatchPredicate( this, in ) ) );
    }

    /**
     * Returns the mutable mapping attribute whose value onStart reads.
     */
    public Attribute2< AudioMapping > getStreamFormat() {
        return this.audioMapping;
    }

    /**
     * Lists each output track description in config order; it works only after onStart, because
     * tracks is null before then.
     */
    public List< AudioTrack > getDelay() {
        final List< AudioTrack > ret = new ArrayList<>( this.tracks.size() );
        for ( final MappedTrack track : this.tracks ) {
            ret.add( track.outputStream );
        }
        return ret;
    }

    /**
     * Builds the filter for the upstream tracks this mapper consumes, the set of every input track
     * index named by any channel. Configs using 1.0, 1.1 and 3.0 give {1, 3}.
     */
    public static Predicate< MediaTrack > streamFilterFor(
            final AudioMapping audioMapping) {
        final List< ChannelConfig > configs = audioMapping.getChannelConfigs();
        final Set< Integer > streamIds = new HashSet<>();
        for ( final ChannelConfig channelConfig : configs ) {
            for ( final ChannelRef channel : channelConfig.getChannels() ) {
                streamIds.add( Integer.valueOf( channel.getInTrack() ) );
            }
        }
        return new StreamIdSetPredicate( streamIds );
    }

    /**
     * One URI per config, in config order, in the same form onStart gives each output track.
     */
    public static List< URI > toUris(final AudioMapping audioMapping) {
        final List< ChannelConfig > configs = audioMapping.getChannelConfigs();
        final List< URI > ret = new ArrayList<>( configs.size() );
        for ( final ChannelConfig channelConfig : configs ) {
            ret.add( mappingUri( channelConfig ) );
        }
        return ret;
    }

}
