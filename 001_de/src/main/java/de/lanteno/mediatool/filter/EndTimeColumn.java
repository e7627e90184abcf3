/*
 * Hidden-by-default column that shows each time-based item's end timecode. The end is the item's
 * duration converted into its time base plus a start time from StartTimes, formatted using the
 * drop-frame and zero-based settings. configureColumn must run first, because it captures the
 * loader that getValue dereferences.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimecodeFlag;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.StartTimes;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.async.DpiScaler;

class EndTimeColumn extends TableColumnSpec {
    final ItemCellRenderer renderer;
    private CustomConfigLoader loader;

    EndTimeColumn(String name, ItemCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(65));
        column.setComparator(ViewItem.endTimeOrder);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        column.setIdentifier(name);
        loader = context.getCellRenderer();
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        // Both settings are read on every call, before the time-based check, so a settings change
        // shows up on the next call.
        boolean dropFrame = loader.getSettings().getBoolean("useDropFrame");
        boolean isZeroBased = loader.getSettings().getBoolean("zeroBasedTimeCode");

        if (!item.isTimeBased()) {
            // Items that are not time-based show a dash; a missing time base or duration falls
            // through to the localized Unknown text.
            return "-";
        }

        TimeBase tb = item.getTimeBase();

        if (tb != null) {
            TimeValue duration = item.getDuration();

            if (duration != null) {
                long startTime = StartTimes.computeStartTime(tb, item.getTimeSpan(), isZeroBased);
                // The end is duration ticks in tb plus start ticks; for example, 250 + 1000 gives
                // a timecode built from 1250 ticks.
                return Timecode.ofTicks(tb, duration.convertTo(tb).plus(startTime).ticks).format(dropFrame);
            }
        }

        return Resources.getText("Unknown");
    }
}
