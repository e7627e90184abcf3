/*
 * Connects the export framework's callbacks to one sheet writer. onItemsChanged chooses the writer
 * from the layout of the ExportOptions item and hands it the files. Each later callback forwards
 * loaded or failed containers, picture records, markers, and the start and finish signals to that
 * same writer. Because only onItemsChanged assigns the writer, it must run before every other
 * callback and before getResult. formatMetadata builds the one-line format text that the shot
 * list's format line shows, falling back to the file's content type.
 */
package de.lanteno.media.components.export.excel;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.MediaObject;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.media.components.metadata.ContainerResult;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.metadata.PictureRecord;
import de.lanteno.media.components.export.ExportProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarkerExcelExporter2 extends ExportProvider {

	/**
	 * Injected cache handed unchanged to every writer this class constructs.
	 */
	@Inject
	private MediaMetadataCache pointFactory;

	private SheetExporter writer;

	private static Logger LOG = LoggerFactory.getLogger(MarkerExcelExporter2.class);

	@Override
	public void onItemsChanged(List prepareFiles, List items2) {
		// The item must be an ExportOptions. For a shot list, showImageTitle chooses one sheet per
		// item (ShotListTableWriter) over one shared sheet (ShotListCompactWriter). A null layout
		// throws NullPointerException at the switch rather than reaching the default branch.
		switch (((ExportOptions) getItem()).getLayout().get()) {
			case SHOTLIST:
				if(((ExportOptions) getItem()).getShowImageTitle().get()) {
					writer = new ShotListTableWriter(FileUtils.toContent(getFile()), (ExportOptions) getItem(), pointFactory);
				}
				else {
					writer = new ShotListCompactWriter(FileUtils.toContent(getFile()), (ExportOptions) getItem(), pointFactory);
				}
				break;
			case CLIPLIST:
				writer = new MarkerExcelExporter(FileUtils.toContent(getFile()), (ExportOptions) getItem(), pointFactory);
				break;
			default:
				throw new RuntimeException("Layout not supported");
		}

		// Runs before any item callback; the compact writer opens its shared sheet during this
		// call.
		writer.prepareItems(prepareFiles);
	}

	@Override
	public void onLoaded(ContainerResult item) {
		writer.writeItem(item);
	}

	@Override
	public void onFailed(ContainerResult item) {
		// In the shot-list writers, writeGroup writes the item info and header without reading a
		// frame rate, so that item's timecodes use TimeBase.DEFAULT.
		writer.writeGroup(item);
	}

	@Override
	public void onEvent(PictureRecord star) {
		// In the shot-list writers, writeSummary only clears pending, so writeClip ignores further
		// markers until pending is set again.
		writer.writeSummary(star);
	}



	@Override
	public void onTrackChanged(Marker marker, MediaBuffer startBuffer, MediaBuffer endBuffer) {
		writer.writeClip(marker, startBuffer, endBuffer);
	}

	@Override
	public void onStart() {
		// Forwards to finish. In the compact writer, finish first adds two blank rows after a
		// pending item.
		writer.finish();
	}

	@Override
	public void onFinish() {
		writer.cleanup();
	}
	/**
	 * Saves the complete shot list to the underlying stream.
	 */
	public Void getResult2() {
		// getResult returns this same value.
		return writer.save();
	}

	// ===========================
	/**
	 * Get a fully formatted description of metadata in a string. If no metadata is supplied, the content type as fallback.
	 *
	 *
	 * @param source the file to which this metadata is attached
	 * @param meta the metadata
	 * @return a description
	 */
	static String formatMetadata(RegularFile source, MediaObject meta) {
		// Only MediaContainer and StreamPair get a description. Null metadata, any other
		// MediaObject type, or an empty description falls through to the content type below.
		if(meta != null) {
			String result = null;

			if(meta instanceof MediaContainer) {
				result = describeContainer((MediaContainer)meta);

			} else if(meta instanceof StreamPair) {
				result = describeStream((StreamPair) meta);
			}

			if(! Strings.isNullOrEmpty(result)) {
				return result;
			}
		}

		// Fallback behavior: show the content type.
		try {
			return source.getType().getDescription();
		}
		catch (Exception e) {
			LOG.warn("Cannot get type of item {} for format string.", source, e);
			return "-";
		}
	}

	/**
	 * Formats information about this container and returns the result.
	 *
	 * @return the formatting result
	 */
	private static String describeContainer(@Nonnull MediaContainer meta) {
		// @Nonnull does not check anything at run time; this call throws NullPointerException with
		// the given message.
		Preconditions.checkNotNull(meta, "metadata cannot be null");

		final VideoStream v = meta.getMainVideoStream();
		final AudioStream a = meta.getMainAudioStream();

		List<String> formats = new ArrayList<>();

		// A container with video and audio yields "codec, dimensions, resolution, audio codec". A
		// container with neither stream yields an empty string, which formatMetadata treats as no
		// description.
		if(v != null) {
			String codec = (v.getCodec() != null) ? v.getCodec().getName() : Localizer.translate("MarkerExcelExport.UnknownVideoCodec");
			formats.add(codec);
			formats.add(MediaFormats.formatDimensions(v.getFrameSize()));
			formats.add(MediaFormats.formatResolution(v.getFrameRate(), v.getScanType()));
		}

		if(a != null) {
			String codec = (a.getStreamCodec() != null) ? a.getStreamCodec().getName() : Localizer.translate("MarkerExcelExport.UnknownAudioCodec");
			formats.add(codec);
		}

		return Joiner.on(", ").join(formats);
	}

	/**
	 * Formats information about this stream and returns the result.
	 *
	 * @return the formatting result
	 */
	private static String describeStream(@Nonnull StreamPair meta) {
		Preconditions.checkNotNull(meta, "metadata cannot be null");
		final VideoStream v = meta.getFirst();
		List<String> formats = new ArrayList<>();

		if(v != null) {
			// Uses the pair's format name rather than a codec. Without a first video stream the
			// result is empty.
			formats.add(meta.getFormat().getName());
			formats.add(MediaFormats.formatDimensions(v.getFrameSize()));
		}
		return Joiner.on(", ").join(formats);
	}

    @Override
    public Object getResult() {
        return getResult2();
    }

}
