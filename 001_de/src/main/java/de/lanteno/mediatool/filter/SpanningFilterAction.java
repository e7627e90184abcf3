/*
 * Filter row with one combo box; the span mode chosen there becomes a span filter each time
 * createFilter runs.
 */
package de.lanteno.mediatool.filter;

import javax.swing.JComboBox;

import org.jdesktop.swingx.JXPanel;

/**
 * Spanned or not spanned clips.
 */
@SuppressWarnings("serial")
class SpanningFilterAction extends FilterPanelAction {

	private JComboBox<SpanMode> mode;

	SpanningFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		// Only these two modes are offered.
		mode = combo(SpanMode.SPANNED, SpanMode.NON_SPANNED);
	}

	@Override
	ListenableFilter createFilter() {
		return MediaFilter.newSpanFilter(selected(mode));
	}
}
