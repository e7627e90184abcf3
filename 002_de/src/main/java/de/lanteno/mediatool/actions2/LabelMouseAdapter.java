/*
 * Mouse listener on the position slider's time label. A press swaps the label for the editable
 * time field, pauses playback and forwards the press to the field, so one click both opens the
 * editor and acts inside it.
 */
package de.lanteno.mediatool.actions2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LabelMouseAdapter extends MouseAdapter {

	final PositionSlider slider;
	final PlayerToolbar host;
	
	LabelMouseAdapter(final PositionSlider slider, final PlayerToolbar host) {
		super();
		this.slider = slider;
		this.host = host;
	}

    @Override
    public void mousePressed(final MouseEvent e) {
        // Seeds the editor with the last position passed to setPosition, so editing starts from
        // the time the label showed.
        slider.editor.setTicks(slider.position);
        slider.timeLabel.setVisible(false);
        slider.editor.setVisible(true);
        // Needed after the visibility swap, because under hidemode 3 the layout only makes room
        // for the editor once it lays out again.
        slider.revalidate();
        slider.host.controller.pause();
        // Runs after the swap and the pause, so the editor is visible when it receives the press.
        redispatchEvent(e);
    }
    
    // forwards the press to the editor that replaces the label
    private void redispatchEvent(final MouseEvent e) {
        // The copy has the editor as its source and keeps the label's id, time, modifiers,
        // coordinates and click count.
        MouseEvent evt = new MouseEvent(slider.editor, e.getID(), e.getWhen(), e.getModifiers(),
            e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(),
            e.isPopupTrigger(), e.getButton());
        PlayerToolbar.log.debug("converted event: {}", evt); //$NON-NLS-1$
        slider.editor.dispatchEvent(evt);
    }

}
