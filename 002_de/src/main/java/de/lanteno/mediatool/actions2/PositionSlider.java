/*
 * Shows the playback time as a label that can be swapped for an editable duration field. A press
 * on the label (LabelMouseAdapter) shows the field and pauses playback, and losing focus
 * (EditorFocusAdapter) seeks to the entered time and restores the label. setPosition records the
 * ticks reported during playback, and the field's clock serves as the slider's TimeBase for
 * converting incoming positions.
 */
package de.lanteno.mediatool.actions2;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.widgets.DurationTextField;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;

public class PositionSlider extends JPanel {

    final PlayerToolbar host;
    
    TimeLabel timeLabel;
    
    DurationTextField editor;
    
    /**
     * The last ticks passed to setPosition; a label press seeds the editor with this value.
     */
    long position;
    
    private boolean editing = false;

    public PositionSlider(final PlayerToolbar host, final long position, final TimeBase timeBase, final long duration, final long position2) {
        super();
        this.host = host;
        editor = new DurationTextField(position, timeBase, duration, position2, host.controller.usesDropFrame());
        StyleClasses.addStyleClasses(editor, StyleClass.LABEL);
        timeLabel = new TimeLabel(timeBase, position, host.controller.usesDropFrame());
        timeLabel.setForeground(ThemeConstants.LIGHT_GRAY_HALF);
        // With hidemode 3, whichever of label and editor is invisible takes no space, so only one
        // of them occupies the slider at a time.
        setLayout(new MigLayout("insets 0, wrap, hidemode 3")); //$NON-NLS-1$
        setOpaque(false);
        add(timeLabel);
        add(editor);
        editor.setVisible(false);
        timeLabel.addMouseListener(new LabelMouseAdapter(this, host));
        editor.addFocusListener(new EditorFocusAdapter(this, host));
    }

    public void setPosition(final long ticks) {
        // Stored even while the label is showing, so the next label press opens the editor at the
        // latest position.
        this.position = ticks;
        if (editing) {
            editor.setTicks(ticks);
        } else {
            timeLabel.setTime(ticks);
        }
    }
    
    /**
     * Returns the editor's clock, which PendingSeek uses to convert the positions it receives.
     */
    public TimeBase getPosition() {
        return editor.getClock();
    }

    /**
     * On success, the label shows the new time and replaces the editor; any exception is logged
     * and leaves the editor visible.
     */
    final void commitEdit() {
        try {
            long newPos = editor.getTicks();
            PlayerToolbar.log.debug("new position selected: {}", newPos); //$NON-NLS-1$
            // The ticks are read in the editor's clock and wrapped in a Timestamp2 of that same
            // clock.
            host.controller.seek(Timestamp2.ofTicksIn(newPos, editor.getClock()));
            // Updates the label at once instead of waiting for the next setPosition.
            timeLabel.setTime(newPos);
            editor.setVisible(false);
            timeLabel.setVisible(true);
            revalidate();
        } catch (Exception e) {
            PlayerToolbar.log.warn("Error setting new postion: " + e.getMessage(), e); //$NON-NLS-1$
        }
    }
    
    public void addActionListener(final ActionListener listener) {
        editor.addActionListener(listener);
    }

    @Override
    public void setBackground(final Color color) {
        super.setBackground(color);
        // This override already runs while the JPanel constructor installs its UI colours, before
        // editor and timeLabel are assigned, which is why both are null-checked.
        if (editor != null) {
            editor.setBackground(color);
        }
        if (timeLabel != null) {
            timeLabel.setBackground(color);
        }
    }
    
}
