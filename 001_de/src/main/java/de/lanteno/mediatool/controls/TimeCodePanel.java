/*
 * Panel showing a time code that can be edited in place. A label shows the time while idle; a
 * mouse press on it or beginEdit swaps in a TimecodeField, pauses the player and gives it focus.
 * The field's action and Escape both move focus away, and the focus-lost handler then seeks to the
 * entered value, unless Escape moved focus, and swaps the label back. setTime stores the position,
 * which the field loads each time it is shown.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.widgets.TimecodeField;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class TimeCodePanel extends JPanel {

	/**
	 * Added to positions shown by the label, while the field value and seeks work without it.
	 */
	private final long startTime;
	private long position;
	private TimecodeLabel label;
	TimecodeField field;
	private boolean editing = false;
	/**
	 * Set by the Escape action so the focus-lost handler skips committing; cleared by a mouse
	 * press or beginEdit.
	 */
	boolean focusedByKey = false;
	Action focusAction = new TransferFocusUpAction(this);
	final MediaPlayerControls owner;


	public TimeCodePanel(
			MediaPlayerControls owner,
			long startTime,
			long duration,
			TimeBase tc,
			long fps,
			long fpsBase) {
		super();
		this.owner = owner;

		this.startTime = startTime;
		this.field = new TimecodeField(
				startTime,
				duration,
				tc,
				fps,
				fpsBase,
				this.owner.player.usesDropFrame());
		this.field.setConsumeEnter(false);

		StyleClasses.addStyleClasses(field, StyleClass.LABEL);

		this.field.setForeground(ThemeConstants.LIGHT_GRAY);
		this.field.setFont(ThemeConstants.FONT_LARGE);

		this.label = new TimecodeLabel(
				tc,
				startTime+duration,
				this.owner.player.usesDropFrame());
		this.label.setForeground(ThemeConstants.LIGHT_GRAY);
		this.label.setFont(ThemeConstants.FONT_LARGE);

		// hidemode 3 takes hidden components out of the layout, so label and field swap in the
		// same spot.
		setLayout(new MigLayout("insets 0, wrap, hidemode 3"));

		setOpaque(false);

		add(this.label);
		add(this.field);

		this.field.setVisible(false);

		// Escape runs an action that marks focusedByKey before moving focus, so the typed value is
		// discarded.
		this.field.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "transferFocusToPlayer");
		this.field.getActionMap().put("transferFocusToPlayer", new TransferFocusToPlayerAction(this, owner));

		this.field.addActionListener(focusAction);

		label.addMouseListener(new MouseForwardingAdapter(this, owner));

		this.field.addFocusListener(new FocusLostHandler(this, owner));
	}

	public void beginEdit() {
		focusedByKey = false;
		showField();
		owner.player.pause();
		field.requestFocusInWindow();
		// Selecting all text lets typing replace the whole time code.
		field.select(0, field.getText().length());
	}

	public void setTime(long time) {
		position = time;

		if (this.editing) {
			this.field.setValue(time);
		} else {
			this.label.setTime(time+startTime);
		}
	}

	public TimeBase getTimeCode() {
		return this.field.getTimecodeBase();
	}

	/**
	 * Errors from reading the value or seeking are logged, not thrown; the label then keeps its
	 * old time.
	 */
	final void commitValue() {
		try {
			long time = field.getValue();
			MediaPlayerControls.log.debug("new position selected: {}", time);
			this.owner.player.seek(TimeValue.of(time, this.field.getTimecodeBase()));
			label.setTime(time+startTime);
		} catch (Exception ex) {
			MediaPlayerControls.log.warn("Error setting new postion: "+ex.getMessage(), ex);
		}
	}

	final void showField() {
		// Loaded from the last position given to setTime, so editing starts from the current time.
		field.setValue(position);
		label.setVisible(false);
		field.setVisible(true);
		this.revalidate();
	}

	final void showLabel() {
		field.setVisible(false);
		label.setVisible(true);
		this.revalidate();
	}

	public void addEditListener(ActionListener l) {
		field.addActionListener(l);
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);

		// The null checks are needed because JPanel's constructor can call setBackground before
		// these fields are assigned.
		if (field != null) {
			this.field.setBackground(bg);
		}

		if (label != null) {
			this.label.setBackground(bg);
		}
	}
}
