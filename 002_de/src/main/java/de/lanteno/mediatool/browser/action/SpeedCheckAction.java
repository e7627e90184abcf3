/*
 * Diagnostic action that times metadata extraction for the selected files. It adapts each selected
 * item to MediaContainer only to trigger the extraction, and logs timing at debug level under a
 * performance marker. Items whose adaptation throws are collected. A final message gives the item
 * count, the average milliseconds per item and the failures.
 */
package de.lanteno.mediatool.browser.action;

import com.google.common.base.Stopwatch;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class SpeedCheckAction extends AbstractAction implements SpeedCheckActionApi {

  private static final Logger log = LoggerFactory.getLogger (SpeedCheckActionApi.class.getName ());

  @DeprecatedMarker
  private Selectable<RegularFile> selectionSource;

  public SpeedCheckAction () {
    super ("Check extraction speed");
  }

  @Override
  public void actionPerformed (ActionEvent event) {

    Stopwatch total = Stopwatch.createStarted ();
    // single is never reset, so each per-item message shows the time elapsed since the loop began.
    Stopwatch single = Stopwatch.createStarted ();

    Selection<RegularFile> selection = selectionSource.selection ();
    List<RegularFile> failed = new ArrayList<> ();
    for (RegularFile item : selection) {
      try {
        @SuppressWarnings("unused")
        MediaContainer m = item.adaptTo (MediaContainer.class);
        log.debug (MarkerFactory.getMarker ("performance"), "Extracting metadata for {} in {}", item.getName (), single);
      } catch (Exception ex) {
        log.warn ("Error extracting metadata", ex);
        failed.add (item);
      }
    }
    long elapsed = total.elapsed (TimeUnit.MILLISECONDS);
    // Integer average with a guard for an empty selection; e.g. 1050 ms over 4 items logs 262
    // ms/item.
    long avg = selection.size () == 0 ? 0 : elapsed / selection.size ();
    log.debug (MarkerFactory.getMarker ("performance"),
        "Extracting metadata for " +selection.size () + " items, " + avg + "ms/item, failed for " + failed + " in " +
            total);
  }
}
