/*
 * Builds a form that shows the original time, a date picker with an HH:mm:ss spinner for the
 * target time, the number of selected items and the current shift as a duration. Each edit in
 * either control copies its fields into the TimeShift's calendar. It then checks that the target
 * is still in the past and updates the warning message, the OK button and the duration label.
 * CorrectTimestampAction gets the TimeShift back through resultValue once OK passes this check.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.swing2.Sequence;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.cache.TimeShift;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.RowHeight;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXDatePicker;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Lets the user pick a target date and time. The result is the TimeShift seeded from the owner's
 * earliest and latest times, and its calendar is edited in place.
 */
class TimestampDialog extends ButtonDialog {

    private JLabel durationLabel;
    private JSpinner timeSpinner;
    private JXDatePicker datePicker;
    /**
     * Created from the owner's time fields in the constructor. The widgets write into its
     * calendar.
     */
    private final TimeShift timestamps;
    /**
     * Only its size is used, for the item count label.
     */
    final Sequence<RegularFile> selection;
    final CorrectTimestampAction owner;

    TimestampDialog(CorrectTimestampAction owner, Window window, String title, ButtonType[] buttonTypes, Sequence<RegularFile> selection) {
        super(window, title, buttonTypes);
        this.owner = owner;
        this.selection = selection;
        // Reads owner.earliestTime and owner.latestTime at construction, so the owner must set
        // them first.
        this.timestamps = new TimeShift(owner.earliestTime, owner.latestTime);
    }

    @Override
    protected void buildContent(Container contentPane) {
        JLabel explanationLabel =
                new JLabel(UI.toLinkedHtml(Resources.getText("SetLastModifiedDialog.Labels.TimeExplanation")));
        explanationLabel.setForeground(ThemeConstants.LIGHT_GRAY_HALF);
        explanationLabel.setVerticalAlignment(SwingConstants.TOP);
        Dimension expSize =
                UI.getWrappedPreferredSize(explanationLabel, LayoutConstants.spanWidth(5));

        // The minimum height is the wrapped text height plus a panel gap, which keeps space under
        // the explanation.
        expSize.height += LayoutConstants.PANEL_GAP;
        explanationLabel.setMinimumSize(expSize);

        // The key becomes ...ItemInfo for zero or one item and ...ItemsInfo for more. For example,
        // 3 files picks ItemsInfo with 3 as the argument.
        JLabel itemsLabel = new JLabel(Resources.formatText(
                "SetLastModifiedDialog.Labels.Item" + ((selection.size() > 1) ? "s" : "") + "Info",
                selection.size()));

        durationLabel = new JLabel(formatDuration());

        // Both controls start at the calendar's current time.
        datePicker = new JXDatePicker(timestamps.getCalendar().getTime());

        timeSpinner = new JSpinner(new SpinnerDateModel());
        JSpinner.DateEditor timeEditor =
                new JSpinner.DateEditor(timeSpinner, "HH:mm:ss");
        timeSpinner.setEditor(timeEditor);
        timeSpinner.setValue(timestamps.getCalendar().getTime());

        // A change in either control applies both values again and checks validity again.
        datePicker.addPropertyChangeListener("date", (e) -> updateValidity());
        timeSpinner.addChangeListener((e) -> updateValidity());

        JPanel dateTimePanel = new JPanel();
        dateTimePanel.setLayout(new BoxLayout(dateTimePanel, BoxLayout.X_AXIS));
        dateTimePanel.add(datePicker);
        dateTimePanel.add(timeSpinner);

        // The date text comes from the picker, which still shows the calendar's date. The time
        // text comes from the base date.
        String dateStr = datePicker.getEditor().getText();
        String timeStr = new SimpleDateFormat("HH:mm:ss").format(this.timestamps.getBaseDate());
        JLabel initialTimeLabel = new JLabel(String.format("%s - %s", dateStr, timeStr));

        FormBuilder.create()
                .layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .target(contentPane)
                .withBorder(true)
                .texts(Resources.getFactory())
                .addRow(null, () -> explanationLabel, RowHeight.L)
                .addRow(
                        "SetLastModifiedDialog.Labels.SourceTime",
                        () -> initialTimeLabel)
                .addRow(
                        "SetLastModifiedDialog.Labels.Time",
                        () -> dateTimePanel)
                .addRow(null, () -> itemsLabel)
                .addRow(null, () -> this.durationLabel)
                .build();
    }

    @Override
    protected void onOk() {
        // Text typed into a focused editor may not be committed yet, so it is committed here. A
        // parse failure reverts the picker and leaves the dialog open.
        if (datePicker.getEditor().isFocusOwner()) {
            try {
                datePicker.commitEdit();
            } catch (ParseException e) {
                datePicker.cancelEdit();
                return;
            }
        }
        if (timeSpinner.getEditor().isFocusOwner()) {
            try {
                timeSpinner.commitEdit();
            } catch (ParseException e) {
                // An entry in the spinner that cannot be parsed leaves the dialog open.
                return;
            }
        }
        // The dialog closes only if the target is still in the past after the latest values are
        // applied.
        if (updateValidity()) {
            super.onOk();
        }
    }

    protected TimeShift getTimestamps() {
        return this.timestamps;
    }

    private boolean updateValidity() {
        boolean valid = applyDateTimes(datePicker.getDate(), (Date) timeSpinner.getValue());
        durationLabel.setText(formatDuration());
        return valid;
    }

    /**
     * The picker sets only year, month and day, and the spinner sets only hour, minute and second;
     * milliseconds are left as they were. A null value leaves its fields unchanged. Example:
     * picker 5 March and spinner 14:30:15 set the calendar to 5 March 14:30:15.
     */
    private boolean applyDateTimes(Date datePickValue, Date timeSpinnerValue) {
        if (datePickValue != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(datePickValue);
            timestamps.getCalendar().set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        if (timeSpinnerValue != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(timeSpinnerValue);
            timestamps.getCalendar().set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
            timestamps.getCalendar().set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
            timestamps.getCalendar().set(Calendar.SECOND, cal.get(Calendar.SECOND));
        }

        // The old message is cleared first, so the warning shows only while the time is invalid.
        clearMessage();
        boolean valid = timestamps.isInPast();
        if (!valid) {
            setMessage(Resources
                    .getText("SetLastModifiedDialog.Warnings.FutureDate"));
        }
        setOkEnabled(valid);
        return valid;
    }

    private String formatDuration() {
        // The period runs from the base date to the edited calendar, in units from days down to
        // seconds. A target earlier than the base gives negative values.
        Period duration =
                new Period(new DateTime(timestamps.getBaseDate()), new DateTime(timestamps.getCalendar()), PeriodType.dayTime());
        // By the builder's default, zero fields are left out unless all are zero. A shift of 1 day
        // 2 hours 30 minutes prints 1, 2 and 30 with the localized unit names, separated by
        // commas. An unchanged time prints as zero seconds.
        PeriodFormatter formatter =
                new PeriodFormatterBuilder().appendDays()
                        .appendSuffix(" " + Resources.getText("TimeUnit.DAYS")).appendSeparator(", ")
                        .appendHours().appendSuffix(" " + Resources.getText("TimeUnit.HOURS"))
                        .appendSeparator(", ").appendMinutes().appendSuffix(" " + Resources.getText("TimeUnit.MINUTES"))
                        .appendSeparator(", ").appendSeconds().appendSuffix(" " + Resources.getText("TimeUnit.SECONDS"))
                        .appendSeparator(", ").toFormatter();
        // Normalizing within the day-time type carries overflow upward, so 90 minutes becomes 1
        // hour 30 minutes.
        return formatter.print(duration.normalizedStandard(duration.getPeriodType()));
    }

    @Override
    protected Object resultValue() {
        return getTimestamps();
    }
}
