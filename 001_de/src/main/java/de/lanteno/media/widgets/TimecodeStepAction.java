/*
 * Context-menu action that steps a TimecodeField by one hour, minute, second or frame, choosing
 * the unit from the caret position in the hh:mm:ss:ff text. The result is clamped to the field's
 * limits shifted by its offset. It is written back only if it changed, and the stepped
 * two-character group is then selected.
 */
package de.lanteno.media.widgets;

import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class TimecodeStepAction extends BaseAction {
	private final boolean forward;
	final TimecodeField owner;
	
	public TimecodeStepAction(TimecodeField owner, boolean forward) {
		this.owner = owner;
		this.forward = forward;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		final int caret = owner.getCaret().getDot();
	
		// the caret position decides which part of the timecode is stepped
		final TimecodeUnit unit;
		// Each group covers a digit pair and the colon after it. A caret at 4 in 01:23:45:06 falls
		// in the minutes group.
		if( caret < 3) {
			unit = TimecodeUnit.HOURS;
		}
		else if( caret < 6) {
			unit = TimecodeUnit.MINUTES;
		}
		else if( caret < 9) {
			unit = TimecodeUnit.SECONDS;
		}
		else {
			unit = TimecodeUnit.FRAMES;
		}
		
		final Timecode tc = Timecode.parse(owner.base, owner.getText(), owner.dropFrame);
		TimeValue tv = TimeValue.of(tc.getFrameCount(), tc.getTimebase());
		
		final TimeValue step;
		final int newSelStart; 
		switch( unit) {
		case HOURS: {
			step = TimeValue.fromSeconds(3600.0);
			newSelStart = 0;
			break;
		}
		
		case MINUTES: {
			step = TimeValue.fromSeconds(60.0);
			newSelStart = 3;
			break;
		}
		
		case SECONDS: {
			step = TimeValue.fromSeconds(1.0);
			newSelStart = 6;
			break;
		}
		
		default: {
			step = TimeValue.of(1L, tc.getTimebase());
			newSelStart = 9;
		}
		}
		
		TimeValue result = forward ? tv.plus(step) : tv.minus(step);
		long newVal = result.convertTo(owner.base).ticks;
		
		// newVal is in offset ticks but min and max are not, so the limits are shifted before
		// clamping; setValue then removes the offset again.
		if(newVal > owner.max + owner.offset) {
			newVal = owner.max + owner.offset;
		}
		else if(newVal < owner.min + owner.offset) {
			newVal = owner.min + owner.offset;
		}

		Timecode cmp = Timecode.ofTicks(owner.base, newVal);
		
		if(!cmp.equals(tc)) {
			owner.setValue( newVal - owner.offset);
		}
		owner.select(newSelStart, newSelStart + 2);
	}
}
