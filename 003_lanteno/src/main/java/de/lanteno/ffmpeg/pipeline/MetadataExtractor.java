/*
 * Fills a container description from an opened FFmpeg format context and its container-level
 * metadata dictionary. The constructor resolves the container format first, then creates one
 * reader per FFmpeg stream (video readers receive that format), uses those readers to derive the
 * timecode, and converts them into the track list last. Scalar fields such as bit rate, duration,
 * start time and creation time fall back to defaults when FFmpeg reports its no-pts sentinel or a
 * key is missing. Every raw metadata entry is also copied into the extension map.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.DateFormats;
import de.lanteno.content.InputSource2;
import de.lanteno.ffmpeg.FfmpegFormats;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.demux.MediaIndex;
import de.lanteno.ffmpeg.pipeline.demux.StreamIndex;
import de.lanteno.jni.PPointer;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Demuxer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.ContainerBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.xml2.XmlUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataExtractor extends ContainerBuilder.ContainerImpl
{
  private static final Logger LOGGER = LoggerFactory.getLogger(MetadataExtractor.class);

  MetadataExtractor(InputSource2 input, AVFormatContext fc)
  {
    LOGGER.debug("Extracting metadata for {}", input);
    Stopwatch sw = Stopwatch.createStarted();
    Map<String, String> metadata = AVDictionary.avDictToMap(fc.metadata());
    format = detectContainer(fc, metadata);

    // Inspect streams
    List<MediaStreamReader> streams = createStreams(input, fc, metadata, format);

    // MP4 files with MJPEG video are MOV files at the same time
    if (ContainerFormat.MP4.equals(format) && streams.getFirst().codec.equals(Codec2.MJPEG)) {
      format = ContainerFormat.MOV;
    }

    // FFmpeg marks unknown values with noPtsValue; the bit rate then becomes -1.
    bitRate = fc.bit_rate() != AVUtilLib.noPtsValue ? fc.bit_rate() : -1L;
    
    long duration = fc.duration();

    // Duration stays unset when FFmpeg reports none and the input is not a MediaIndex.
    if (duration != AVUtilLib.noPtsValue) {
      this.duration = RationalTime.ofTicks(duration);
    } else if (input instanceof MediaIndex) {
      this.duration = ((MediaIndex)input).getRange();
    }
    // A missing start time defaults to zero rather than to an unknown marker.
    startTime = fc.start_time() != AVUtilLib.noPtsValue ? RationalTime.ofTicks(fc.start_time()) : RationalTime.ZERO;
    acquisitionTimestamp = parseCreationTime(metadata);

    timecode = deriveTimecode(metadata, streams);
    label = getEncoderInfo(metadata, format);

    // MXF-only identifiers; for other formats these fields are not assigned here.
    if (ContainerFormat.MXF.equals(format)) {
      description = Strings.emptyToNull(getTrimmedValue(metadata, "product_version"));
      materialPackageId = metadata.get("material_package_umid");
      altPackageId = metadata.get("operational_pattern_ul");
    }
    // All raw keys are added, including those already mapped to fields above.
    extensions.putAll(metadata);
    super.streams = collectStreamInfo(streams);
    LOGGER.debug("Extracting metadata took {}", sw);
  }

  /**
   * Resolves the format from the demuxer FFmpeg chose: a demuxer with one format decides directly,
   * MOV/MP4 is split by brand tags, MPEG-TS is fixed, and other shared demuxers fall back to the
   * extension. Throws PipelineException for an unknown demuxer or when no format fits.
   */
  private static ContainerFormat detectContainer(AVFormatContext fc, Map<String, String> metadata)
  {
    final String demuxerName = fc.iformat().get().name();
    final Demuxer demuxer = FfmpegFormats.findByName(demuxerName);
    if (demuxer == null) {
      throw new PipelineException("Demuxer '%s' not known", demuxerName);
    }
    Set<ContainerFormat> knownFormats = demuxer.getFormats();
    
    final ContainerFormat format;

    if (knownFormats.size() == 1) {
      format = knownFormats.iterator().next();
    } else if (FfmpegFormats.MOV_MP4 == demuxer) {
      format = ContainerFormat.fromBrands(metadata.get("major_brand"), metadata.get("compatible_brands"));
    } else if (FfmpegFormats.MPEGTS == demuxer) {
      format = ContainerFormat.MPEG_TS;
    } else {
      // The extension of the text read from fc.url() is matched against each format's extensions. No match leaves
      // format null and causes the exception below.
      String head = fc.url().asBytePointer().readUtf8(1024);
      
      if (head != null) {
        head = head.toLowerCase(Locale.ENGLISH);
        // Keeps the text after the last dot, so "clip.MXF" gives "mxf"; without a dot the whole
        // lowercased text is compared.
        head = head.substring(head.lastIndexOf('.') + 1);
        ContainerFormat fm = null;
        for (ContainerFormat f : knownFormats) {
          if (f.getExtensions().contains(head)) {
            fm = f;
            break;
          }
        }
        format = fm;
      } else {
        // Without readable text the first format in the set's iteration order is assumed.
        format = knownFormats.iterator().next();
        LOGGER.warn("Could not detect format reliably. Assuming {}", format);
      }
    }
    
    if (format == null) {
      throw new PipelineException("Could not determine container format, demuxer: '%s', options: '%s'", demuxer, demuxer.getFormats());
    }
    
    return format;
  }
  
  /**
   * Creates one reader per FFmpeg stream in stream order. For a MediaIndex input each reader gets
   * the index entry with the matching streamIndex, or null when none matches. Data and unknown
   * streams both become DataStream; any other type throws.
   */
  private static List<MediaStreamReader> createStreams(InputSource2 input, AVFormatContext fc, Map<String, String> metadata, ContainerFormat fmt)
  {
    List<MediaStreamReader> streams = new ArrayList<>();
    PPointer _streams = fc.streams();

    for (int i = 0; i < fc.nb_streams(); i++) {
      AVStream ff_stream = (AVStream) _streams.getPointerAt(i).get();
      StreamIndex index = null;

      if (input instanceof MediaIndex) {
        final int _i = i;
        index = ((MediaIndex) input).getStreams().stream().filter(s -> _i == s.streamIndex()).findFirst().orElse(null);
      }

      AVCodecParameters par = ff_stream.codecpar().get();
      
      switch (par.codec_type()) {
        case AVMEDIA_TYPE_VIDEO:
          streams.add(new FfmpegVideoStream(input, fc, ff_stream, index, metadata, fmt));
          break;
        case AVMEDIA_TYPE_AUDIO:
          streams.add(new AudioStreamReader(input, fc, ff_stream, index));
          break;
        case AVMEDIA_TYPE_SUBTITLE:
          streams.add(new SubtitleStream(input, fc, ff_stream, index));
          break;
        case AVMEDIA_TYPE_DATA:
        case AVMEDIA_TYPE_UNKNOWN:
          streams.add(new DataStream(input, fc, ff_stream, index));
          break;
        default:
          throw new IllegalArgumentException("FFmpeg stream type " + par.codec_type() + " not implemented");
      }
    }
    
    return streams;
  }
  
  /**
   * Readers that return null are dropped, so the track list can be shorter than the reader list
   * and positions need not line up.
   */
  private static List<Track> collectStreamInfo(List<MediaStreamReader> pipelineReaders)
  {
    List<Track> infos = new ArrayList<>();

    for (MediaStreamReader reader: pipelineReaders) {
      Track track = reader.buildStream();
      if (track != null) {
        infos.add(track);
      }
    }
    
    return infos;
  }
  
  /**
   * A container time_reference wins outright; otherwise a timecode string is chosen from an
   * RTMD-tagged data stream, the container or the first video stream, and parsed only when a video
   * stream exists.
   */
  private static Timecode deriveTimecode(Map<String, String> metadata, List<MediaStreamReader> streams)
  {
    String tc;
    // time_reference is a sample count, so the rate of an audio stream is needed
    if ((tc = metadata.get("time_reference")) != null) {
      AudioStreamReader stream = (AudioStreamReader) streams.stream().filter(p -> p instanceof AudioStreamReader).findFirst().orElse(null);

      if (stream == null) {
        LOGGER.debug("Ignoring time_reference '{}' because there is no audio stream to derive the sampleRate from", tc);
        return null;
      }

      // The first audio stream's sample rate turns the count into time, e.g. 96000 at 48000 Hz is
      // 2 seconds, then the result is rebased to the 30 fps time base; a non-numeric value throws
      // NumberFormatException.
      return Timecode.ofTicks(FrameRate.of2(stream.codecParameters.sample_rate(), 1), Long.parseLong(tc)).withTimebase(FrameRate.FPS_30.getTimeBase());
    }

    // detect timecode in metadata
    tc = metadata.get("timecode");

    // a timecode found in a data stream takes precedence
    DataStream stream = (DataStream) streams.stream().filter(p -> p instanceof DataStream && DataStream.RTMD_TAG.equals(((DataStream)p).codecTag)).findFirst().orElse(null);

    // An RTMD data stream replaces the container value even when it has none, in which case the
    // video stream's metadata is tried next.
    if (stream != null) {
      tc = stream.metadata.get("timecode");
    }

    FfmpegVideoStream ffmpegVideoStream = (FfmpegVideoStream) streams.stream().filter(s -> s instanceof FfmpegVideoStream)
        .findFirst().orElse(null);

    if (tc == null && ffmpegVideoStream != null) {
      tc = ffmpegVideoStream.metadata.get("timecode");
    }

    // The first video stream's frame rate is needed to parse the text; without a video stream the
    // timecode is dropped with a warning.
    if (tc != null && ffmpegVideoStream != null) {
      Timecode timecode = Timecode.parse(ffmpegVideoStream.frameRate, tc);
      LOGGER.debug("Found timecode {} (timebase: {}, {} FPS)", timecode.format(), timecode.getTimebase(), timecode.getFrameRate());
      return timecode;
    } else if (tc != null) {
      LOGGER.warn("Ignoring timecode '{}' because there is no video stream to derive the timebase from", tc);
    }

    return null;
  }
  
  /**
   * The two encoder-tag formats return the encoder entry, MXF joins company and product names with
   * a space, and other formats give null. With only a company name the MXF label ends in a space;
   * with neither it is null.
   */
  private static String getEncoderInfo(Map<String, String> metadata, ContainerFormat fmt)
  {
    if (Sets.newHashSet(ContainerFormat.ENCODER_FORMAT_PRIMARY, ContainerFormat.ENCODER_FORMAT_SECONDARY).contains(fmt)) {
      return getTrimmedValue(metadata, "encoder");
    } else if (ContainerFormat.MXF.equals(fmt)) {
      StringBuilder label = new StringBuilder();
      String company_name = getTrimmedValue(metadata, "company_name");
      String product_name = getTrimmedValue(metadata, "product_name");

      if (!Strings.isNullOrEmpty(company_name)) {
        label.append(company_name).append(" ");
      }

      if (!Strings.isNullOrEmpty(product_name)) {
        label.append(product_name);
      }

      return Strings.emptyToNull(label.toString());
    }
    return null;
  }
  
  /**
   * Returns epoch milliseconds, or -1 when the key is missing or neither pattern parses. The first
   * pattern reads the value as UTC by appending the zone name; the ISO fallback is set to UTC
   * explicitly.
   */
  private static long parseCreationTime(Map<String, String> metadata)
  {
    long epoch = -1;
    String date = metadata.get("creation_time");
    
    if (date == null) {
      return epoch;
    }

    LOGGER.debug("Parsing acquisition timestamp: {}", date);

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    try {
      epoch = format.parse(date + " UTC").getTime();
    } catch (ParseException e) {
      final DateFormat _format = DateFormats.createIsoFormat();
      _format.setTimeZone(TimeZone.getTimeZone("UTC"));
      try {
        epoch = _format.parse(date).getTime();
      } catch (ParseException e1) {
        LOGGER.warn("Ignoring unparseable acquisition timestamp: {}", date);
      }
    }

    return epoch;
  }
  
  /**
   * Passes the value through XmlUtils.removeInvalidXmlChars and maps a null or empty result to
   * null.
   */
  static String getTrimmedValue(Map<String, String> metadata, String name)
  {
    String v = metadata.get(name);
    if (v != null) {
      v = XmlUtils.removeInvalidXmlChars(v);
    }
    
    return Strings.isNullOrEmpty(v) ? null : v;
  }
}
