package de.lanteno.mediatool.filter;

import de.lanteno.media.av.PixelFormat;

import javax.swing.JComboBox;

import org.jdesktop.swingx.JXPanel;

/**
 * Pixel format filter (development mode).
 */
@SuppressWarnings("serial")
class PixelFormatFilterAction extends FilterPanelAction {

	private JComboBox<NumericMatchMode> mode;
	private JComboBox<PixelFormat> format;

	PixelFormatFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		mode = combo(NumericMatchMode.IS, NumericMatchMode.IS_NOT);
		format = combo(PixelFormat.values());
	}

	@Override
	ListenableFilter createFilter() {
		return MediaFilter.newCodecFilter(selected(format), selected(mode));
	}
}
