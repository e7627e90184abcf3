/*
 * Round-trips container metadata through MediaXmlConverter. It builds a 10-second MP4
 * MediaContainer holding one 1920x1080 H264 stream at 25 fps, with bit rate, timecode and format
 * labels set. It turns the container into an XML Element with containerMetadataElement, parses it
 * back with parseContainerMetadata, and compares the container fields and the main video stream's
 * time base, width and frame rate.
 */
package de.lanteno.media.components.i.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.container.impl.AVContainerBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.codec.ContainerFormat;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class MediaXmlConverterTest {

    @Test
    void containerMetadataReadsBackFromItsXml() {
        VideoStreamBuilder video = new VideoStreamBuilder();
        video.setCodec(Codec2.H264);
        video.setTimeBase(TimeBase.of(1, 25));
        // 250 ticks of 1/25 s make 10 s, matching the container's duration of 10 in SECONDS.
        video.setDuration(TimeValue.of(250, TimeBase.of(1, 25)));
        video.setFrameRate(FrameRate.FPS_25);
        video.setWidth(1920);
        video.setHeight(1080);
        List<Stream2> streams = new ArrayList<>();
        // The video stream is the only stream, so getMainVideoStream below can only return it.
        streams.add(video.buildVideoStream());
        MediaContainer container = new AVContainerBuilder()
                .setFormat(ContainerFormat.MP4)
                .setBitRate(8000000)
                .setDuration(TimeValue.of(10, TimeBase.SECONDS))
                .setStartTime(TimeValue.ZERO)
                .setTimecode(Timecode.ofTicks(FrameRate.FPS_25, 100))
                .setFormatName("mov,mp4")
                .setFormatLongName("QuickTime / MOV")
                .setMaterialPackageId("isom")
                .setOperationalPatternLabel("Lavf")
                .setStreams(streams)
                .build();

        MediaXmlConverter converter = MediaXmlConverter.create();
        Element element = converter.containerMetadataElement(container);
        // The parse reads only the Element just produced; nothing else connects the original
        // container to the result.
        MediaContainer read = converter.parseContainerMetadata(element, true);

        assertEquals(ContainerFormat.MP4, read.getFormat());
        assertEquals(8000000, read.getBitRate());
        // Durations are compared with equals, so the time value must come back equal, not merely
        // close.
        assertEquals(container.getDuration(), read.getDuration());
        assertEquals(container.getTimecode().toString(), read.getTimecode().toString());
        assertEquals("mov,mp4", read.getFormatName());
        assertEquals("QuickTime / MOV", read.getFormatLongName());
        assertEquals("isom", read.getMaterialPackageId());
        assertEquals("Lavf", read.getOperationalPatternLabel());
        // Only time base, width and frame rate are checked on the stream; the codec and height set
        // above are not asserted.
        VideoStream readVideo = read.getMainVideoStream();
        assertEquals(TimeBase.of(1, 25), readVideo.getTimeBase());
        assertEquals(1920, readVideo.getWidth());
        assertEquals(FrameRate.FPS_25, readVideo.getFrameRate());
    }
}
