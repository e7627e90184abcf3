/*
 * Builds a container the way the metadata reader describes an MP4 file, with 25p progressive video
 * and mono 44.1 kHz audio. It then checks the time base that StartTimes derives from it. Finally
 * it checks the format name and audio rate that ClipFactory gives the resulting clip.
 */
package de.lanteno.apple.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.fcpxml.Project;
import de.lanteno.apple.fcpxml.SequenceGroup;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.container.impl.AVContainerBuilder;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.components.StartTimes;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClipFactoryTest {

    @Test
    void aProgressive25pClipWith44kAudioIsTimedOnItsFramesAndExportedAsP25() {
        // as the metadata reader builds a 25p progressive clip with AAC audio: fixed frame rate, 1024 frames a packet
        TimeBase videoBase = TimeBase.of(1, 12800), audioBase = TimeBase.of(1, 44100);
        VideoStreamBuilder video = new VideoStreamBuilder().setFrameRate(FrameRate.FPS_25).setFixedFrameRate(true)
                .setWidth(640).setHeight(360);
        video.setFieldOrderCode(ScanOrder.PROGRESSIVE);
        // 51200 ticks at 1/12800 is 4 seconds, which is 100 frames at 25 fps and matches the
        // container's 4-second duration.
        video.setTimeBase(videoBase).setDuration(TimeValue.of(51200, videoBase));
        AudioStreamBuilder audio = new AudioStreamBuilder().setSampleRate(44100).setNumFramesPerPacket(1024)
                .setChannelLayout(ChannelLayout.MONO);
        // 176400 samples at 1/44100 is also 4 seconds, so audio and video end together.
        audio.setTimeBase(audioBase).setDuration(TimeValue.of(176400, audioBase));
        List<Stream2> streams = List.of(video.buildVideoStream(), audio.buildAudioStream());
        MediaContainer container = new AVContainerBuilder().setFormat(ContainerFormat.MP4)
                .setDuration(TimeValue.of(4, TimeBase.SECONDS)).setStartTime(TimeValue.ZERO).setStreams(streams).build();

        // The expected time base is one video frame (1/25), not the stream's 1/12800 tick.
        assertEquals(TimeBase.of(1, 25), StartTimes.getTimeBase(container));

        Project project = new Project(FcpxVersionSpec.V_1_6);
        Clip clip = ClipFactory.createClip(FileUtils.toItem(new File("/media/b.mp4")), container,
                new SequenceGroup(project, "event"), URI.create("file:/media/b.mp4"), false);
        // The expected name combines width, height, "p" for the progressive scan and the rate of
        // 25.
        assertEquals("FFVideoFormat640x360p25", clip.getFormat().getName());
        // The audio rate comes from the audio stream's 44100 sample rate.
        assertEquals(44100, clip.getAssetResource().getAudioRate());
    }
}
