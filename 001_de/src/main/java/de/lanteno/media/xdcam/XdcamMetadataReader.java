/*
 * Looks for the XDCAM sidecar next to a clip and reads it. The first and last LTC change entries
 * become start and end timecodes, and each KLV packet with a positive frame count becomes a camera
 * marker. The metadata record is fetched lazily, only once the sidecar yields something, so a clip
 * with neither timecodes nor positive-frame markers is never written to the store. Parse failures
 * are logged and reported as no change.
 */
package de.lanteno.media.xdcam;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.lanteno.collect.IterableUtils;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.xml.XmlDocuments;
import de.lanteno.xml.XmlElements;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies start and end timecodes and camera markers from a clip's XDCAM sidecar XML into the
 * clip's DescriptiveMetaData.
 */
public class XdcamMetadataReader {

	private static Logger log = LoggerFactory.getLogger(XdcamMetadataReader.class.getName());

	/**
	 * Returns true only if a record was saved, which happens when the sidecar has timecodes or KLV
	 * packets (markers).
	 */
	public static boolean importXdcamMetadata(final DescriptiveMetadataStore store, final RegularFile fsNode) {
		log.debug(" looking for xdcam metadata for {}", fsNode);
		boolean changed = false;

		// The sidecar is resolved in the clip's own folder as the clip name with its extension
		// removed plus M01.XML; nothing is read if that file does not exist.
		final RegularFile metadataFile = fsNode.getParent().resolveFile(FileUtils.removeExtension(fsNode.getName()) + "M01.XML");

		if (metadataFile.exists()) {
			log.debug("found xdcam metadata for {}", fsNode);
			try {
				final Document doc = XmlDocuments.parseFile(metadataFile, "UTF-8", false);

				// Timecodes and marker frame counts are both read in the main video stream's frame
				// duration.
				final TimeBase timeBase = fsNode.adaptTo(MediaContainer.class).getMainVideoStream().getFrameRate().getTimeBase();
				DescriptiveMetaData record = null;

				// parse timecode start
				final Element ltcTable = Iterables.getFirst(XmlElements.childrenNamed(doc.getRootElement(), "LtcChangeTable"), null);
				// JDOM's content size counts text nodes as well as elements. If no LtcChange child
				// exists, the get below throws, and the generic catch handles it.
				if (ltcTable != null && ltcTable.getContentSize() > 1) {
					if (record == null) {
						record = fsNode.adaptTo(DescriptiveMetaData.class);
					}
					final List<Element> ltcChange = XmlElements.childrenNamed(ltcTable, "LtcChange");
					// The start comes from the first LtcChange and the end from the last, so with
					// a single entry both timecodes are the same.
					final Timecode timecodeStart = parseTimecode(timeBase, ltcChange.get(0).getAttributeValue("value"));
					final Element timecodeEndNode = ltcChange.get(ltcChange.size()-1);
					record.setStartTimecode(timecodeStart);
					record.setEndTimecode(parseTimecode(timeBase, timecodeEndNode.getAttributeValue("value")));
				}
				else {
					log.warn("no timecode information found in {}", LogFormatter.describe(fsNode));
				}

				// parse markers
				final Element klvTable = Iterables.getFirst(XmlElements.childrenNamed(doc.getRootElement(), "KlvPacketTable"), null);
				if (klvTable != null) {
					List<Marker> markers = null;

					final List<Element> klvPacket = XmlElements.childrenNamed(klvTable, "KlvPacket");

					for (Element e: klvPacket) {
						// A missing or non-numeric frameCount attribute throws here, and the
						// generic catch then ends the import before the store is called.
						final int frameCount = e.getAttribute("frameCount").getIntValue();

						if (frameCount > 0) {
							final TimeValue markerTimestamp = TimeValue.of(frameCount, timeBase);
							final Marker marker = new MarkerBuilder(markerTimestamp).setTitle("Cam Marker").build();

							if (markers == null) {
								if (record == null) {
									record = fsNode.adaptTo(DescriptiveMetaData.class);
								}
								markers = record.getMarkers();
							}
							// A marker is added only if the record has none with the same
							// timestamp, so importing one sidecar twice does not duplicate
							// markers.
							final Marker existingMarker = IterableUtils.find(markers, new Predicate<Marker>() {
								@Override
								public boolean apply(final Marker input) {
									return input.getTimestamp().equals(markerTimestamp);
								};
							});

							if (existingMarker == null) {
								log.debug("adding marker at {}", marker.getTimestamp());

								record.addMarker(marker);
							}
						}
					}
				}

				// save timecodes and markers
				if (record != null) {
					store.saveMetadataForContext(fsNode, record);
					changed = true;
				}
			}
			catch (final UnsupportedEncodingException e) {
				throw new Error();
			}
			catch (final Exception e) {
				// Any other failure, such as malformed XML or a too-short timecode string, is
				// logged and leaves changed false.
				log.warn("error parsing xdcam metadata file {} ", LogFormatter.describe(fsNode), e);
			}

		}

		return changed;
	}

	/**
	 * Reverses the order of two-character groups: "12345678" becomes "78:56:34:12" before
	 * Timecode.parse. Everything from index 6 onward forms the first field. Strings shorter than
	 * six characters throw StringIndexOutOfBoundsException.
	 */
	private static Timecode parseTimecode(final TimeBase timeBase, final String timecodeString) {
		final StringBuilder b = new StringBuilder();
		b.append(timecodeString.substring(6));
		b.append(":");
		b.append(timecodeString.substring(4, 6));
		b.append(":");
		b.append(timecodeString.substring(2, 4));
		b.append(":");
		b.append(timecodeString.substring(0, 2));

		return Timecode.parse(timeBase, b.toString());
	}

}
