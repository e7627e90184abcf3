package de.lanteno.swing.plaf.dark;

import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class DarkDelayedCaret extends DarkCaret
{
    public DarkDelayedCaret(final JTextComponent comp)
    {
        super(comp);
    }

    /**
     * super.focusGained runs only after the events already queued ahead of it.
     */
    @Override
	public void focusGained(final FocusEvent e)
    {
    	// delay the focus handling until the pending events have been processed
    	SwingUtilities.invokeLater(() -> {super.focusGained(e);});
    }
}
