/*
 * Action that prepares the range export of one injected video item. It reads the clip's start and
 * end, falling back to zero and to the container duration, converts both to the video stream's
 * frame rate, and builds one SourceItem per frame in that range. These items and the video stream
 * go to ExportSelectionAsStillsDialog, which performs the export. Any exception raised while
 * preparing is shown in an error dialog.
 */
package de.lanteno.mediatool.export;

import de.lanteno.app.Supplied;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.inject.Bound;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.container.AvMetadataHolder;
import de.lanteno.media.av.container.MediaStream;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.filenaming.FileNamingPresenterProvider;
import de.lanteno.mediatool.filenaming.FileNamingService;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

import com.google.common.base.Stopwatch;

/**
 * This action extracts a range of frames specified by start and end time within an item and exports these as stills. 
 */
public class ExportSelectionAsStillsAction extends AbstractAction implements ExportSelectionAction {

    private final Logger log = LoggerFactory.getLogger(ExportSelectionAsStillsAction.class);

    private final Window window;
    
    /**
     * The action reads both AvMetadataHolder and DescriptiveMetaData from this item without null
     * checks. Any exception that results ends in the catch block below.
     */
    @Inject private RegularFile item;
    
    @Inject private CustomConfigLoader project;
    
    @Inject private IndexControl mediaStore;

    /**
     * Supplied rather than injected; it is also the context for the error dialog.
     */
    @Supplied private SwingApplication frameContext;
    
    @Inject private FileNamingService nameResolver;
    @Inject private FileNamingPresenterProvider exportSettings;
    
    public ExportSelectionAsStillsAction(@Supplied @Bound Window window,  @Supplied String name) {
        super(name);
        this.window = window;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

        try {
            Window parent = EventWindows.windowOf(e);
            
            AvMetadataHolder metaData = this.item.getComponent(AvMetadataHolder.class);

            MediaStream videoStream = metaData.getVideoStream();

            DescriptiveMetaData clip = this.item.getComponent(DescriptiveMetaData.class);
            List<SourceItem> sourceItems = new ArrayList<>();

            FrameRate rate = videoStream.getFrameRate();

            // A clip without a start begins at frame zero, and one without an end runs to the
            // container duration.
            AvMetadata start = clip.getStart() != null ? clip.getStart() : AvMetadata.ZERO;
            AvMetadata end = clip.getEnd() != null ? clip.getEnd() : metaData.getDuration();
            // Both bounds are expressed at the stream's rate, so their frame numbers index the
            // same frames the loop walks.
            start = start.withRate(rate);
            end = end.withRate(rate);

            log.debug("extracting {} - {}", start, end); //$NON-NLS-1$
            
            Stopwatch watch = Stopwatch.createStarted();

            // The range is inclusive: start frame 10 and end frame 14 give 5 items. Without an end
            // the end is the duration, one frame past the last, so it is left out.
            long last = clip.getEnd() != null ? end.frame : end.frame - 1;
            for (long i = start.frame; i <= last; i++) {
                // Each position is rebuilt from its frame index at the stream rate, so the items
                // come out in ascending frame order.
                sourceItems.add(SourceItem.of(this.item, AvMetadata.of(i, rate), rate.getScale()));
            }
            
            // The stopwatch is not stopped, so the message shows the time elapsed when it is
            // formatted.
            log.debug(MarkerFactory.getMarker("performance"), "Building {} source items in {}", sourceItems.size(), watch);

            
            // Wraps the video stream for the dialog.
            ResolutionSelection sourceInfo = new ResolutionSelection();
            sourceInfo.setStream(videoStream);

            ExportSelectionAsStillsDialog dialog = new ExportSelectionAsStillsDialog(this.frameContext, parent, this.project, this.mediaStore, this.nameResolver, this.exportSettings, this.item, sourceItems, sourceInfo);
            dialog.showDialog();
        } 
        catch (Exception e1) {
            // Errors are shown against the action's own window, not the event's parent window.
            ErrorDialogs.showError(this.frameContext, this.window, e1);
        }
        
    }

}
