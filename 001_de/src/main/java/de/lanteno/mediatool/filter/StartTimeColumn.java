/*
 * Hidden-by-default column showing each time-based item's start timecode. StartTimes computes it
 * from the time base and time span, and the drop-frame and zero-based settings control formatting.
 * configureColumn must run before getValue, which reads those settings through the loader captured
 * there.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimecodeFlag;
import de.lanteno.media.components.StartTimes;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.async.DpiScaler;

class StartTimeColumn extends TableColumnSpec {
    final ItemCellRenderer renderer;
    private CustomConfigLoader loader;

    StartTimeColumn(String name, ItemCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(65));
        column.setComparator(ViewItem.startTimeOrder);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        column.setIdentifier(name);
        // The loader is kept for getValue; until this runs it is null.
        loader = context.getCellRenderer();
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        // Checked before the settings are read, so items that are not time-based show a dash
        // without touching the loader.
        if (!item.isTimeBased()) {
            return "-";
        }

        boolean dropFrame = loader.getSettings().getBoolean("useDropFrame");
        boolean isZeroBased = loader.getSettings().getBoolean("zeroBasedTimeCode");

        TimeBase tb = item.getTimeBase();

        if (tb != null) {
            long startTime = StartTimes.computeStartTime(tb, item.getTimeSpan(), isZeroBased);
            return Timecode.ofTicks(tb, startTime).format(dropFrame);
        }

        // A time-based item without a time base shows the localized Unknown text.
        return Resources.getText("Unknown");
    }
}
