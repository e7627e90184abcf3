/*
 * Diagnostic action that adapts each selected file to a MediaContainer and logs the timings under
 * the performance marker. A failure on one file is logged and collected, and the loop goes on with
 * the next file. A final summary gives the item count, the average milliseconds per item and the
 * failed files.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.base.Stopwatch;

import de.lanteno.content.RegularFile;
import de.lanteno.inject.Secondary;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.av.streams.MediaContainer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class CheckExtractionSpeedActionImpl extends AbstractAction implements CheckExtractionSpeedAction
{
    private final static Logger logger = LoggerFactory.getLogger(CheckExtractionSpeedAction.class.getName());

    @Secondary
    private SelectionModel<RegularFile> selection;

    public CheckExtractionSpeedActionImpl()
    {
        super("Check extraction speed");
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final Stopwatch sw = Stopwatch.createStarted();
        // sw2 is never reset, so each per-item line shows the time since the run began, not the
        // time spent on that item.
        final Stopwatch sw2 = Stopwatch.createStarted();
        final Sequence<RegularFile> items = selection.selection();
        final List<RegularFile> errored = new ArrayList<>();
        for (final RegularFile item : items)
        {
            try
            {
                // The adapted result is discarded; the call is there so that its cost is measured.
                item.adaptTo(MediaContainer.class);
                logger.debug(MarkerFactory.getMarker("performance"), "Extracting metadata for {} in {}", item.getName(),
                        sw2);
            }
            catch (Exception ex)
            {
                logger.warn("Error extracting metadata", ex);
                errored.add(item);
            }
        }
        // An empty selection gives 0 instead of dividing by zero. Otherwise this is integer
        // division: 1000 ms over 3 items logs 333, and failed items count in the divisor.
        final long elapsedPerItem = items.size() == 0 ? 0 : sw.elapsed(TimeUnit.MILLISECONDS) / items.size();
        logger.debug(MarkerFactory.getMarker("performance"),
                "Extracting metadata for " + items.size() + " items, " + elapsedPerItem + "ms/item, failed for "
                        + errored + " in " + sw);
    }
}
