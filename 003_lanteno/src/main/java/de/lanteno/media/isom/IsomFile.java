/*
 * Parses an ISO base media file into a list of top-level boxes and derives a container description
 * from them. read walks the whole channel with BoxUtils.readBoxes, then looks for a start
 * timecode: first in a track whose handler is the timecode type, taking a 32-bit tick count at its
 * first chunk offset, otherwise in a metadata track holding an rtmd box, taking hour, minute,
 * second, separator and frame bytes. toMedia depends on read having filled the boxes and timecode
 * fields, and gathers tracks, format, creation time, duration, bit rate and timecode into a
 * ContainerBuilder. main prints the box tree of the file named on the command line.
 */
package de.lanteno.media.isom;

import de.lanteno.file.FileChannelAdapter;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.builder.ContainerBuilder;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.isom.boxes.FTYP;
import de.lanteno.media.isom.boxes.MVHD;
import de.lanteno.media.isom.boxes.STCO;
import de.lanteno.media.isom.boxes.TRAK;
import de.lanteno.media.qt.boxes.stsd.timecode.TMCD;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Lists.newArrayList;
import static de.lanteno.content.ByteUnit.KIBIBYTES;
import static de.lanteno.media.isom.BoxMatchers.pathMatcher;
import static de.lanteno.media.isom.BoxMatchers.trackHandlerMatcher;
import static de.lanteno.media.isom.boxes.HandlerTypes.META;
import static de.lanteno.media.isom.boxes.HandlerTypes.TIMECODE;

public class IsomFile extends MovieFile
{
	private final List<Box2> boxes = new ArrayList<Box2>();
	/**
	 * Set by read when either timecode source was found; only then does toMedia look at
	 * timecodeStart or timecodeText.
	 */
	private boolean hasTimecode;
	private int timecodeStart;
	/**
	 * Filled only from the rtmd source; when null, toMedia uses timecodeStart instead.
	 */
	private String timecodeText;

	@Override
	public void read(SeekableByteChannel channel)
	{
		ByteReader reader = new ByteReader(channel, (int) KIBIBYTES.scale(16));

		// A parent end of 0 reads to the end of the stream, collecting the top-level boxes into
		// boxes.
		BoxUtils.readBoxes(this, reader, 0, null, Box2.registry, boxes);

		TRAK trak = findBox(trackHandlerMatcher(TIMECODE));

		if (trak != null)
		{
			Box2 stco = trak.findFirst(b -> pathMatcher("stco").apply(b) || pathMatcher("co64").apply(b));
			if (stco != null)
			{
				// The value at the first chunk offset is taken as the start timecode in ticks.
				reader.seek(((STCO) stco).getChunkOffsets()[0]);

				timecodeStart = reader.readInt();

				hasTimecode = true;
			}
			// A timecode track ends the search even without a chunk table, so the metadata track
			// is then not consulted.
			return;
		}

		TRAK track = findBox(trackHandlerMatcher(META));
		if (track != null)
		{
			Box2 rtmd = track.findFirst(pathMatcher("rtmd"));
			if (rtmd != null)
			{
				Box2 stco = track.findFirst(pathMatcher("stco"));
				if (stco != null)
				{
					reader.seek(((STCO) stco).getChunkOffsets()[0]);
					// The five timecode bytes sit 13 bytes into the first chunk of the metadata
					// track.
					reader.skip(13);
					byte h = reader.readByte();
					byte m = reader.readByte();
					byte s = reader.readByte();
					byte c = reader.readByte();
					byte f = reader.readByte();

					// A zero separator byte gives ':', any other ';'; e.g. bytes 1, 2, 3, 0, 4
					// give "01:02:03:04".
					timecodeText = String.format("%02d:%02d:%02d%c%02d", h, m, s, c == 0 ? ':' : ';', f);

					hasTimecode = true;
				}
			}
		}
	}

	public void addBox(Box2 box)
	{
		boxes.add(box);
	}

	@Override
	public List<Box2> getBoxes()
	{
		return boxes;
	}

	public <T extends Box2> T findBox(BoxPredicate pred)
	{
		// Top-level boxes are checked before any nested ones, so a top-level match wins over a
		// nested one that comes earlier in the file.
		for (Box2 box : getBoxes())
		{
			if (pred.apply(box))
			{
	            return (T) box;
	        }
		}

		for (Box2 box : getBoxes())
		{
			Box2 c = box.findFirst(pred);
	        if (c != null)
	        {
	            return (T) c;
	        }
		}

		return null;
	}

	public <T extends Box2> List<T> findBoxes(BoxPredicate pred)
	{
		// All top-level matches come first, then the matches found inside each top-level box in
		// list order.
		List<T> boxes = new ArrayList<T>();

        for (Box2 box : getBoxes())
        {
            if (pred.apply(box))
            {
                boxes.add((T) box);
            }
        }

        for (Box2 box : getBoxes())
        {
            boxes.addAll((List<T>) (List<?>) box.findAll(pred));
        }

		return boxes;
	}

	public MediaFile toMedia()
	{
		ContainerBuilder b = new ContainerBuilder();

		// Each trak box yields one Track, in the order findBoxes returns them.
		List<TRAK> tracks = findBoxes(pathMatcher("trak"));
		List<Track> streams = newArrayList();
		for (TRAK trak : tracks)
		{
			streams.add(trak.getMedia());
		}
		b.setStreams(streams);

		FTYP ftyp = findBox(pathMatcher("ftyp"));
		if (ftyp == null)
		{
			b.setFormat(ContainerFormat.DEFAULT);
		}
		else
		{
			b.setFormat(ftyp.describe());
		}

		MVHD mvhd = (MVHD) findBox(pathMatcher("mvhd"));
		if (mvhd != null)
		{
			// mvhd duration is in timescale units; e.g. 9000 at timescale 600 is 15 s, then
			// converted to microseconds.
			b.setAcquisitionTimestamp(BoxUtils.toDate(mvhd.getCreationTime()).getTime());
			b.setDuration(RationalTime.ofRational(mvhd.getDuration(), mvhd.getTimescale()).convertTo(
					TimeBase.MICROSECONDS));

			long byteAmount = 0;
			// The sum of top-level box sizes serves as file size; e.g. 1,500,000 bytes over 9000
			// ticks at 600 gives 1500000 * 8 * 600 / 9000 = 800000 bits per second.
			for(Box2 box : getBoxes())
			{
				byteAmount += box.getSize();
			}

			// Skipped for a zero duration, which would divide by zero.
			if (mvhd.getDuration() != 0)
			{
				b.setBitRate(byteAmount * 8 * mvhd.getTimescale() / mvhd.getDuration());
			}
		}

		if (hasTimecode)
		{
			if (this.timecodeText != null)
			{
				// The rtmd text is parsed in the time base of the first video track; with no video
				// track no timecode is set.
				streams.stream().filter(t -> MediaType.VIDEO == t.getMediaType()).findFirst()
						.ifPresent(t -> b.setTimecode(Timecode.parse(t.getTimeBase(), this.timecodeText)));
			}
			else
			{
				final int s = this.timecodeStart;

				TMCD tmcd = findBox(pathMatcher("stsd/tmcd"));

				// The tmcd time scale sets the tick rate in which timecodeStart is counted.
				b.setTimecode(Timecode.ofTicks(TimeBase.of(1, tmcd.getTimeScale()), s));
			}
		}

		return b.build();
	}

	@SneakyThrows
	public static void main(String[] args)
	{
		checkArgument(args.length > 0, "file argument missing");
		File file = new File(args[0]);

		FileChannelAdapter ch = new FileChannelAdapter(new FileInputStream(file).getChannel());

		IsomFile isom = new IsomFile();
		isom.read(ch);

		for (Box2 box : isom.getBoxes())
		{
			printBox(box, 0);
		}

		ch.close();
	}

	private static void printBox(Box2 box, int level)
	{
		for (int l = 0; l < level; l++)
		{
           System.err.print(" ");
        }

		// Children are indented two spaces deeper than their parent.
		level += 2;

		System.err.println(box.toString());
        if (!box.getChildren().isEmpty())
        {
            for (Box2 c : box.getChildren())
            {
                printBox(c, level);
            }
        }
	}
}
