package de.lanteno.mediatool.filter;

import de.lanteno.media.av.StreamCodec;

import java.util.Collections;

import javax.swing.JComboBox;

import org.jdesktop.swingx.JXPanel;

/**
 * Audio codec filter: is or is not one of the shown items' audio codecs.
 */
@SuppressWarnings("serial")
class AudioCodecFilterAction extends FilterPanelAction {

	private JComboBox<NumericMatchMode> mode;
	private JComboBox<StreamCodec> codec;

	AudioCodecFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		mode = combo(NumericMatchMode.IS, NumericMatchMode.IS_NOT);
		codec = itemChoice(item -> Collections.singleton(item.getAudioStream()), new StreamCodec[0]);
	}

	@Override
	ListenableFilter createFilter() {
		return selected(codec) == null ? null : MediaFilter.newContainerFilter(selected(codec), selected(mode));
	}
}
