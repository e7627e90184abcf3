/*
 * Filter row with a date field combo, a match mode combo and two 8-column text fields for the
 * dates, parsed into a MediaFilter date range filter.
 */
package de.lanteno.mediatool.filter;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXPanel;

/**
 * Created or modified date filter: before, after or between dates (yyyy-MM-dd; the second date only for between).
 */
@SuppressWarnings("serial")
class DateFilterAction extends FilterPanelAction {

	private JComboBox<DateField> field;
	private JComboBox<DateMatchMode2> mode;
	private JTextField from;
	private JTextField to;

	DateFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		field = combo(DateField.values());
		mode = combo(DateMatchMode2.values());
		from = field(8);
		to = field(8);
	}

	@Override
	ListenableFilter createFilter() {
		// Any parse failure returns null, which makes FilterPanelAction.update detach the row's
		// filter. This includes an empty from field, or an empty to field under BETWEEN.
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// For modes other than BETWEEN the to field is not parsed at all, so its contents
			// cannot block the filter.
			boolean between = selected(mode) == DateMatchMode2.BETWEEN;
			return MediaFilter.newDateRangeFilter(selected(field), selected(mode), format.parse(from.getText().trim()),
					between ? format.parse(to.getText().trim()) : null);
		} catch (ParseException e) {
			return null;
		}
	}
}
