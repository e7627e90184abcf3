/*
 * Lets the user choose a new date and time for the selected items' last-modified timestamp. The
 * TimestampModel is seeded from the action's source and initial dates and holds a Calendar. Every
 * change in the date picker or time spinner writes into that Calendar, checks it again, enables or
 * disables approval, and refreshes a label that shows the offset from the source time. On approve,
 * text still being typed is committed first, and the dialog closes only if the combined value is
 * valid. getResult then hands out the model. createContent must run before any listener fires,
 * because it creates the controls that updateFromControls reads.
 */
package de.lanteno.mediatool.item.actions;

import de.lanteno.app.selection.MediaSelection;
import de.lanteno.media.components.cache.TimestampModel;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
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
 * Dialog for adjusting the last-modified timestamp of the selected items.
 */
class SetLastModifiedDialog extends ButtonDialog {
	private JLabel statusLabel;
	private JSpinner timeSpinner;
	private JXDatePicker datePicker;

	/**
	 * Shared model: applyDateTime changes its Calendar in place, and describeDuration and
	 * getResult read it.
	 */
	private final TimestampModel timestamp;
	final MediaSelection items;
	final SetLastModifiedAction action;

	SetLastModifiedDialog(SetLastModifiedAction action_, Window owner_, String title_, ButtonType[] buttons,
			MediaSelection selection) {
		super(owner_, title_, buttons);
		this.action = action_;
		this.items = selection;
		timestamp = new TimestampModel(action_.sourceDate, action_.initialDate);
	}

	@Override
	protected void createContent(final Container content) {
		JLabel infoLine = new JLabel(UI.toHtml(Resources.getString("SetLastModifiedDialog.Labels.TimeExplanation")));
		infoLine.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
		infoLine.setVerticalAlignment(SwingConstants.TOP);
		// The label's minimum size is its preferred size when wrapped to five columns, plus one
		// gap in height, so the wrapped explanation keeps its full height.
		Dimension dim = UI.getPreferredSizeForWidth(infoLine, LayoutConstants.columnWidth(5));
		dim.height += LayoutConstants.GAP;
		infoLine.setMinimumSize(dim);

		// The resource key becomes "SetLastModifiedDialog.Labels.ItemsInfo" when more than one
		// item is selected and "...ItemInfo" otherwise, including for zero. The count is passed as
		// the format argument; for example, 3 items use ItemsInfo with {3}.
		JLabel statusLine = new JLabel(Resources.formatText("SetLastModifiedDialog.Labels.Item"
				+ (items.size() > 1 ? "s" : "") + "Info", new Object[]{items.size()}));

		statusLabel = new JLabel(describeDuration());

		// Both controls start from the model's time: the picker supplies the calendar day and the
		// HH:mm:ss spinner supplies the time of day.
		datePicker = new JXDatePicker(timestamp.getCalendar().getTime());
		timeSpinner = new JSpinner(new SpinnerDateModel());
		JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(timeSpinner, "HH:mm:ss");
		timeSpinner.setEditor(timeEditor);
		timeSpinner.setValue(timestamp.getCalendar().getTime());

		// Each edit in either control pushes both values into the model, so the day and the time
		// are always applied together.
		datePicker.addPropertyChangeListener("date", evt -> updateFromControls());
		timeSpinner.addChangeListener(evt -> updateFromControls());

		JPanel dateTimePanel = new JPanel();
		dateTimePanel.setLayout(new BoxLayout(dateTimePanel, BoxLayout.X_AXIS));
		dateTimePanel.add(datePicker);
		dateTimePanel.add(timeSpinner);

		// The source time is formatted with the picker's first date format and the spinner's
		// pattern, so it reads like the editable value.
		String datePart = datePicker.getFormats()[0].format(timestamp.getSourceDate());
		String timePart = new SimpleDateFormat("HH:mm:ss").format(timestamp.getSourceDate());
		JLabel sourcePanel = new JLabel(String.format("%s - %s", datePart, timePart));

		FormBuilder b = FormBuilder.create()
				.layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
				.container(content)
				.localized(true)
				.bundle(Resources.getBundle());

		b.addSpanningRow(null, () -> infoLine, FieldAlignment.L)
				.addRow("SetLastModifiedDialog.Labels.SourceTime", () -> sourcePanel)
				.addRow("SetLastModifiedDialog.Labels.Time", () -> dateTimePanel)
				.addRow(null, () -> statusLine)
				.addRow(null, () -> statusLabel).build();
	}

	@Override
	protected void onApprove() {
		// Make sure any partial user input is synched to the backing store.
		if (datePicker.getEditor().isFocusOwner()) {
			try {
				datePicker.commitEdit();
			} catch (ParseException ignore) {
				datePicker.cancelEdit();
				return;
			}
		}
		if (timeSpinner.getEditor().isFocusOwner()) {
			try {
				timeSpinner.commitEdit();
			} catch (ParseException ignore) {
				return;
			}
		}
		// The dialog closes only when the committed values form a valid timestamp.
		if (updateFromControls()) {
			super.onApprove();
		}
	}

	@Override
	protected Object getResult() {
		return getTimestamp();
	}

	protected TimestampModel getTimestamp() {
		return timestamp;
	}

	private boolean updateFromControls() {
		boolean valid = applyDateTime(datePicker.getDate(), (Date) timeSpinner.getValue());
		statusLabel.setText(describeDuration());
		return valid;
	}

	/**
	 * The date contributes only year, month and day, and the time contributes only hour, minute
	 * and second; a null value leaves its part unchanged, and milliseconds are never touched. For
	 * example, day D with spinner value 14:05:30 sets the Calendar to D at 14:05:30 and keeps its
	 * old milliseconds.
	 */
	private boolean applyDateTime(Date date, Date time) {
		if (date != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			timestamp.getCalendar().set(
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
		}
		if (time != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(time);
			timestamp.getCalendar().set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
			timestamp.getCalendar().set(Calendar.MINUTE, c.get(Calendar.MINUTE));
			timestamp.getCalendar().set(Calendar.SECOND, c.get(Calendar.SECOND));
		}
		// Old messages are cleared first, so a warning does not linger once the value becomes
		// valid.
		clearMessages();
		boolean valid = timestamp.isValid();
		if (!valid) {
			// The validity rule lives in TimestampModel; the warning text comes from the
			// FutureDate resource key.
			showWarning(Resources.getString("SetLastModifiedDialog.Warnings.FutureDate"));
		}
		setApproveEnabled(valid);

		return valid;
	}

	/**
	 * Measures from the source date to the chosen time, using only day and time fields, so the
	 * result never contains months or years.
	 */
	private String describeDuration() {
		Period period = new Period(
				new DateTime(timestamp.getSourceDate()),
				new DateTime(timestamp.getCalendar()),
				PeriodType.dayTime());

		// With the builder's default zero handling, zero fields are left out and the unit words
		// come from resources; for example, 1 day and 2 hours prints as "1 <days>, 2 <hours>".
		PeriodFormatter f = new PeriodFormatterBuilder().appendDays()
				.appendSuffix(" " + Resources.getString("TimeUnit.DAYS"))
				.appendSeparator(", ").appendHours()
				.appendSuffix(" " + Resources.getString("TimeUnit.HOURS"))
				.appendSeparator(", ").appendMinutes()
				.appendSuffix(" " + Resources.getString("TimeUnit.MINUTES"))
				.appendSeparator(", ").appendSeconds()
				.appendSuffix(" " + Resources.getString("TimeUnit.SECONDS"))
				.appendSeparator(", ").toFormatter();

		// Normalizing within the same type turns overflowing fields into larger units, so 90
		// minutes becomes 1 hour, 30 minutes.
		return f.print(period.normalizedStandard(period.getPeriodType()));
	}
}
