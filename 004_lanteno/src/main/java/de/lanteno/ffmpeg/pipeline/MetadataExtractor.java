/*
 * Builds container-level metadata for an opened FFmpeg format context. It probes the streams,
 * reads the container metadata dictionary and decides the container format from the demuxer name,
 * the brand tags or the file extension. Each native stream is wrapped in a typed stream object,
 * and the inherited ContainerInfo fields are filled from the context, the dictionary and those
 * streams. The constructor's step order matters: stream extraction needs the container format, and
 * the timecode and the M2TS override need the extracted streams.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.DateFormats;
import de.lanteno.ffmpeg.FfmpegFormats;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVInputFormat;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.DemuxerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.info.StreamInfo;
import de.lanteno.media.av.info.impl.ContainerInfo;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.source.MediaSource;
import de.lanteno.source.files.IndexStore;
import de.lanteno.xml.XmlUtils;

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

/**
 * Extracts metadata from a media source
 * 
 *
 */
public class MetadataExtractor extends ContainerInfo {
	
    private final static Logger LOG = LoggerFactory.getLogger(MetadataExtractor.class);

    /**
     * All results are written into inherited fields, so a constructed instance is complete and the
     * native context is not read again by this class.
     */
    MetadataExtractor(MediaSource mediaSource, AVFormatContext formatCtx) {
    	
    	LOG.debug("Extracting metadata for {}", mediaSource);
    	Stopwatch t = Stopwatch.createStarted();
    	
    	// Runs before anything else, because stream probing fills in the codec parameters that
    	// stream extraction reads.
    	findStreamInfo(formatCtx);
    	
        Map<String, String> metadata = AVDictionary.avDictToMap(formatCtx.metadata());

        containerFormat = detectContainer(formatCtx, metadata);
        List<FfmpegStream> ffmpegStreams = extractStreams(mediaSource, formatCtx, metadata, containerFormat);
        
        // an M2TS container whose first stream is LPCM is treated as PCM
    	if(ContainerFormat.M2TS.equals(containerFormat)) {
    		FfmpegStream firstAudioStream = ffmpegStreams.get(0);
    		if(firstAudioStream.codecId.equals(CodecIds.LPCM)) {
    			containerFormat = ContainerFormat.PCM;
    		}
    	}

        // FFmpeg's no-value sentinel becomes −1 for bit rate, null for duration and zero for start
        // time. Times are converted from FFmpeg's internal time unit through
        // AvMetadata.fromAvTime.
        bitRate = formatCtx.bit_rate() != AVUtilLib.AV_NOPTS_VALUE ? formatCtx.bit_rate() : -1;
        duration = formatCtx.duration() != AVUtilLib.AV_NOPTS_VALUE ? AvMetadata.fromAvTime(formatCtx.duration()) : null;
        startTime = formatCtx.start_time() != AVUtilLib.AV_NOPTS_VALUE ? AvMetadata.fromAvTime(formatCtx.start_time()) : AvMetadata.ZERO;
        creationTime = parseCreationTime(metadata);
        timecode = parseTimecode(metadata, ffmpegStreams);
        encoder = getEncoderOrProductName(metadata, containerFormat);

        // These three fields are set only for MXF. The product version is cleaned of invalid XML
        // characters and turned to null when empty; the other two are taken raw.
        if(ContainerFormat.MXF.equals(containerFormat)) {
            productVersion = Strings.emptyToNull(getMetadataValue(metadata, "product_version"));
            materialPackageUmid = metadata.get("material_package_umid");
            operationalPattern = metadata.get("operational_pattern_ul");
        }
        
        // The whole container dictionary is kept, including the keys already turned into fields.
        this.metadata.putAll(metadata);

        this.streamInfos = collectStreamInfo(ffmpegStreams);
        
        LOG.debug("Extracting metadata took {}", t);
    }
    
    /**
     * Checks the cases in this order: a demuxer with one candidate format; MOV/MP4 decided by
     * brand tags; MPEG-TS fixed; otherwise the lowercased file extension matched against each
     * candidate's extensions in the set's iteration order. An unknown demuxer or an unmatched
     * extension throws MediaFormatException.
     */
    private static ContainerFormat detectContainer(AVFormatContext formatCtx, Map<String, String> metadata) {
        String ffmpegFormat = formatCtx.iformat().get().name();
        DemuxerFormat demuxerFormat = FfmpegFormats.findByName(ffmpegFormat);
        if (demuxerFormat == null) {
            throw new MediaFormatException("Demuxer '%s' not known", ffmpegFormat);
        }

        ContainerFormat cf = null;

        Set<ContainerFormat> possibleFormats = demuxerFormat.getContainerFormats();
        if (possibleFormats.size() == 1) {
            cf = possibleFormats.iterator().next();
        } else if (FfmpegFormats.MOV_MP4 == demuxerFormat) {
            String majorBrand = metadata.get("major_brand");
            String compatibleBrands = metadata.get("compatible_brands");
            cf = ContainerFormat.fromBrands(majorBrand, compatibleBrands);
        } else if(FfmpegFormats.MPEGTS == demuxerFormat) {
        	cf = ContainerFormat.MPEG_TS;
        } else {
            // An extension that no candidate lists leaves the format null and ends in the
            // exception below. Only a file with no extension falls back to a guess.
            String fileName = IndexStore.getExtension(formatCtx.filename());
            if (fileName != null) {
            	fileName = fileName.toLowerCase(Locale.ENGLISH);
                for (ContainerFormat cfcf : possibleFormats) {
                    if (cfcf.getFileExtensions().contains(fileName)) {
                        cf = cfcf;
                        break;
                    }
                }
                
            } else {
                // pick the first one
                cf = possibleFormats.iterator().next();
                LOG.warn("Could not detect format reliably. Assuming {}", cf);
            }
        }
        if (cf == null) {
            throw new MediaFormatException("Could not determine container format, demuxer: '%s', options: '%s'", demuxerFormat, demuxerFormat.getContainerFormats());
        }
        return cf;
    }
    
    
    /**
     * Streams are added in native stream order, and every type either adds exactly one entry or
     * throws, so a list index equals the native stream index.
     */
    private static List<FfmpegStream> extractStreams(MediaSource input, AVFormatContext formatCtx, Map<String, String> metadata, ContainerFormat containerFormat) {
		List<FfmpegStream> streams = new ArrayList<FfmpegStream>();
		
		PPointer<AVStream> streamPointers = formatCtx.streams();

		for (int si = 0; si < formatCtx.nb_streams(); si++) {
			AVStream stream = streamPointers.at(si).get();
			final AVCodecParameters codecPar = stream.codecpar().get();
			switch (codecPar.codec_type()) {
    			case AVMEDIA_TYPE_VIDEO:
    				streams.add(new VideoStream(input, formatCtx, stream, metadata, containerFormat));
    				break;
    			case AVMEDIA_TYPE_AUDIO:
    				streams.add(new AudioStream(input, formatCtx, stream));
    				break;
    			case AVMEDIA_TYPE_SUBTITLE:
    				streams.add(new SubtitleStream(input, formatCtx, stream));
    				break;
    			case AVMEDIA_TYPE_DATA:
    			case AVMEDIA_TYPE_UNKNOWN:
    				// Data and unknown streams are both treated as timecode streams.
    				streams.add(new TimecodeStream(input, formatCtx, stream));
    				break;
    			default:
    				// Any other codec type aborts the whole extraction instead of skipping the
    				// stream.
    				throw new IllegalArgumentException("FFmpeg stream type " + codecPar.codec_type() + " not implemented");
			}
        }

		return streams;
	}

   /**
    * Streams whose description is null are dropped, so this list can be shorter than the stream
    * list and its indices can differ from the native ones.
    */
   private static List<StreamInfo> collectStreamInfo(List<FfmpegStream> ffmpegStreams) {
        List<StreamInfo> streamInfos = new ArrayList<StreamInfo>();
        for (FfmpegStream ffmpegStream : ffmpegStreams) {
            StreamInfo streamInfo = ffmpegStream.toStreamInfo();
            if(streamInfo != null) {
            	streamInfos.add(streamInfo);
            }
        }
        return streamInfos;
    }

    
    /**
     * time_reference takes precedence over any timecode tag. Without an audio stream it is ignored
     * and null is returned, even if a timecode tag exists. A non-numeric time_reference makes
     * Long.parseLong throw NumberFormatException.
     */
    private static Timecode parseTimecode(Map<String, String> metadata, List<FfmpegStream> ffmpegStreams) {
    	// time_reference is a sample count, converted with the first audio stream's sample rate
        String timeReference = metadata.get("time_reference");
        if(timeReference != null) {
            AudioStream audioStream = (AudioStream)ffmpegStreams
            		.stream()
            		.filter(s -> s instanceof AudioStream)
            		.findFirst()
            		.orElse(null);
            if(audioStream == null) {
                LOG.debug("Ignoring time_reference '{}' because there is no audio stream to derive the sampleRate from", timeReference);
                return null;
            }
            return Timecode.fromSamples(audioStream.sampleRate, Long.parseLong(timeReference)).withTimebase(FrameRate.DEFAULT.toTimebase());
           
        }

        
        // Only the first video stream is used, both as the fallback source of the tag and for the
        // frame rate the timecode is parsed with.
        VideoStream videoStream = (VideoStream)ffmpegStreams
        		.stream()
        		.filter(s -> s instanceof VideoStream)
        		.findFirst()
        		.orElse(null);
        
    	String timecodeStr = metadata.get("timecode");
    	// perhaps this belongs to the first video stream?
    	if(timecodeStr == null && videoStream != null) {
    		timecodeStr = videoStream.metadata.get("timecode");
    	}

        // A timecode without a video stream is only logged, because there is no frame rate to
        // parse it with.
        if(timecodeStr != null && videoStream != null) {
            Timecode timecode = Timecode.parse(videoStream.realFrameRate, timecodeStr);
            LOG.debug("Found timecode {} (timebase: {}, {} FPS)", timecode.toTimecodeString(), timecode.getTimebase(), timecode.getFps());
            return timecode;
        } else if(timecodeStr != null) {
            LOG.warn("Ignoring timecode '{}' because there is no video stream to derive the timebase from", timecodeStr);
        }

        return null;
    }

    /**
     * MP4 and MOV use the encoder tag. MXF joins company and product name with a space, so company
     * "A" with product "B" gives "A B", while a company alone keeps a trailing space, "A ". Other
     * formats, or MXF with neither name, give null.
     */
    private static String getEncoderOrProductName(Map<String, String> metadata, ContainerFormat containerFormat) {
        if (Sets.newHashSet(ContainerFormat.MP4, ContainerFormat.MOV).contains(containerFormat)) {
            return getMetadataValue(metadata, "encoder");
        }
        if (ContainerFormat.MXF.equals(containerFormat)) {
            StringBuilder encoderOrProductName = new StringBuilder();
            String companyName = getMetadataValue(metadata, "company_name");
            String productName = getMetadataValue(metadata, "product_name");
            if (!Strings.isNullOrEmpty(companyName)) {
                encoderOrProductName.append(companyName).append(" ");
            }
            if (!Strings.isNullOrEmpty(productName)) {
                encoderOrProductName.append(productName);
            }
            return Strings.emptyToNull(encoderOrProductName.toString());
        }
        return null;
    }

    /**
     * Returns epoch milliseconds, or −1 when the tag is absent or unparseable. The first attempt
     * appends " UTC" so a value given as date, space and time to the second parses as UTC. The
     * second attempt uses the shared format from DateFormats, set to UTC. If both fail, only a
     * warning is logged.
     */
    private static long parseCreationTime(Map<String, String> metadata) {
    	String creationTimeStr = metadata.get("creation_time");
        if (creationTimeStr == null) {
            return -1;
        }

        long result = -1L;
        LOG.debug("Parsing acquisition timestamp: {}", creationTimeStr);

        // the value is interpreted as UTC
        DateFormat creationTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        try {
            result = creationTime.parse(creationTimeStr + " UTC").getTime();
        } catch (ParseException ex) {
            creationTime = DateFormats.createDateFormat();
            creationTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                result = creationTime.parse(creationTimeStr).getTime();
            } catch(ParseException e) {
                LOG.warn("Ignoring unparseable acquisition timestamp: {}", creationTimeStr);
            }
        }
        return result;
    }
    
	/**
	 * Returns null both when the key is absent and when the value is empty after invalid XML
	 * characters are stripped, so callers never receive an empty string.
	 */
	static String getMetadataValue(Map<String, String> metadata, String key) {
        String value = metadata.get(key);
        if (value != null) {
            value = XmlUtils.stripInvalidXmlChars(value);
        }
        return Strings.isNullOrEmpty(value) ? null : value;
    }
    
    
    private static void findStreamInfo(AVFormatContext formatCtx) {
    	Stopwatch sf = Stopwatch.createStarted();
        // Probing with null options can read packets from the source, so it is timed and logged at
        // debug level.
        formatCtx.find_stream_info(null);
    	LOG.debug("avformat_find_stream_info took {}", sf);
    }

}
