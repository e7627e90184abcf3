/*
 * Turns metadata-pass events into clips and writes all collected clips to a file as pretty-printed
 * UTF-8 XML. onSourcesChanged starts a fresh ClipRegistry. Each set, update or replace event
 * builds the current clip and its TimeBase into that registry. onSampleAdded turns each marker
 * into a segment of that clip, and onFinish copies item metadata and the add mode onto it. The
 * fields active, source, entryBuilder and timeRange are shared by these calls. getResult then
 * serializes the whole registry to outputFile, so setOutputFile, setOptions and onSourcesChanged
 * have to run first.
 */
package de.lanteno.media.components.format.export;

import de.lanteno.apple.clip.Clip;
import de.lanteno.apple.clip.ClipFactory;
import de.lanteno.apple.clip.ClipRegistry;
import de.lanteno.apple.clip.Marker2;
import de.lanteno.apple.clip.XmemlConverter;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.components.metadata.Handler;
import de.lanteno.media.components.metadata.Listener;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.metadata.SourceEvent;
import de.lanteno.media.components.metadata.SourceReplacedEvent;
import de.lanteno.media.components.metadata.SourceSetEvent;
import de.lanteno.media.components.index.MediaManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XmlExporter implements Listener {
	@Inject
	private MediaManager mediaManager;
	private ClipRegistry registry;
	private File outputFile;
	/**
	 * Package-private and set through setOptions; onFinish reads addPolicy from it without a null
	 * check whenever a source is active.
	 */
	ExportSettings options;
	private Clip entryBuilder;
	/**
	 * Built as TimeBase.of(1, frame count of the current clip); every marker and in/out timestamp
	 * is converted into it with convertTicks.
	 */
	private TimeBase timeRange;
	private SourceEvent source;
	/**
	 * True only between a source event that had content and the next onFinish; while false,
	 * samples and finish processing are skipped.
	 */
	private boolean active = false;
	
	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}
	
	public void setOptions(ExportSettings options) {
		this.options = options;
	}
	
	@Override
	public Handler createHandler() {
		return new XmlExporterHandler(this);
	}
	
	@Override
	public void onSourcesChanged(List source, List dest) {
		// Replaces the registry, so clips from earlier runs are dropped from the next document;
		// the lists themselves are not read.
		registry = new ClipRegistry();
	}

	@Override
	public void onSourceSet(SourceSetEvent event) {
		// Set first and cleared when there is no content, so a content-less source leaves samples
		// ignored until the next source event.
		active = true;
		source = event;
		if (event.getContent() != null) {
			entryBuilder = ClipFactory.createClipFromMedia(event.getMediaFile(), event.getContent(),
					registry);
			timeRange = TimeBase.of(1, entryBuilder.getFrameCount());
		} else {
			active =false;
		}
	}

	@Override
	public void onSourceUpdated(SourceSetEvent event) {
		// Same steps as onSourceSet, reading the content once into a local.
		active = true;
		source = event;
		MediaContainer container = event.getContent();
		if (container != null) {
			entryBuilder = ClipFactory.createClipFromMedia(event.getMediaFile(), container,
					registry);
			timeRange = TimeBase.of(1, entryBuilder.getFrameCount());
		} else {
			active =false;
		}
	}
	
	@Override
	public void onSourceReplaced(SourceReplacedEvent event) {
		active = true;
		source = event;
		// timeRange is rebuilt from the new clip's frame count, as for set and update events.
		if (event.getContent() != null) {
			// Built from a template rather than from media, unlike set and update events.
			entryBuilder = ClipFactory.createClipFromTemplate(event.getMediaFile(), event.getContent(),
					registry);
			timeRange = TimeBase.of(1, entryBuilder.getFrameCount());
		} else {
			active =false;
		}
	}
	
	@Override
	public void onSampleAdded(Marker sample, MediaBuffer before, MediaBuffer after) {
		if(active) {
			String name = sample.getName();
			String comment = sample.getComment();

			Timestamp2 rangeStart = sample.getStart();
			// Start and end are each converted from the marker's own time base into timeRange
			// before the segment is built.
			long startTime = timeRange.convertTicks(rangeStart.ticks,
					rangeStart.timebase);

			Timestamp2 rangeEnd = sample.getEnd();
			long endTime = timeRange.convertTicks(rangeEnd.ticks, rangeEnd.timebase);

			Marker2 subclip = new Marker2(name, comment, startTime, endTime);
			entryBuilder.addSegment(subclip);
		}
	}
	
	@Override
	public void onFinish() {
		if (active) {
			// With no item, only the add mode is applied to the clip.
			MediaItem item = source.getItem();
			if (item != null) {
				// use the item's in and out points as clip bounds
				if (source instanceof SourceSetEvent) {
					Timestamp2 in = item.getFormat();
					Timestamp2 out = item.getAudioFormat();
					if (in != null)
						entryBuilder
								.setStartTime(timeRange.convertTicks(in.ticks, in.timebase));
					// An end point is set only when there is no start point or isAfter reports it
					// after the start.
					if (out != null && (in == null || out.isAfter(in)))
						entryBuilder.setEndTime(timeRange.convertTicks(out.ticks,
								out.timebase));
				}

				// Flagged items are saved and the manager is told that the single media file
				// changed; a failed save is printed and the export goes on.
				if (item.isFlagged()) {
					try {
						item.save();
						mediaManager.publishItemModified(Collections
								.singleton(source.getMediaFile()));
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				entryBuilder.setLabel(item.getTitle());
				entryBuilder.setMediaType(item.getCamera());
				entryBuilder.setExtension(item.getShot());
				entryBuilder.setChecksum(item.getAngle());
				entryBuilder.setSourceName(item.getNotes());
			}
			// A null policy leaves whatever add mode the clip already has.
			if (options.addPolicy != null)
				entryBuilder.setAddMode(options.addPolicy);
		}
		
		// Cleared even when inactive, so a second onFinish does nothing.
		active = false;
	}
	
	@SneakyThrows
	public Void writeDocument() {
		XmemlConverter xml = new XmemlConverter();
		try (FileOutputStream output = new FileOutputStream(outputFile)) {
			new XMLOutputter(Format.getPrettyFormat()).output(
					xml.toDocument(registry),
					new BufferedWriter(new OutputStreamWriter(output, "UTF-8")));
		}
		return null;
	}
	
	@Override
	public Object getResult() {
		// Writing the file is a side effect; the returned value is always null.
		return writeDocument();
	}
}
