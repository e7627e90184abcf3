/*
 * Copies camera metadata from a sidecar XML file into a media file's media item. The first and
 * last LtcChange entries set the item's start and end timecode, and each KlvPacket with a positive
 * frame count becomes a "Cam Marker" unless one already sits at that frame. The item is adapted
 * only when there is something to write and is committed once at the end.
 */
package de.lanteno.media.xdcam;

import com.google.common.collect.Iterables;

import de.lanteno.collect.IterableUtils;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.xml.XmlFiles;
import de.lanteno.xml.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XdcamMetadataReader {

  private static Logger log = LoggerFactory.getLogger(XdcamMetadataReader.class.getName());

  /**
   * Returns true only when a KlvPacketTable was present and a media item was obtained and
   * committed; timecode-only updates are committed but still return false, as do missing sidecars
   * and parse failures.
   */
  public static boolean applyMetadata(RegularFile mediaFile) {

    log.debug(" looking for xdcam metadata for {}", mediaFile);

    boolean result = false;
    // E.g. a media file whose name without extension is C0001 is paired with C0001M01.XML in the
    // same folder.
    RegularFile metadataFile = mediaFile.getParent().child(FileUtils.removeExtension(mediaFile.getName()) + "M01.XML");

    if (metadataFile.exists()) {

      log.debug("found xdcam metadata for {}", mediaFile);
      
      try {
        Document doc = XmlFiles.readDocumentFrom(metadataFile, "UTF-8", false);

        // Marker ticks and timecodes below are measured in the video track's frame-rate timebase.
        TimeBase clock = TimeBase.of(mediaFile.adaptTo(MediaContainer.class).getVideoTrack().getFrameRate().getTimebase());

        MediaItem m = null;

        Element ltcTable = Iterables.getFirst(XmlUtils.getChildrenNamed(doc.getRootElement(), "LtcChangeTable"), null);

        // Needs more than one content node; start and end come from the first and last LtcChange,
        // which are the same element when there is only one.
        if (ltcTable != null && ltcTable.getContentSize() > 1) {
          if (m == null) m = mediaFile.adaptTo(MediaItem.class);

          List<Element> ltcChanges = XmlUtils.getChildrenNamed(ltcTable, "LtcChange");
          Element startChange = ltcChanges.get(0);
          Timecode start = parseTimecode(clock, startChange.getAttributeValue("value"));
          
          Element endChange = ltcChanges.get(ltcChanges.size()-1);

          m.setStart(start);
          m.setEnd(parseTimecode(clock, endChange.getAttributeValue("value")));
        } else log.warn("no timecode information found in " + mediaFile);

        Element klvTable = Iterables.getFirst(XmlUtils.getChildrenNamed(doc.getRootElement(), "KlvPacketTable"), null);

        if (klvTable != null) {

          List<Marker2> markers = null;

          for (Element packet : XmlUtils.getChildrenNamed(klvTable, "KlvPacket")) {
            // A missing or non-integer frameCount throws, which abandons the whole file through
            // the general catch.
            int frameCount = packet.getAttribute("frameCount").getIntValue();

            // Packets at frame 0 or below are skipped.
            if (frameCount > 0) {
              Timestamp2 position = Timestamp2.ofTicksIn(frameCount, clock);
              Marker2 marker = new MarkerBuilder(position).setTitle("Cam Marker").build();

              // avoid duplicates
              if (markers == null) {
                if (m == null) m = mediaFile.adaptTo(MediaItem.class);
                // The existing items are fetched once and searched for every later packet.
                markers = m.getItems();
              }
              Marker2 existing = IterableUtils.find(markers, new FrameMarkerPredicate(position));
              if (existing == null) {
                log.debug("adding marker at {}", marker.getTime());

                m.addItem(marker);
              }

            }
          }
          
          if (m != null) {
            m.commit();
            result = true;
          }
        } else if (m != null) {
          m.commit();
        }
      } catch (UnsupportedEncodingException e) {
        // can't happen
        throw new Error();
      } catch (Exception e) {
        // Any failure after the sidecar was found ends here: commit is not reached and false is
        // returned.
        log.warn("error parsing xdcam metadata file " + mediaFile, e);
      }
    }

    return result;
  }

  // the value holds the timecode fields as two-digit pairs in reverse order
  private static Timecode parseTimecode(TimeBase clock, String value) {
    // E.g. "56341201" becomes "01:12:34:56"; a value shorter than six characters throws
    // StringIndexOutOfBoundsException.
    return Timecode.parse(clock, value.substring(6) + ":" + value.substring(4, 6) + ":" + value.substring(2, 4) + ":" + value.substring(0, 2));
  }
}
