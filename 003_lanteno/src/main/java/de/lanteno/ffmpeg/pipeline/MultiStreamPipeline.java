/*
 * Acts as a source element whose output comes from a list of sink-style filter pipes instead of an
 * upstream stream. linkSelectors builds a synthetic input stream for each pipe (video from this
 * element's width, height and frame rate, audio from the pipe's own attributes), configures the
 * pipe with it and adds the resulting stream to the stream graph. It then picks a selector: a
 * single pipe is read directly, several are interleaved by the duration each has produced. produce
 * asks that selector for the next buffer, so linkSelectors must run before produce.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.base.Pair;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class MultiStreamPipeline extends AVElement {

    /**
     * Width, height and frame rate apply only to the video stream built for a BufferSinkFilter.
     */
    private final Attribute2<Integer> width = AttributeFactory.create("width", 640, false, Integer.class, this);
    private final Attribute2<Integer> height = AttributeFactory.create("height", 320, false, Integer.class, this);
    private final Attribute2<FrameRate> frameRate = AttributeFactory.create("frameRate", FrameRate.DEFAULT, false, FrameRate.class, this);

    private final Attribute2<List<FilterPipe>> filters;
    private FrameSelector frameSelector;

    public MultiStreamPipeline() {
        // The attribute is created with the raw List class, so the element type is not checked
        // when pipes are set.
        filters = AttributeFactory.create("filter", new ArrayList<>(), false, List.class, this);
    }


    @Override
    public void linkSelectors() {
        StreamGraph conf = getStreamView();
        List<FilterPipe> filters = this.filters.getValue();
        for (FilterPipe filter : filters) {
            // The output track of each configured filter becomes one stream of this element. Only
            // BufferSinkFilter and AudioSinkFilter are accepted; any other filter type throws.
            Stream2 trackIn = createStream(filter);
            // configure builds each pipe's filter graph here, so the filter descriptor and sink
            // attributes must be set before linkSelectors.
            conf.addStream(filter.configure(trackIn).getStream());
        }

        // An empty filter list leaves the graph without out streams and fails here with
        // IllegalStateException.
        Preconditions.checkState(!conf.getOutStreams().isEmpty(),
                "Pipeline failed! No stream selected.");
        if (filters.size() == 1) {
            frameSelector = new FirstStreamSelector();
        }else {
            frameSelector = new MergingSelector();
        }
    }

    @Override
    protected MediaBuffer produce() {
        // The attribute is read on every call, so the selector gets whatever list is set at that
        // moment.
        List<FilterPipe> filters = getFilterPipes().getValue();
        return frameSelector.select(filters);
    }

    private Stream2 createStream(FilterPipe filter) {
        Stream2 trackIn= null;
        // idx is local to this call, so each built stream gets index 0.
        int idx = 0;
        if (filter instanceof BufferSinkFilter) {
            BufferSinkFilter bufferSinkFilter  = ((BufferSinkFilter)filter);
            VideoStreamBuilder videoBuilder = new VideoStreamBuilder();
            videoBuilder.setFrameRate(frameRate.getValue());
            videoBuilder.setFixedFrameRate(true);
            videoBuilder.setIndex(idx ++);
            videoBuilder.setFieldOrder(ScanType.PROGRESSIVE);
            videoBuilder.setStartTime(TimeValue.ZERO);
            videoBuilder.setColorPrimaries((ColorPrimaries)null);
            videoBuilder.setHeight(height.getValue());
            videoBuilder.setWidth(width.getValue());
            videoBuilder.setTimestamps((long[])null);
            videoBuilder.setPixelAspectRatio(AspectRatio.of(1, 1));
            // The pixel format comes from the sink's own attribute, so the synthetic source stream
            // matches what the sink delivers.
            videoBuilder.setPixelFormat(bufferSinkFilter.createSinkFilter().getValue());
            videoBuilder.setCodec(Codec2.RAW_VIDEO);
            videoBuilder.setTimeBase(null);
            videoBuilder.setBitRate(-1L);
            // Replaces the unset (null) time base above, so the final time base is derived from the
            // frame rate.
            videoBuilder.setTimeBase(TimeBase.of(frameRate.getValue()));
            try {
                FilterConfig args = bufferSinkFilter.getFilterDescriptor().getValue();
                // The URI records the source filter name and its arguments, computed from an
                // intermediate build of the stream so far; on a syntax error the trace is printed
                // and no URI is set here.
                videoBuilder.setUri(new URI("FFFilterSource", args.getName() + "=" + args.getArguments(videoBuilder.build()), null));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            trackIn = videoBuilder.build();
        } else if (filter instanceof AudioSinkFilter) {
            AudioSinkFilter audioFilter = ((AudioSinkFilter)filter);
            AudioStreamBuilder audioBuilder = new AudioStreamBuilder();
            audioBuilder.setBitRate(-1L);
            audioBuilder.setTimeBase(null);
            audioBuilder.setIndex(idx ++);
            audioBuilder.setStartTime(TimeValue.ZERO);
            audioBuilder.setNumFramesPerPacket(1);
            // Replaces the unset (null) time base above with a time base of 1/1.
            audioBuilder.setTimeBase(TimeBase.of(1L, 1L));
            audioBuilder.setChannelLayout(audioFilter.getChannelLayout().getValue());
            audioBuilder.setSampleFormat(audioFilter.createSinkFilter().getValue());
            audioBuilder.setSampleRate(audioFilter.getSampleRate().getValue());
            try {
                FilterConfig args = audioFilter.getFilterDescriptor().getValue();
                // Same as for video: the arguments come from an intermediate build, and a syntax
                // error only prints the trace.
                audioBuilder.setUri(new URI("FFFilterSource", args.getName() + "=" + args.getArguments(audioBuilder.buildAudioStream()), null));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            trackIn = audioBuilder.buildAudioStream();
        }else {
            throw new IllegalStateException("unknown filter type");
        }
        return trackIn;
    }

    private interface FrameSelector {
        MediaBuffer select(List<FilterPipe> t);
    }

    /**
     * Reads from the only filter.
     */
    private static class FirstStreamSelector implements FrameSelector {

        @Override
        public MediaBuffer select(List<FilterPipe> t) {
            // Each call polls the first pipe with null input, asking for output without pushing
            // new data.
            return t.get(0).process2(null);
        }
    }

    /**
     * Interleaves the filters, always reading from the one with the lowest accumulated duration.
     */
    private static class MergingSelector implements FrameSelector {

        /**
         * Pairs each pipe with the seconds of media it has produced; the queue orders by that
         * total, so the pipe furthest behind is polled first.
         */
        PriorityQueue<Pair<FilterPipe, Long>> queue = new PriorityQueue<>(1, new Comparator<Pair<FilterPipe, Long>>() {
            @Override
            public int compare(Pair<FilterPipe, Long> o1, Pair<FilterPipe, Long> o2) {
                return o1.second.compareTo(o2.second);
            }
        });
        
        @Override
        public MediaBuffer select(List<FilterPipe> t) {
            // The queue is filled on the first call only; later changes to the list are not picked
            // up.
            if(queue.isEmpty()) {
                for (FilterPipe filter : t) {
                    queue.add(Pair.of(filter, 0L));
                }
            }
            Pair<FilterPipe, Long> p = queue.poll();
            MediaBuffer result = p.first.process2(null);
            if (result == null) {
                // A pipe with nothing to deliver goes back with its total unchanged, so while that
                // total is the lowest it is polled again on the next call.
                queue.offer(p);
                return null;
            }
            // Example: pipes A and B start at 0; A returns a 2-second buffer and re-enters at 2,
            // so B, still at 0, is read next.
            queue.offer(Pair.of(p.first, p.second + result.getDuration().toSeconds()));
            return result;
        }
    }

    public Attribute2<Integer> getWidth() {
        return width;
    }

    public Attribute2<Integer> getHeight() {
        return height;
    }

    public Attribute2<FrameRate> getFrameRate() {
        return frameRate;
    }

    public Attribute2<List<FilterPipe>> getFilterPipes() {
        return filters;
    }
}
