/*
 * Reads an XML sequence file chosen by the user and writes clip data into stored media metadata.
 * XmemlConverter parses the document's root element into clips. For each clip, the code finds the
 * matching indexed item, loads its descriptive metadata, derives a frame rate, and sets in and out
 * points and markers. It then saves the metadata and publishes a metadata-changed event. Markers
 * with the same title, description and start time are removed before each new one is added, so
 * importing the same file twice does not duplicate them.
 */
package de.lanteno.mediatool.browser.action;

import com.google.common.base.Predicates;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.apple.clip.Clip;
import de.lanteno.apple.clip.Marker2;
import de.lanteno.apple.clip.XmemlConverter;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.inject2.Injected;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.FileDialogFactory;
import de.lanteno.swing.SwingEvents;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.xml.XmlFiles;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.AbstractAction;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportMovieActionImpl extends AbstractAction implements ImportMovieAction {

    @Injected
    private IndexControl mediaService;
    @Injected
    private DescriptiveMetadataStore metadataStore;
    /**
     * Filled from the first action event whose handling finds it null, and reused on later runs.
     */
    @DeprecatedMarker
    private Window window;
    @DeprecatedMarker
    private SwingApplication errorHandler;
    private Logger log = LoggerFactory.getLogger(ImportMovieAction.class);

    public ImportMovieActionImpl(String label) {
        super(label);
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if (window == null) {
            window = SwingEvents.findWindow(e);
        }
        // The file dialog is created without an owner window.
        FileDialog d = FileDialogFactory.createFileDialog( //
                null, //
                "Open Movie File", //
                FileDialog.LOAD //
        );

        d.setVisible(true);
        String filename = d.getFile();
        // A null file name means the dialog was cancelled, so nothing is read.
        if (filename == null) {
            return;
        }

        File file = new File(d.getDirectory(), filename);

        log.debug("importing {}", file);
        try {
            // Read as UTF-8. Parse failures fall into the general catch below and are shown in an
            // error dialog.
            Document document = XmlFiles.readDocument(FileUtils.toContent(file), "UTF-8", false);

            for (Clip c : new XmemlConverter().parseSequence(document.getRootElement()).getClips()) {
                // Maps the clip's file to its indexed item, then loads that item's descriptive
                // metadata for editing.
                RegularFile fileHandle = mediaService.getItemForFile(c.getFile());
                DescriptiveMetaData mediaItem = metadataStore.loadMetadataForContext(fileHandle);

                // The frame rate is derived from the clip's frame count and ready flag; see
                // frameRateFor for the mapping.
                FrameRate frameRate = frameRateFor(c.getFrameCount(), c.isReady());
                log.debug("Detected frame rate {}", frameRate);

                long start = c.getStartTime();
                // Negative start or end times are skipped, which leaves the stored in or out point
                // unchanged.
                if (start >= 0) {
                    mediaItem.setInPoint(RationalTime.ofFrameRate(start, frameRate));
                }
                long end = c.getEndTime();
                if (end >= 0) {
                    mediaItem.setOutPoint(RationalTime.ofFrameRate(end, frameRate));
                }

                for (Marker2 m : c.getSegments()) {
                    // Start and duration are both converted using the clip's frame rate; for
                    // example, start 60 at rate 30/1 marks the two-second point.
                    MarkerBuilder markerBuilder = new MarkerBuilder(TimeValue.ofRate(m.getStart(), frameRate));
                    // A segment without a duration (no out point after its in point) stays a single point.
                    if (m.getDuration() > 0) {
                        markerBuilder.setDuration(TimeValue.ofRate(m.getDuration(), frameRate));
                    }
                    markerBuilder.setTitle(m.getName());
                    markerBuilder.setDescription(m.getComment());

                    // Drops existing markers with the same title and description that start at the
                    // same timestamp. Re-importing a file therefore replaces those markers instead
                    // of adding copies.
                    mediaItem.findMarkers( //
                            Predicates.and( //
                                    MarkerPredicates.withNameAndComment( //
                                            markerBuilder.getTitle(), //
                                            markerBuilder.getDescription() //
                                    ), //
                                    MarkerPredicates.startingAt( //
                                            markerBuilder.getTimestamp() //
                                    ) //
                            ) //
                    ).forEach(mediaItem::removeMarker);

                    mediaItem.addMarker(markerBuilder.build());
                }

                // Saved once per clip, after all of its markers have been applied; then a
                // metadata-changed event is published for the item.
                metadataStore.saveMetadataForContext(fileHandle, mediaItem);
                TransferEvents.publishMetadataChanged(mediaService, fileHandle, log);
            }

        } catch (UnsupportedEncodingException e1) {
            // Rethrown as an Error instead of being shown, since every Java platform must support
            // UTF-8.
            throw new Error(e1);
        } catch (Exception e1) {
            // The file dialog d is passed as the parent window for the error dialog.
            ErrorDialogs.showError(errorHandler, d, e1);
        }
    }

    /**
     * With ready set, frame counts 30, 60 and 24 map to 2997/100, 5994/100 and 23976/1000; for
     * example, 30 gives 29.97. Any other count, or ready false, gives maxFrames/1, so 25 gives
     * 25/1.
     */
    private FrameRate frameRateFor(int maxFrames, boolean ready) {
        if (maxFrames == 30 && ready) {
            return FrameRate.of2(2997, 100);
        } else if (maxFrames == 60 && ready) {
            return FrameRate.of2(5994, 100);
        } else if (maxFrames == 24 && ready) {
            return FrameRate.of2(23976, 1000);
        }
        return FrameRate.of2(maxFrames, 1);
    }

}
