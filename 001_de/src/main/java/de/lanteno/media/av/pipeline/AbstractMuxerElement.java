/*
 * Base for elements that write streams into a container. It exposes the container settings as
 * attributes and keeps a log of packets recorded through addPacket, readable as a copied list or
 * as one text line per packet. Buffers are pulled from the upstream element unchanged, so
 * getBuffer's checks are the only processing. findConfig matches per-stream configuration to a
 * stream by URI.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.base.LineSeparators;
import de.lanteno.content.ByteSink;
import de.lanteno.content.WriteOption;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.Timecode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractMuxerElement
    extends AVElement
    implements StreamInfo
{

    private Attribute2<ByteSink> output;
    private Attribute2<MediaOption> muxer;
    private Attribute2<List<StreamConfig>> streamConfigs;
    private Attribute2<Boolean> streamMultithreading;
    private Attribute2<Boolean> interleave;
    private Attribute2<WriteOption> writeOption;
    private Attribute2<Timecode> timecode;
    private Attribute2<Date> creationTime;
    private Attribute2<String> reelName;
    private Attribute2<Boolean> collectStatistics;
    /**
     * Packets in the order addPacket was called.
     */
    private List<Packet> streams = new ArrayList<Packet>();
    private Attribute2<Boolean> useFastStart;
    private Attribute2<String> xmpData;

    /**
     * Returns the first configuration whose URI attribute equals the stream's URI, or null when
     * none matches.
     */
    protected StreamConfig findConfig(final List<StreamConfig> list, final Stream2 stream)
    {
        return Iterables.find(list, new StreamConfigMatcher(this, stream), null);
    }

    /**
     * Defaults: interleave on; stream multithreading, statistics and fast start off; creation time
     * set to the construction instant; everything else null. Each instance gets its own empty
     * config list.
     */
    public AbstractMuxerElement()
    {
        this.output = AttributeFactory.create("output", (ByteSink) null, false, ByteSink.class, this);
        this.muxer = AttributeFactory.create("muxer", (MediaOption) null, false, MediaOption.class, this);
        this.streamConfigs = AttributeFactory.create("streamConfigs", (new ArrayList<StreamConfig>()), false, List.class, this);
        this.streamMultithreading = AttributeFactory.create("streamMultithreading", (false), false, Boolean.class, this);
        this.interleave = AttributeFactory.create("interleave", (true), false, Boolean.class, this);
        this.writeOption = AttributeFactory.create("writeOption", (WriteOption) null, false, WriteOption.class, this);
        this.timecode = AttributeFactory.create("timecode", (Timecode) null, false, Timecode.class, this);
        this.creationTime = AttributeFactory.create("creationTime", (new Date()), false, Date.class, this);
        this.reelName = AttributeFactory.create("reelName", (String) null, false, String.class, this);
        this.collectStatistics = AttributeFactory.create("collectStatistics", (false), false, Boolean.class, this);
        this.useFastStart = AttributeFactory.create("useFastStart", (false), false, Boolean.class, this);
        this.xmpData = AttributeFactory.create("xmpData", (String) null, false, String.class, this);
    }

    @Override
    public Attribute2<ByteSink> getOutput()
    {
        return this.output;
    }

    @Override
    public Attribute2<MediaOption> getMuxer()
    {
        return this.muxer;
    }

    @Override
    public Attribute2<List<StreamConfig>> getStreamConfigs()
    {
        return this.streamConfigs;
    }

    public Attribute2<Boolean> getStreamMultithreading()
    {
        return this.streamMultithreading;
    }

    @Override
    public Attribute2<Boolean> getInterleave()
    {
        return this.interleave;
    }

    @Override
    public Attribute2<Boolean> getUseFastStart()
    {
        return this.useFastStart;
    }

    @Override
    public Attribute2<Boolean> getCollectStatistics()
    {
        return this.collectStatistics;
    }

    /**
     * Returns a copy, so callers cannot change the packet log.
     */
    @Override
    public List<Packet> getStreams2()
    {
        return new ArrayList<Packet>(this.streams);
    }
    
    /**
     * One packet per line, each in its toString form.
     */
    @Override
    public String getName3()
    {
        return Joiner.on(LineSeparators.lineSeparator()).join(streams);
    }

    @Override
    public Attribute2<WriteOption> getWriteOption()
    {
        return this.writeOption;
    }

    @Override
    public Attribute2<Timecode> getTimecode()
    {
        return this.timecode;
    }

    @Override
    public Attribute2<Date> getCreationTime()
    {
        return this.creationTime;
    }

    @Override
    public Attribute2<String> getReelName()
    {
        return this.reelName;
    }

    @Override
    public Attribute2<String> getXmpData()
    {
        return this.xmpData;
    }

    /**
     * Records the stream together with the sample's timing values as read now.
     */
    protected void addPacket(final Stream2 Stream2, final Sample sample)
    {
        streams.add(new Packet(Stream2, sample));
    }

    
    /**
     * Pass-through: this returns the upstream buffer, which the inherited getBuffer then checks
     * and tags.
     */
    @Override
    protected MediaBuffer produce()
    {
        final AVElement upstream = findUpstream();
        return upstream.getBuffer();
    }
}
