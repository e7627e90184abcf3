/*
 * Turns an ARRIRAW clip header into container metadata with a single video track. The constructor
 * derives the frame rate, duration, bit rate and start time from the camera section and the frame
 * range. It also copies the timestamp, label, description and timecode. It then collects every
 * CameraProperty-annotated getter of the header sections into extensions. createStreamInfo then
 * builds the track from the image data and content sections. It reuses the duration and startTime
 * fields, so it must run after the constructor sets them.
 */
package de.lanteno.arriraw.decoder;

import com.google.common.io.BaseEncoding;

import de.lanteno.arriraw.header.ArriFileHeaderV3;
import de.lanteno.arriraw.header.CameraDeviceInformation;
import de.lanteno.arriraw.header.CameraProperty;
import de.lanteno.arriraw.header.ImageContentInformation;
import de.lanteno.arriraw.header.ImageDataInformation;
import de.lanteno.base.ClassUtils;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A MediaFile implementation for ArriRaw files.
 */
public class ArriRawVideoStream extends de.lanteno.media.av.builder.ContainerBuilder.ContainerImpl {

    private static final Logger LOG = LoggerFactory.getLogger(ArriRawVideoStream.class);

    /**
     * startIndex and endIndex are inclusive. rawSize is the total byte size, or -1 when unknown.
     */
    public ArriRawVideoStream(ArriFileHeaderV3 header, long startIndex, long endIndex, long rawSize) {

        format = ContainerFormat.ARRIRAW;

        CameraDeviceInformation cdi = header.cameraDeviceInfo();

        FrameRate frameRate = FrameRate.ofFloat(cdi.ProjectFps());
        // The range is inclusive, so startIndex 0 and endIndex 99 at 25 fps give 100 frames,
        // stored as 4,000,000 microseconds.
        duration = RationalTime.ofFrameRate(endIndex - startIndex + 1, frameRate).convertTo(TimeBase.MICROSECONDS);

        if (rawSize == -1) {
            bitRate = -1;
        } else {
            // The bit rate is bits divided by seconds: 400,000,000 bytes over those 4 seconds give
            // 800,000,000 bits per second.
            bitRate = (long) (rawSize * 8 / duration.toSeconds());
        }

        // Unlike duration, the start time stays in frame units of the project frame rate.
        startTime = RationalTime.ofFrameRate(startIndex, frameRate);
        try {
            // A date that cannot be converted is only logged, and acquisitionTimestamp keeps its
            // prior value.
            acquisitionTimestamp = cdi.DateTime().toInstant().toEpochMilli();
        } catch (DateTimeException e) {
            LOG.error("Could not parse arri image creation date and time", e);
        }
        label = String.format("%s (Rev. %s)", cdi.CameraModel(), cdi.CameraRevision());
        description = cdi.FirmwareVersion() + "";

        String timecodeString = cdi.Master_TC();
        // When there is no master timecode string, timecode stays null.
        timecode = timecodeString != null ? Timecode.parse(frameRate, timecodeString) : null;

        List<Object> infos = new LinkedList<>();
        infos.add(header.rootInfo());
        infos.add(header.imageDataInfo());
        infos.add(header.imageContentInfo());
        infos.add(header.cameraDeviceInfo());
        infos.add(header.lensDataInfo());
        // NdFilter is a subsection of the lens data, so its own annotated getters are scanned as a
        // separate entry.
        infos.add(header.lensDataInfo().NdFilter());
        infos.add(header.vfxInfo());
        infos.add(header.clipInfo());

        for (Object info : infos) {
            for (Method method : ClassUtils.getMatchingMethods(info.getClass(), m -> m != null && m.isAnnotationPresent(CameraProperty.class))) {
                CameraProperty cp = method.getAnnotation(CameraProperty.class);
                try {
                    Object val = method.invoke(info);
                    // Null values and blank strings are skipped, and strings are stored trimmed,
                    // so "  ABC " is stored as "ABC".
                    if (val != null && (!(val instanceof String) || !((String) val).trim().isEmpty())) {
                        extensions.put(cp.key(), val instanceof String ? ((String) val).trim() : val);
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // A getter that fails is logged and skipped, and the remaining properties are
                    // still read.
                    LOG.error("Error retrieving additional metadata, method: {}", method.getName(), e);
                }
            }
        }

        List<Track> trackInfos = new ArrayList<>();

        trackInfos.add(createStreamInfo(header, bitRate, frameRate));

        streams = trackInfos;
    }

    private VideoTrack createStreamInfo(ArriFileHeaderV3 header, long bitRate, FrameRate fps) {

        ImageDataInformation did = header.imageDataInfo();
        ImageContentInformation ici = header.imageContentInfo();
        CameraDeviceInformation cdi = header.cameraDeviceInfo();

        VideoStreamBuilder builder = new VideoStreamBuilder();

        builder.setCodec(Codec2.ARRIRAW);
        builder.setTimeBase(fps.getTimeBase());
        builder.setBitRate(bitRate);
        builder.setDuration(duration);
        builder.setStartTime(startTime);
        builder.setIndex(0);
        builder.setSourceIndex(0);
        try {
            // Base16 gives two uppercase hex digits per UMID byte, so the bytes 0x0A and 0xFF give
            // ari:0AFF. If the URI is rejected, the track is built without one.
            builder.setUri(new URI("ari:" + BaseEncoding.base16().encode(cdi.SMPTE_UMID())));
        } catch (URISyntaxException ignored) {
        }

        builder.setFrameRate(fps);
        builder.setFixedFrameRate(true);

        builder.setWidth(did.Width());
        builder.setHeight(did.Height());
        // orElse takes a value, so the rational fallback is built even when a known ratio matches.
        AspectRatio par = AspectRatio.findKnown(ici.PixelAspectRatio())
            .orElse(AspectRatio.fromRatio(ici.PixelAspectRatioAsRational()));

        builder.setPixelAspectRatio(par);
        // The track is always described as 16-bit-per-channel little-endian RGB, progressive, with
        // rotation 0 and no color metadata set.
        builder.setPixelFormat(PixelFormat.RGB48LE);
        builder.setInterlaceMode(ScanOrder.PROGRESSIVE);

        builder.setPackedLongs((long[]) null);
        builder.setRotationAngle(0);
        builder.setTransferCharacteristics((ColorSpace) null);
        builder.setColorMatrix((ColorMatrix) null);
        builder.setColorRange((ColorRange) null);
        builder.setColorGamma(null);
        return builder.buildVideoStream();
    }
}
