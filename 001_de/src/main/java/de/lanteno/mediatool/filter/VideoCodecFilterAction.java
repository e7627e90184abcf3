package de.lanteno.mediatool.filter;

import de.lanteno.media.av.VideoCodec;

import java.util.Collections;

import javax.swing.JComboBox;

import org.jdesktop.swingx.JXPanel;

/**
 * Video codec filter: is or is not one of the shown items' video codecs.
 */
@SuppressWarnings("serial")
class VideoCodecFilterAction extends FilterPanelAction {

	private JComboBox<NumericMatchMode> mode;
	private JComboBox<VideoCodec> codec;

	VideoCodecFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		mode = combo(NumericMatchMode.IS, NumericMatchMode.IS_NOT);
		codec = itemChoice(item -> Collections.singleton(item.getVideoStream()), new VideoCodec[0]);
	}

	@Override
	ListenableFilter createFilter() {
		return selected(codec) == null ? null : MediaFilter.newMediaTimeFilter(selected(codec), selected(mode));
	}
}
