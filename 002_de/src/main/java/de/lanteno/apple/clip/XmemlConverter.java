/*
 * Converts between a ClipRegistry and a JDOM xmeml element tree, in both directions. Writing
 * passes each clip through clipToElement, which emits the clip metadata, one file element carrying
 * the path URL, rate, duration, an optional timecode and the stream characteristics, a video
 * clipitem and one audio clipitem per audio channel, then the markers. Reading passes each clip
 * child of the root through parseClip, which locates the file element with findFileElement,
 * requires the mandatory elements and fills a Clip from the optional ones. Numeric and boolean
 * text goes through the inherited writeLong, readLong, readInt and readBoolean helpers.
 */
package de.lanteno.apple.clip;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

import org.jdom2.Attribute;
import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.apple.bin.InsertMode;
import de.lanteno.xml.XmlException;
import de.lanteno.xml.XmlIoException;
import de.lanteno.xml.XmlValueCodec;

public class XmemlConverter extends XmlValueCodec
{
	/**
	 * Named after the runtime class; only findFileElement's fallback warning uses it.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(getClass().getName());

	/**
	 * Tag and attribute names of the xmeml vocabulary, shared by the writer and the parser so both
	 * sides use the same spelling.
	 */
	private static final String CLIP = "clip";
	private static final String ID = "id";
	private static final String MASTER_CLIP_ID = "masterclipid";
	private static final String IS_MASTER_CLIP = "ismasterclip";
	private static final String UUID = "uuid";
	private static final String NAME = "name";
	private static final String UPDATE_BEHAVIOR = "updatebehavior";
	private static final String DURATION = "duration";
	private static final String RATE = "rate";
	private static final String NTSC = "ntsc";
	private static final String TIMEBASE = "timebase";
	private static final String MEDIA = "media";
	private static final String VIDEO = "video";
	private static final String AUDIO = "audio";
	private static final String TRACK = "track";
	private static final String SAMPLE_CHARACTERISTICS = "samplecharacteristics";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String ALPHA_TYPE = "alphatype";
	private static final String DEPTH = "depth";
	private static final String SAMPLE_RATE = "samplerate";
	private static final String SOURCE_TRACK = "sourcetrack";
	private static final String MEDIA_TYPE = "mediatype";
	private static final String TRACK_INDEX = "trackindex";
	private static final String CHANNEL_COUNT = "channelcount";
	private static final String CLIP_ITEM = "clipitem";
	private static final String FILE = "file";
	private static final String PATH_URL = "pathurl";
	private static final String IN = "in";
	private static final String OUT = "out";
	private static final String MARKER = "marker";
	private static final String COMMENT = "comment";
	public static final String LOGGING_INFO = "logginginfo";
	public static final String SCENE = "scene";
	public static final String SHOT_TAKE = "shottake";
	private static final String DEFAULT_ANGLE = "defaultangle";
	public static final String TIMECODE = "timecode";
	public static final String STRING = "string";
	public static final String REEL = "reel";
	public static final String FRAME = "frame";
	public static final String DISPLAY_FORMAT = "displayformat";

	public XmemlConverter ( )
	{
		super();
	}

	/**
	 * Builds a root element with version attribute 5 and one clip child per registry clip, in the
	 * order getClips returns them; an empty registry gives a bare root.
	 */
	public Element toXmeml ( ClipRegistry registry )
	{
		Element root = new Element("xmeml");
		root.setAttribute("version","5");
		for ( Clip clip : registry.getClips() )
		{
			root.addContent(clipToElement(clip));
		}
		return root;
	}

	/**
	 * Wraps a freshly built tree in a Document with an xmeml doctype, so each call produces an
	 * independent tree.
	 */
	public Document toDocument ( ClipRegistry registry )
	{
		return new Document(toXmeml(registry),new DocType("xmeml"));
	}

	/**
	 * Emits, in order: optional uuid, name, updatebehavior, duration, rate, optional in and out,
	 * masterclipid, ismasterclip, optional logginginfo, media, markers and optional defaultangle.
	 * The file element is never a direct child of the clip; it sits inside the first clipitem, and
	 * later clipitems get a childless copy. SneakyThrows lets checked exceptions such as the
	 * XmlException escape without a throws clause.
	 */
	@SneakyThrows
	private Element clipToElement ( Clip clip )
	{
		String id = clip.getId();
		String fileId = clip.getFileId();

		// JDOM allows an element only one parent, so this flag makes sure the single fileElement
		// instance is attached to exactly one clipitem; every later clipitem gets an empty clone
		// instead.
		AtomicBoolean clipitemUsed = new AtomicBoolean(false);

		Element clipElement = new Element(CLIP);
		clipElement.setAttribute(ID,id);

		// The label is written as uuid only when it is non-empty; parseClip reads it back with
		// setLabel.
		if ( ! Strings.isNullOrEmpty(clip.getLabel()) )
			clipElement.addContent(new Element(UUID).setText(clip.getLabel()));

		Element name = new Element(NAME).setText(clip.getTitle());
		clipElement.addContent(name);

		// The InsertMode constant name is lower-cased with an English locale; parseClip
		// upper-cases it again before calling InsertMode.valueOf.
		clipElement.addContent(new Element(UPDATE_BEHAVIOR).setText(clip.getAddMode().name().toLowerCase(Locale.ENGLISH)));

		// Kept in a variable because the file element later receives a clone of it; the original
		// stays under the clip.
		Element duration = writeLong(clip.getDuration(),DURATION);
		clipElement.addContent(duration);

		Element rate = new Element(RATE);
		// The ntsc text is "TRUE" or "FALSE", taken from isReady, and the timebase comes from
		// getFrameCount; parseClip maps them back to setReady and setFrameCount.
		rate.addContent(new Element(NTSC).setText(String.valueOf(clip.isReady()).toUpperCase(Locale.US)));
		rate.addContent(writeLong(clip.getFrameCount(),TIMEBASE));
		clipElement.addContent(rate);

		// A start time of 0 is still written as in, whereas out needs a positive end time; a
		// negative start or a non-positive end is left out.
		if ( clip.getStartTime() >= 0 )
			clipElement.addContent(writeLong(clip.getStartTime(), IN));
		if ( clip.getEndTime() > 0 )
			clipElement.addContent(writeLong(clip.getEndTime(), OUT));

		// Repeats the clip id; it is cloned into every clipitem so each one refers back to this
		// clip.
		Element masterclipid = new Element(MASTER_CLIP_ID).setText(id);
		clipElement.addContent(masterclipid);
		clipElement.addContent(new Element(IS_MASTER_CLIP).setText("TRUE"));

		// logginginfo appears only when the extension or the checksum is non-empty; they become
		// scene and shottake respectively, and an empty one is skipped.
		if ( !Strings.isNullOrEmpty(clip.getExtension()) || !Strings.isNullOrEmpty(clip.getChecksum()) )
		{
			Element logginginfo = new Element(LOGGING_INFO);
			if ( ! Strings.isNullOrEmpty(clip.getExtension() ) )
				logginginfo.addContent(new Element(SCENE).setText(clip.getExtension()));
			if ( ! Strings.isNullOrEmpty(clip.getChecksum()) )
				logginginfo.addContent(new Element(SHOT_TAKE).setText(clip.getChecksum()));
			clipElement.addContent(logginginfo);
		}

		// file element
		Element fileElement = new Element(FILE);
		// The file id comes from getFileId; parseClip rejects a document in which it equals the
		// clip id.
		fileElement.setAttribute(ID,fileId);

		File file = clip.getFile();
		fileElement.addContent(new Element(NAME).setText(file.getName()));
		try
		{
			// File.toURI resolves a relative file against the working directory, so the URL is
			// always absolute; parseClip reverses this with URI.getPath.
			fileElement.addContent(new Element(PATH_URL).setText(file.toURI().toURL().toString()));
		}
		catch ( MalformedURLException e )
		{
			throw new XmlException("could not create pathurl element because of malformed url",e);
		}

		// Clones are required because rate and duration are already children of clipElement, and
		// JDOM refuses to add an element that already has a parent.
		fileElement.addContent(rate.clone());
		fileElement.addContent(duration.clone());

		// The timecode block depends only on a non-empty source name: the string comes from
		// getTimecode, the frame from getTimebaseTicks, the display format is always NDF, and the
		// reel name is the source name.
		if ( !Strings.isNullOrEmpty(clip.getSourceName()) )
		{
			Element fileTimecode = new Element(TIMECODE);
			fileTimecode.addContent(new Element(STRING).setText(clip.getTimecode()));
			fileTimecode.addContent(new Element(FRAME).setText(String.valueOf(clip.getTimebaseTicks())));
			fileTimecode.addContent(new Element(DISPLAY_FORMAT).setText("NDF"));
			Element reelElement = new Element(REEL);
			reelElement.addContent(new Element(NAME).setText(clip.getSourceName()));
			fileTimecode.addContent(reelElement);

			fileElement.addContent(fileTimecode);
		}

		Element fileMediaElement = new Element(MEDIA);
		// Only the first video stream's characteristics go into the file media, whereas every
		// audio stream adds its own audio element.
		if ( clip.getStreams().stream().anyMatch(MediaStream::isVideo) )
		{
			Element videoElement = videoStreamToElement(clip.getStreams().stream().filter(MediaStream::isVideo).findFirst().get());
			fileMediaElement.addContent(videoElement);
		}
		clip.getStreams().stream().filter(MediaStream::isAudio).forEach((stream)->
		{
			fileMediaElement.addContent(audioStreamToElement(stream));
		});
		fileElement.addContent(fileMediaElement);

		// clipitems
		Element clipMediaElement = new Element(MEDIA);

		// video
		if ( clip.getStreams().stream().anyMatch(MediaStream::isVideo) )
		{
			// The single video clipitem gets id "<clip id>-video" and the full file element, which
			// claims the file so all audio clipitems receive empty copies.
			Element videoElement = new Element("video");
			Element track = new Element("track");
			Element videoClipItem = new Element("clipitem");
			videoClipItem.setAttribute(ID,id + "-video");
			videoClipItem.addContent(masterclipid.clone());
			videoClipItem.addContent(name.clone());
			videoClipItem.addContent(fileElement);
			clipitemUsed.set(true);
			track.addContent(videoClipItem);
			videoElement.addContent(track);

			clipMediaElement.addContent(videoElement);
		}
		// audio
		if ( clip.getStreams().stream().anyMatch(MediaStream::isAudio) )
		{
			Element audioElement = new Element(AUDIO);
			// The counter is shared across all audio streams and starts at 1, so channels are
			// numbered clip-wide: two stereo streams yield ids "<clip id>-audio-1" to "-audio-4",
			// each on its own track.
			AtomicInteger cnt = new AtomicInteger(1);

			clip.getStreams().stream().filter(MediaStream::isAudio).forEach((stream)->
			{
				for ( int i = 0; i < stream.getFormat().getChannelCount(); i++ )
				{
					int c = cnt.getAndIncrement();
					Element track = new Element(TRACK);
					Element audioCI = new Element(CLIP_ITEM);
					audioCI.setAttribute(ID,id + "-audio-" + c);
					audioCI.addContent(masterclipid.clone());
					audioCI.addContent(name.clone());
					// With no video clipitem, the first audio channel takes the full file element;
					// every other channel gets a childless copy that keeps the id attribute.
					if ( ! clipitemUsed.getAndSet(true) )
					{
						audioCI.addContent(fileElement);
					}
					else
					{
						audioCI.addContent(emptyClone(fileElement));
					}
					Element sourceTrack = new Element(SOURCE_TRACK);
					sourceTrack.addContent(new Element(MEDIA_TYPE).setText(AUDIO));
					// trackindex is the clip-wide counter, not the channel's position within its
					// stream; in the two-stereo example the second stream's channels get 3 and 4.
					sourceTrack.addContent(writeLong(c, TRACK_INDEX));
					audioCI.addContent(sourceTrack);
					track.addContent(audioCI);
					audioElement.addContent(track);
				}
			});

			clipMediaElement.addContent(audioElement);
		}

		clipElement.addContent(clipMediaElement);

		// markers
		for (Marker2 marker : clip.getSegments())
			clipElement.addContent(markerToElement(marker));

		// default angle
		if ( ! Strings.isNullOrEmpty(clip.getMediaType()) )
			clipElement.addContent(new Element(DEFAULT_ANGLE).setText(clip.getMediaType()));

		return clipElement;
	}

	/**
	 * Puts depth (the sample type's bit depth) and samplerate inside samplecharacteristics, and
	 * adds channelcount as a following sibling. It expects a format built by audioFormat, since a
	 * video format has a null sample type.
	 */
	private Element audioStreamToElement ( MediaStream audioStream )
	{
		Element audioElement = new Element(AUDIO);

		Element samplecharacteristics = new Element(SAMPLE_CHARACTERISTICS);

		MediaFormat format = audioStream.getFormat();
		Element depth = writeLong(format.getSampleType().getBitDepth(),DEPTH);
		Element samplerate = writeLong(format.getSampleRate(),SAMPLE_RATE);
		Element channelcount = writeLong(format.getChannelCount(),CHANNEL_COUNT);

		samplecharacteristics.addContent(depth);
		samplecharacteristics.addContent(samplerate);
		audioElement.addContent(samplecharacteristics);

		audioElement.addContent(channelcount);

		return audioElement;
	}

	/**
	 * Writes the format's width and height under samplecharacteristics; it expects a format built
	 * by videoFormat, because audioFormat leaves both at 0.
	 */
	private Element videoStreamToElement ( MediaStream videoStream )
	{
		Element videoElement = new Element(VIDEO);

		Element samplecharacteristics = new Element(SAMPLE_CHARACTERISTICS);

		MediaFormat format = videoStream.getFormat();

		Element width = writeLong(format.getWidth(),WIDTH);
		Element height = writeLong(format.getHeight(),HEIGHT);

		samplecharacteristics.addContent(width);
		samplecharacteristics.addContent(height);

		videoElement.addContent(samplecharacteristics);

		return videoElement;
	}

	/**
	 * in is the start, or -1 when the start is negative. out is an absolute position: start plus
	 * duration when both are positive, the bare duration when the start is 0 or below, and -1 when
	 * the duration is not positive. Example: start 100 and duration 25 give in 100 and out 125,
	 * and parseMarker turns that back into duration 125 - 100 = 25.
	 */
	private Element markerToElement(Marker2 marker)
	{
		Element markerElement = new Element(MARKER);
		markerElement.addContent(new Element(NAME).setText(marker.getName()));

		String comment = marker.getComment();
		if ( ! Strings.isNullOrEmpty(comment) )
			markerElement.addContent(new Element(COMMENT).setText(comment));

		if ( marker.getStart() >= 0 )
			markerElement.addContent(writeLong(marker.getStart(), IN));
		else
			markerElement.addContent(writeLong(-1L,IN));

		if ( marker.getDuration() > 0 )
		{
			if ( marker.getStart() > 0 )
				markerElement.addContent(writeLong(marker.getStart() + marker.getDuration(), OUT));
			else
				markerElement.addContent(writeLong(marker.getDuration(),OUT));
		}
		else
			markerElement.addContent(writeLong(-1L,OUT));

		return markerElement;
	}

	/**
	 * Reads only the direct clip children of the given element, in document order, into a new
	 * registry; a clip that fails parseClip aborts the whole parse.
	 */
	public ClipRegistry parseSequence ( Element xmeml )
	{
		ClipRegistry registry = new ClipRegistry();

		@SuppressWarnings("unchecked")
		List<Element> clips = xmeml.getChildren(CLIP);

		for (Element element : clips)
		{
			registry.addClip(parseClip(element));
		}

		return registry;
	}

	/**
	 * Mandatory parts are the clip id attribute, a file element (found by findFileElement) with an
	 * id and a pathurl, and name, duration, and rate with ntsc and timebase; a missing one raises
	 * XmlIoException through checkPresent. Everything else is set on the Clip only when present.
	 */
	@SneakyThrows
	private Clip parseClip(Element xml)
	{
		checkPresent(xml,"null element not allowed");

		String clipId = checkPresent(xml.getAttribute(ID),"clip id attribute is mandatory but missing").getValue();
		Element fileElement = findFileElement(xml);
		// A file id equal to the clip id fails with IllegalArgumentException from Preconditions;
		// for example, clip id "c1" with file id "c1" is rejected.
		Preconditions.checkArgument(!clipId.equals(checkPresent(fileElement.getAttribute(ID),"clip file id attribute is mandatory but missing").getValue()),"identical clip id attribute and file id attribute are not allowed");
		Element nameElement = checkPresent(xml.getChild(NAME),"name element is mandatory but missing");
		Element durationElement = checkPresent(xml.getChild(DURATION),"duration element is mandatory but missing");
		Element rateElement = checkPresent(xml.getChild(RATE),"rate element is mandatory but missing");
		Element ntscElement = checkPresent(rateElement.getChild(NTSC),"ntsc elemet is mandatory but missing");
		Element timebaseElement = checkPresent(rateElement.getChild(TIMEBASE),"timebase element is mandatory but missing");

		String name = nameElement.getText().trim();

		Element fileElementPathUrl = fileElement.getChild(PATH_URL);
		File file;
		try
		{
			// Only the decoded URI path is kept, so the scheme and host are dropped; an invalid
			// URI is rewrapped as XmlIoException. findFileElement has already ensured that pathurl
			// exists.
			file = new File(new URI(fileElementPathUrl.getTextTrim()).getPath());
		}
		catch ( URISyntaxException ex )
		{
			throw new XmlIoException("could not create file from file pathurl element",ex);
		}

		// The name is trimmed before it reaches the Clip, so surrounding whitespace in the
		// document is lost.
		Clip clip = new Clip(clipId,name,file);

		Element uuidElement = xml.getChild(UUID);
		if ( uuidElement != null )
			clip.setLabel(uuidElement.getText());
		Element updateBehaviorElement = xml.getChild(UPDATE_BEHAVIOR);
		// The text is upper-cased with the default locale for InsertMode.valueOf, which throws
		// IllegalArgumentException for a value that names no constant.
		if ( updateBehaviorElement != null )
			clip.setAddMode(InsertMode.valueOf(updateBehaviorElement.getText().toUpperCase()));
		clip.setDuration(readLong(durationElement));
		clip.setReady(readBoolean(ntscElement));
		clip.setFrameCount(readInt(timebaseElement));
		Element inElement = xml.getChild(IN);
		// in and out are parsed with readInt; in is widened to long for setStartTime.
		if ( inElement != null )
			clip.setStartTime((long) readInt(inElement));
		Element outElement = xml.getChild(OUT);
		if ( outElement != null )
			clip.setEndTime(readInt(outElement));

		@SuppressWarnings("unchecked")
		List<Element> markerElements = xml.getChildren(MARKER);
		for (Element markerElement : markerElements)
		{
			clip.addSegment(parseMarker(markerElement));
		}

		// The default angle is restored as the media type only when non-empty, matching the
		// writer, which writes it only when non-empty.
		Element defaultAngleElement = xml.getChild(DEFAULT_ANGLE);
		if ( defaultAngleElement != null && ! Strings.isNullOrEmpty(defaultAngleElement.getText()) )
			clip.setMediaType(defaultAngleElement.getText());

		// Of the timecode block, only the reel name is read back, as the source name.
		Element fileTimecodeElement = fileElement.getChild(TIMECODE);
		if ( fileTimecodeElement != null )
		{
			Element reelElement = fileTimecodeElement.getChild(REEL);
			if ( reelElement != null )
			{
				Element reelNameElement = reelElement.getChild(NAME);
				if ( reelNameElement != null && ! Strings.isNullOrEmpty(reelNameElement.getText()) )
					clip.setSourceName(reelNameElement.getText());
			}
		}

		// scene maps back to the extension and shottake to the checksum; empty elements are
		// ignored.
		Element loggingElement = xml.getChild(LOGGING_INFO);
		if ( loggingElement != null )
		{
			Element sceneElement = loggingElement.getChild(SCENE);
			if ( sceneElement != null && ! Strings.isNullOrEmpty(sceneElement.getText()) )
				clip.setExtension(sceneElement.getText());
			Element shotTakeElement = loggingElement.getChild(SHOT_TAKE);
			if ( shotTakeElement != null && ! Strings.isNullOrEmpty(shotTakeElement.getText()) )
				clip.setChecksum(shotTakeElement.getText());
		}

		return clip;
	}

	/**
	 * A missing name or comment gives an empty string, and a missing in gives start 0. Because out
	 * is absolute, the duration is out minus start and stays 0 when out is missing or not
	 * positive: in 40 with out 100 gives duration 60, and out -1 gives 0. An XmlIoException from
	 * reading the numbers is rewrapped with a marker-specific message.
	 */
	@SneakyThrows
	private Marker2 parseMarker(Element xml)
	{
		try
		{
			String name = "";
			String comment = "";
			long start = 0;
			long dur = 0;
			if ( xml.getChild(NAME) != null )
				name = xml.getChildText(NAME);
			if ( xml.getChild(COMMENT) != null )
				comment = xml.getChildText(COMMENT);
			Element inElement = xml.getChild(IN);
			if ( inElement != null )
				start = readLong(inElement);
			Element outElement = xml.getChild(OUT);
			if ( outElement != null && readLong(outElement) > 0)
				dur = readLong(outElement) - start;
			return new Marker2(name,comment,start,dur);
		}
		catch ( XmlIoException ex )
		{
			throw new XmlIoException("could not deserialize marker",ex);
		}
	}

	/**
	 * Prefers a direct file child. Otherwise it follows media, video, track, clipitem, file,
	 * taking the first child at each level; the audio path is tried only when media has no video
	 * child at all. clipToElement puts the file only inside clipitems, so reading its own output
	 * always goes through this fallback and logs the warning. If no file element is found, or the
	 * one found has no pathurl, XmlIoException is thrown.
	 */
	@SneakyThrows
	private Element findFileElement ( Element clipElement )
	{
		Element fileElement = clipElement.getChild(FILE);
		if ( fileElement == null )
		{
			LOGGER.warn("clip has no child 'file'. searching for media element");
			Element mediaElement = clipElement.getChild(MEDIA);
			if ( mediaElement != null )
			{
				Element videoElement = mediaElement.getChild(VIDEO);
				if ( videoElement != null)
				{
					Element trackElement = videoElement.getChild(TRACK);
					if ( trackElement != null )
					{
						Element clipitemElement = trackElement.getChild(CLIP_ITEM);
						if ( clipitemElement != null )
							fileElement = clipitemElement.getChild(FILE);
					}
				}
				else
				{
					Element audioElement = mediaElement.getChild(AUDIO);
					if ( audioElement != null )
					{
						Element trackElement0 = audioElement.getChild(TRACK);
						if ( trackElement0 != null )
						{
							Element clipitemElement = trackElement0.getChild(CLIP_ITEM);
							if ( clipitemElement != null )
								fileElement = clipitemElement.getChild(FILE);
						}
					}
				}
			}
		}

		if ( fileElement != null )
		{
			if ( fileElement.getChild(PATH_URL) == null )
				throw new XmlIoException("file element with no pathurl element found");
		}
		else
		{
			throw new XmlIoException("no file element found");
		}

		return fileElement;
	}

	// helper

	private <T> T checkPresent(T element, Object errorMessage) throws XmlIoException
	{
		// Returns its argument unchanged so that a caller can check and assign in a single
		// expression; the message is converted to text with String.valueOf.
		if ( element == null )
			throw new XmlIoException(String.valueOf(errorMessage));
		return element;
	}

	/**
	 * Deep-copies the element and then removes all of its children; attributes such as the file id
	 * remain, so the copy still names the file without repeating its content.
	 */
	private Element emptyClone ( Element el )
	{
		Element e = el.clone();
		e.removeContent();
		return e;
	}
}
