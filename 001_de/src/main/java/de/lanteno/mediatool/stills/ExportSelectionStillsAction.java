package de.lanteno.mediatool.stills;

import com.google.common.base.Stopwatch;

import de.lanteno.inject.Secondary;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.rename.PreviewComponents;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Builds one source item per frame between the item's in and out points, then opens the save
 * dialog for them.
 */
public class ExportSelectionStillsAction extends AbstractAction implements ExportSelectionStills {

  private final Logger logger = LoggerFactory.getLogger(ExportSelectionStillsAction.class);

  private final Window window;

  @Inject
  private RegularFile item;
  @Inject
  private CustomConfigLoader project;
  @Inject
  private IndexControl itemStore;

  @Secondary
  private SwingApplication context;


  @Inject
  private Renamer filenameResolver;

  @Inject
  private PreviewComponents exportSettings;

  public ExportSelectionStillsAction(@Secondary
                                     @Ignored Window window,
                                     @Secondary String label) {
    super(label);
    this.window = window;
  }

  @Override
  public void actionPerformed(ActionEvent ae) {

    // A null container, video stream or metadata surfaces as an exception, which is caught below
    // and shown in the error dialog.
    try {
      final Window window = EventWindows.getWindow(ae);

      final MediaContainer avContainer = item.adaptTo(MediaContainer.class);
      final VideoStream videoStream = avContainer.getMainVideoStream();
      final DescriptiveMetaData descriptiveMetaData = item.adaptTo(DescriptiveMetaData.class);

      List<SourceItem> items = new ArrayList<>();

      FrameRate frameRate = videoStream.getFrameRate();

      // A missing in point means zero and a missing out point falls back to getDuration. Both
      // are converted to the frame rate, so ticks count frames.
      final TimeValue start = (descriptiveMetaData.getInPoint() != null ?
          TimeValue.of(descriptiveMetaData.getInPoint().ticks, descriptiveMetaData.getInPoint().timebase) : TimeValue.ZERO).convertTo(frameRate);

      final TimeValue end = (descriptiveMetaData.getOutPoint() != null ?
          TimeValue.of(descriptiveMetaData.getOutPoint().ticks, descriptiveMetaData.getOutPoint().timebase) : avContainer.getDuration()).convertTo(frameRate);

      logger.debug("extracting {} - {}", start, end);

      Stopwatch sw = Stopwatch.createStarted();

      // Both bounds are inclusive: in point 10 and out point 14 give 5 items, each one frame long.
      // Without an out point the end is the duration, one frame past the last, so it is left out.
      final long last = descriptiveMetaData.getOutPoint() != null ? end.ticks : end.ticks - 1;
      for (long i = start.ticks; i <= last; i++) {
        items.add(SourceItem.of(item, TimeValue.ofRate(i, frameRate), TimeValue.ofRate(1, frameRate)));
      }

      logger.debug(MarkerFactory.getMarker("performance"), "Building {} source items in {}",
          items.size(), sw);

      // Only one stream is involved, so there is a single display size.
      Set<Resolution> streams = Collections.singleton(videoStream.getDisplaySize());

      ExportSelectionStillsDialog dialog = new ExportSelectionStillsDialog(context, window, project, itemStore,
          filenameResolver, exportSettings, item, items, streams);

      dialog.showDialog();

    } catch (Exception e) {
      // Uses the window from the constructor, not the event's window.
      ErrorDialogs.showError(context, this.window, e);
    }

  }
}
